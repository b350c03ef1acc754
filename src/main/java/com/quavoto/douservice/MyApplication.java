/*
 * Process-wide application object. onCreate publishes itself through the static instance and
 * context fields, opens private SharedPreferences, reads the channel name from manifest meta-data
 * and picks a device code. It then initialises the database, app version, X5 web core, API manager
 * and JPush. Other code reaches this state through the static fields, which stay null until
 * onCreate has run. The class also keeps a list of playback status listeners, and
 * notifyPlayOnStatusChangedListener fans each status change out to all of them so every registered
 * controller can restore its UI.
 */
package com.quavoto.douservice;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;

import cn.jpush.android.api.JPushInterface;

import com.quavoto.douservice.dbservice.DbCore;
import com.quavoto.douservice.http.ApiManager;
import com.quavoto.douservice.service.PlayService;
import com.quavoto.douservice.service.PreLoadX5Service;
import com.quavoto.douservice.util.Utility;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsDownloader;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {

    public static MyApplication instance;

    public static Context context;

    //播放监听，用于各种播放controller恢复状态
    private List<PlayService.OnStatusChangedListener> playOnStatusChangedListeners = new ArrayList<>();

    private static SharedPreferences sp;

    private TelephonyManager telephonyMgr;

    public static String devicetoken;   //手机的token，用于推送
    public static String device_code;   // 设备编号，推送根据设备号入库
    public static String app_channel_name;  // 渠道名称

    private String sim_operator_name;   // sim运营商卡名称  中国移动、联通、电信

    public static String app_version;
    
    // 是否需要刷新聊天列表
    public static boolean needReloadChat = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // These are set before anything else, so the static context passed to
        // Utility.loadAppVersion below is non-null, and so is the value getInstance() returns.
        context = this;
        instance = this;

        sp = getSharedPreferences(Utility.SP, Context.MODE_PRIVATE);
        app_channel_name = getChannelName("CHANNEL_NAME");

        telephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Choosing the device code: without READ_PHONE_STATE or without a TelephonyManager, the
        // code is the hashed build and hardware string from getDeviceCode. Otherwise it is the
        // IMEI, and only in that branch is the SIM operator name read.
        if(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED || telephonyMgr == null){
            device_code = getDeviceCode();
        }else {
            device_code = getImei();
            sim_operator_name = getSimOperatorName();
        }

        //初始化数据库
        DbCore.init(this);

        Utility.loadAppVersion(context);

        TbsDownloader.needDownload(getApplicationContext(), false);
        preInitX5WebCore();
        Intent intent = new Intent(this, PreLoadX5Service.class);
        startService(intent);

        ApiManager.initApiManger(this);

        // JPush logging follows Utility.showLog, so it is on whenever the app's own logging is.
        JPushInterface.setDebugMode(Utility.showLog); 	// 设置开启日志,发布时请关闭日志
        JPushInterface.init(this);     		// 初始化 JPush
    }

    //  判断是否初始化的主进程
    private boolean shouldInit() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        if (null != am) {
            List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
            String mainProcessName = getPackageName();
            int myPid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processInfos) {
                if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static MyApplication getInstance(){
    return instance;
}


    // 设置监听
    public void addPlayOnStatusChangedListener(PlayService.OnStatusChangedListener listener){
        // Null and already-registered listeners are ignored, so a controller that registers twice
        // is notified only once. The count is logged either way.
        if (listener != null && !playOnStatusChangedListeners.contains(listener))
        playOnStatusChangedListeners.add(listener);

        Utility.log("addPlayOnStatusChangedListener count= "+playOnStatusChangedListeners.size());

    }

    // 取消监听
    public void removePlayOnStatusChangedListener(PlayService.OnStatusChangedListener listener){
        // Removing a null or unregistered listener does nothing apart from the log line.
        if (listener != null && playOnStatusChangedListeners.contains(listener))
            playOnStatusChangedListeners.remove(listener);

        Utility.log("removePlayOnStatusChangedListener count= "+playOnStatusChangedListeners.size());

    }

    // 刷新UI
    public void notifyPlayOnStatusChangedListener(String newUrl, int status, int length){
        // Listeners are called in registration order, and each receives the new URL, status and
        // length unchanged.
        for (PlayService.OnStatusChangedListener listener:playOnStatusChangedListeners){
            listener.onStatusChanged(newUrl,status,length);
        }
    }

    // 预初始化X5内核
    private void preInitX5WebCore() {

        // Pre-initialisation runs only while the X5 core is not yet initialised.
        if (!QbSdk.isTbsCoreInited()) {
            QbSdk.preInit(getApplicationContext(), null);
        }
    }


    // 根据设备信息生成设备编号
    public String getDeviceCode() {
        // Builds a fifteen-character prefix: the literal 35 followed by one digit per Build field,
        // each digit being that field's length mod 10. For example, a BRAND of length 7
        // contributes 7 and a MODEL of length 12 contributes 2.
        String m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10)
                + (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10)
                + (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10)
                + (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10)
                + (Build.USER.length() % 10);
        String m_szAndroidID = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        String m_szWLANMAC = "";
        if (wm != null) {
            m_szWLANMAC = wm.getConnectionInfo().getMacAddress();
        }

        BluetoothAdapter m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        String m_szBTMAC = "";
        if (m_BluetoothAdapter != null) {
            m_szBTMAC = m_BluetoothAdapter.getAddress();
        }

        // The four parts are concatenated. A null part, such as a missing ANDROID_ID or Bluetooth
        // address, becomes the text null through string concatenation, so there is still a string
        // to hash.
        String m_szLongID = m_szDevIDShort + m_szAndroidID + m_szWLANMAC + m_szBTMAC;

        // compute md5
        MessageDigest m = null;
        String s = "";
        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        if (m != null) {
            m.update(m_szLongID.getBytes(), 0, m_szLongID.length());
            byte p_md5Data[] = m.digest();
            String m_szUniqueID = new String();
            for (byte aP_md5Data : p_md5Data) {
                // Masking turns the signed byte into 0 to 255. Values up to 0xF get a leading
                // zero, so each of the 16 digest bytes yields exactly two hex digits: byte -1
                // gives ff and byte 10 gives 0a. The uppercased result is 32 characters long.
                int b = (0xFF & aP_md5Data);

                if (b <= 0xF) {
                    m_szUniqueID += "0";
                }
                m_szUniqueID += Integer.toHexString(b);
            }
            m_szUniqueID = m_szUniqueID.toUpperCase();
            s = m_szUniqueID;
        }
        // The result is an empty string only when MD5 is unavailable.
        return s;
    }

    // 获取设备唯一编号IMEI
    private String getImei() {
        return telephonyMgr.getDeviceId();
    }

    /**
     * 获取运营商名称
     */
    private String getSimOperatorName() {
        String name = "";
        if (telephonyMgr == null) {
            return "";
        }

        // The name stays empty unless the SIM is ready and reports an operator code. That code is
        // MCC plus MNC; three groups of codes map to carrier names, and any other code leaves the
        // name empty.
        int simState = telephonyMgr.getSimState();
        if (simState != TelephonyManager.SIM_STATE_READY) {
            return name;
        }

        String operator = telephonyMgr.getSimOperator();
        if (operator == null) {
            return name;
        }
        switch (operator) {
            case "46000":
            case "46002":
            case "46007":
                name = "中国移动";
                break;
            case "46001":
                name = "中国联通";
                break;
            case "46003":
                name = "中国电信";
                break;
        }
        return name;
    }

    private String getVersionName(Context context) throws Exception {
        // 获取packagemanager的实例
        PackageManager packageManager = context.getPackageManager();

        String versionName = "";
        if (packageManager != null) {
            // getPackageName()是你当前类的包名，0代表是获取版本信息
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(),0);
            versionName = packInfo.versionName;
        }
        return versionName;
    }

    private String getChannelName(String channelName) {
        String msg = "";
        try {
            ApplicationInfo appInfo = getPackageManager()
                    .getApplicationInfo(getPackageName(),
                            PackageManager.GET_META_DATA);
            // Reads the named string from the application's manifest meta-data. If the package
            // lookup fails, the result stays empty.
            msg = appInfo.metaData.getString(channelName);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return msg;
    }
}
