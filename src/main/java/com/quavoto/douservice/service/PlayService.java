package com.quavoto.douservice.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.text.TextUtils;

import com.quavoto.douservice.MyApplication;
import com.quavoto.douservice.util.Utility;

import java.io.File;
import java.io.IOException;

/**
 * 播放语音消息：优先播放已下载的本地文件，没有时直接播放 url；再次播放同一 url 即停止。
 * 状态通过 MyApplication.notifyPlayOnStatusChangedListener 通知各个列表。
 */
public class PlayService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public static final int STATUS_STOPPED = 0;
    public static final int STATUS_PLAYING = 1;

    private static final String EXTRA_URL = "extra_url";
    private static final String EXTRA_PATH = "extra_path";

    public interface OnStatusChangedListener {
        /**
         * @param length 时长，单位秒；停止时为 0
         */
        void onStatusChanged(String newUrl, int status, int length);
    }

    private MediaPlayer player;
    private String playingUrl;

    public static void play(Context context, String url, String localPath) {
        Intent intent = new Intent(context, PlayService.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_PATH, localPath);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String url = intent.getStringExtra(EXTRA_URL);
            boolean same = url != null && url.equals(playingUrl);
            stop();
            if (!same && !TextUtils.isEmpty(url)) {
                start(url, intent.getStringExtra(EXTRA_PATH));
            }
        }
        return START_NOT_STICKY;
    }

    private void start(String url, String localPath) {
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            boolean local = !TextUtils.isEmpty(localPath) && new File(localPath).exists();
            player.setDataSource(local ? localPath : url);
            playingUrl = url;
            player.prepareAsync();
        } catch (IOException e) {
            Utility.log("play error: " + e.getMessage());
            player.release();
            player = null;
        }
    }

    private void stop() {
        if (player != null) {
            player.release();
            player = null;
            String url = playingUrl;
            playingUrl = null;
            MyApplication.getInstance().notifyPlayOnStatusChangedListener(url, STATUS_STOPPED, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        MyApplication.getInstance().notifyPlayOnStatusChangedListener(playingUrl, STATUS_PLAYING, mp.getDuration() / 1000);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        return true;
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
