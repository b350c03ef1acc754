package com.quavoto.douservice.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.quavoto.douservice.util.Utility;
import com.tencent.smtt.sdk.QbSdk;

/**
 * 后台初始化 X5 内核，之后打开的网页可直接使用；初始化结束后自行停止
 */
public class PreLoadX5Service extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        QbSdk.initX5Environment(getApplicationContext(), new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
            }

            @Override
            public void onViewInitFinished(boolean isX5) {
                Utility.log("X5 内核初始化完成 isX5=" + isX5);
                stopSelf();
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
