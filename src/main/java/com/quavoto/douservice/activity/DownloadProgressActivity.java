/*
 * Shows a progress screen while an APK downloads, then hands the finished file to the installer.
 * onChildCreate reads the URL and the force flag from the launch extras and calls download().
 * download() deletes any earlier file at the target path and registers an observer with
 * DownloadManager. The observer's onNext updates the bar and text, and onCompleted installs. Both
 * completion and error close the screen unless the force flag is 1; with it set the screen stays
 * open, and touches and back do nothing on it.
 */
package com.quavoto.douservice.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.quavoto.douservice.R;
import com.quavoto.douservice.download.DownLoadObserver;
import com.quavoto.douservice.download.DownloadInfo;
import com.quavoto.douservice.download.DownloadManager;
import com.quavoto.douservice.util.Utility;

import java.io.File;

public class DownloadProgressActivity extends BaseActivity {

    @BindView(R.id.rl_progress)
    RelativeLayout rlProgress;
    @BindView(R.id.progressBar)
    ProgressBar  progressBar;
    @BindView(R.id.tv_progress)
    TextView     tvProgress;
    @BindView(R.id.rl_content)
    RelativeLayout rlContent;

    /**
     * 1 marks a forced update: the screen then stays open after the download ends or fails. Any
     * other value, including the default 0 when the extra is missing, lets it close.
     */
    private int isForce;

    private String url;

    @Override
    protected int getContentLayout() {
        return R.layout.activity_download_progress;
    }

    @Override
    protected void onChildCreate(Bundle bundle) {
        // The bundle is the launch extras (BaseActivity passes getIntent().getExtras()); without
        // them, url stays null and download() does nothing.
        if (bundle != null) {
            isForce = bundle.getInt(EXTRA_IS_ENFORCE);
            url = bundle.getString(EXTRA_URL);
        }
        download();
    }

    // Consumes all touches while the download runs.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    // Back navigation is disabled while the download runs.
    @Override
    public void onBackPressed() {

    }

    private void download() {
        if (!TextUtils.isEmpty(url)) {
            // The file at the path this URL maps to is deleted first, so the install step reads
            // the newly written file. A null result from getDownloadFile skips the delete.
            File saveFile = DownloadManager.getDownloadFile(url);
            if (saveFile != null && saveFile.exists()) {
                saveFile.delete();
            }
            DownloadManager.getInstance().download(this, url, new DownLoadObserver() {
                @Override
                public void onNext(DownloadInfo downloadInfo) {
                    // Multiplying by 100 before dividing keeps the whole-number percent from
                    // truncating to 0. For example, 2,500,000 of 10,000,000 gives 25.
                    int progress = (int) (downloadInfo.getProgress() * 100L / downloadInfo.getTotal());
                    progressBar.setProgress(progress);
                    tvProgress.setText(getString(R.string.text_download_progress, progress + "%"));
                }

                @Override
                public void onCompleted() {
                    // The file is looked up again from the URL, giving the same path the earlier
                    // delete used.
                    Utility.installApk(DownloadProgressActivity.this, DownloadManager.getDownloadFile(url));
                    if (isForce != 1) {
                        finish();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    // A failed download closes the screen under the same rule as a finished one.
                    if (isForce != 1) {
                        finish();
                    }
                }
            });
        }
    }
}
