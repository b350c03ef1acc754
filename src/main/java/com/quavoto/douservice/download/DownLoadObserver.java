package com.quavoto.douservice.download;

import com.quavoto.douservice.util.Utility;

import rx.Observer;

/**
 * Gets a download's progress, then onCompleted once the file is in place, or onError; all on the
 * main thread.
 */
public abstract class DownLoadObserver implements Observer<DownloadInfo> {

    /**
     * Only logs. Subclasses supply onNext and onCompleted.
     */
    @Override
    public void onError(Throwable e) {
        Utility.log("download error: " + e.getMessage());
    }
}
