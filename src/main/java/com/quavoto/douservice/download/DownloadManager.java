/*
 * Downloads a url with OkHttp on an io thread into a .tmp file beside the target, then renames it
 * into place once the whole body has been read, so the target file exists only for finished
 * downloads. Progress, completion and errors reach the DownLoadObserver on the main thread. A set
 * of urls in progress stops the same url from being fetched twice at once.
 */
package com.quavoto.douservice.download;

import android.content.Context;

import com.quavoto.douservice.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Downloads a url into the app's download folder. The same url always maps to the same file, which
 * exists only once the whole download has arrived.
 */
public class DownloadManager {

    private static DownloadManager instance;

    private final OkHttpClient client = new OkHttpClient();
    // urls being downloaded, so a second request for one of them is not started
    private final Set<String> downloading = Collections.synchronizedSet(new HashSet<String>());

    public static DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public static File getDownloadFile(String url) {
        // The query or fragment is cut off, the last path segment is kept, and the hex hashCode of
        // the full url is put in front. For example, ".../voice/a.mp3?t=1" becomes "<hex>_a.mp3"
        // in the download folder under the app's files directory.
        String name = url.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        File dir = new File(MyApplication.context.getFilesDir(), "download");
        return new File(dir, Integer.toHexString(url.hashCode()) + "_" + name);
    }

    public static String getDownloadPath(String url) {
        return getDownloadFile(url).getPath();
    }

    public void download(Context context, final String url, DownLoadObserver observer) {
        // add returns false for a url already in progress; this call then returns at once and its
        // observer gets no events.
        if (!downloading.add(url)) {
            return;
        }
        Observable.create(new Observable.OnSubscribe<DownloadInfo>() {
            @Override
            public void call(Subscriber<? super DownloadInfo> subscriber) {
                File file = getDownloadFile(url);
                File temp = new File(file.getPath() + ".tmp");
                file.getParentFile().mkdirs();
                try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    long total = response.body().contentLength();
                    long progress = 0;
                    int lastPercent = -1;
                    try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(temp)) {
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                            progress += len;
                            // 每前进 1% 报告一次
                            int percent = total > 0 ? (int) (progress * 100 / total) : -1;
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                subscriber.onNext(new DownloadInfo(url, progress, total));
                            }
                        }
                    }
                    // The streams are already closed here, so the target appears whole or not at
                    // all.
                    if (!temp.renameTo(file)) {
                        throw new IOException("cannot write " + file);
                    }
                    downloading.remove(url);
                    subscriber.onCompleted();
                } catch (IOException e) {
                    // The partial temp file is removed and the url freed, so a later call can try
                    // again.
                    temp.delete();
                    downloading.remove(url);
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }
}
