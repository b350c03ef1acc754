package com.quavoto.douservice.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.quavoto.douservice.Constant;
import com.quavoto.douservice.entity.ReadStatusEntity;
import com.quavoto.douservice.http.ApiManager;
import com.quavoto.douservice.http.subscribers.SubscriberListener;
import com.quavoto.douservice.util.Utility;

import java.util.HashMap;

/**
 * 心跳：定时查询未读消息，把 is_read 通过本地广播发给 MainActivity 的红点；未登录时发 "0"
 */
public class HeartService extends Service {

    private static final int PERIOD = 30 * 1000;

    private Handler handler = new Handler();

    private Runnable heart = new Runnable() {
        @Override
        public void run() {
            loadUnread();
            handler.postDelayed(this, PERIOD);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler.postDelayed(heart, PERIOD);
    }

    private void loadUnread() {
        if (!Utility.isLogin(this)) {
            send("0");
            return;
        }
        ApiManager.getInstance().requestPost(this, true, true, Constant.URL_API_MESSAGE_UNREAD,
                ReadStatusEntity.class, new HashMap<String, String>(), new SubscriberListener<ReadStatusEntity>() {
                    @Override
                    public void onNext(ReadStatusEntity t) {
                        send(t == null ? "0" : t.getIs_read());
                    }
                });
    }

    private void send(String isRead) {
        Intent intent = new Intent(Constant.Intent_Broadcast_Load_Unread_Count);
        intent.putExtra(Constant.Intent_Broadcast_Read_Status, isRead);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(heart);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
