package com.quavoto.douservice.util;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.quavoto.douservice.BuildConfig;
import com.quavoto.douservice.Constant;
import com.quavoto.douservice.MyApplication;
import com.quavoto.douservice.R;
import com.quavoto.douservice.entity.UserInfo;
import com.google.gson.Gson;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 常用工具：日志、提示、SharedPreferences、登录信息、版本、屏幕尺寸、格式校验、日期
 */
public class Utility {

    public static final String SP = "douservice_sp";
    public static final String FIRST_IN = "first_in";

    /**
     * 开发时跳过版本检查
     */
    public static boolean debug = false;
    public static boolean showLog = BuildConfig.DEBUG;

    public static void log(String msg) {
        if (showLog) {
            Log.d("douservice", msg);
        }
    }

    public static void shortToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void shortToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    public static boolean get(Context context, String key, boolean def) {
        return sp(context).getBoolean(key, def);
    }

    public static void put(Context context, String key, boolean value) {
        sp(context).edit().putBoolean(key, value).apply();
    }

    // ------------------------------登录信息------------------------------

    public static UserInfo getUserInfo(Context context) {
        String json = sp(context).getString(Constant.SP_USER_INFO, null);
        return TextUtils.isEmpty(json) ? null : new Gson().fromJson(json, UserInfo.class);
    }

    /**
     * 保存用户信息（含 token）
     */
    public static void setUserInfo(Context context, UserInfo userInfo) {
        sp(context).edit().putString(Constant.SP_USER_INFO, new Gson().toJson(userInfo)).apply();
    }

    public static boolean isLogin(Context context) {
        return !TextUtils.isEmpty(getToken(context));
    }

    public static void logout(Context context) {
        sp(context).edit().remove(Constant.SP_USER_INFO).apply();
    }

    public static String getUid(Context context) {
        UserInfo userInfo = getUserInfo(context);
        return userInfo == null ? null : userInfo.getUid();
    }

    public static String getToken(Context context) {
        UserInfo userInfo = getUserInfo(context);
        return userInfo == null ? null : userInfo.getToken();
    }

    // ------------------------------版本------------------------------

    public static void loadAppVersion(Context context) {
        try {
            MyApplication.app_version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static String getVersionName() {
        return MyApplication.app_version;
    }

    /**
     * 按点分的数字逐段比较，服务器版本更高时返回 true，例如 1.0.10 高于 1.0.9
     */
    public static boolean hasNewVersion(Context context, String version) {
        if (TextUtils.isEmpty(version) || TextUtils.isEmpty(MyApplication.app_version)) {
            return false;
        }
        String[] remote = version.split("\\.");
        String[] local = MyApplication.app_version.split("\\.");
        for (int i = 0; i < Math.max(remote.length, local.length); i++) {
            int r = i < remote.length ? parseInt(remote[i]) : 0;
            int l = i < local.length ? parseInt(local[i]) : 0;
            if (r != l) {
                return r > l;
            }
        }
        return false;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void installApk(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    // ------------------------------屏幕------------------------------

    public static int getWindowWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getWindowHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    // ------------------------------校验------------------------------

    public static boolean hasNet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isPhoneNumber(String phone) {
        return phone != null && phone.matches("^1[3-9]\\d{9}$");
    }

    public static boolean isEmailAddress(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidUrl(String url) {
        return URLUtil.isNetworkUrl(url) && Patterns.WEB_URL.matcher(url).matches();
    }

    // ------------------------------日期------------------------------

    public static String getFormatDate(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }

    /**
     * "2000-1-5" 这样的日期转为毫秒，格式不对时返回 0
     */
    public static long getDateFromStr(String date) {
        try {
            return new SimpleDateFormat("yyyy-M-d", Locale.CHINA).parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    // ------------------------------其他------------------------------

    public static void copyContent(Context context, String content) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("content", content));
    }

    /**
     * 用外部浏览器打开
     */
    public static void openExplore(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(intent);
    }

    public static void showDialog(Context context, String message, String okText, boolean showCancel,
                                  DialogInterface.OnClickListener onOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(okText, onOk);
        if (showCancel) {
            builder.setNegativeButton(R.string.text_cancel, null);
        }
        builder.show();
    }
}
