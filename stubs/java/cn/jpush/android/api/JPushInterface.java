package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the JPush Android SDK, which is not served here: it keeps only the two calls the app
 * makes. There is no push service behind it, so init only says so in the log when debug mode is on.
 */
public class JPushInterface {

    private static boolean debugMode;

    public static void setDebugMode(boolean enable) {
        debugMode = enable;
    }

    public static void init(Context context) {
        if (debugMode) {
            Log.d("JPush", "stand-in: no push service for " + context.getPackageName());
        }
    }
}
