// Stand-in for the Baidu action attribution SDK (an ad attribution service that is not rebuilt
// here): it keeps what it is given and, with print-log on, logs each call.
package com.baidu.mobads.action;

import android.app.Application;
import android.util.Log;

public final class BaiduAction {

    private static final String TAG = "BaiduAction";

    public static boolean printLog;
    public static Application application;
    public static long appId;
    public static String secretKey;

    private BaiduAction() {
    }

    public static void setPrintLog(boolean enabled) {
        printLog = enabled;
        log("setPrintLog " + enabled);
    }

    // No OAID provider runs on this host, so there is no OAID to give.
    public static String getOaid() {
        log("getOaid");
        return null;
    }

    public static void init(Application app, long id, String key) {
        application = app;
        appId = id;
        secretKey = key;
        log("init application=" + app.getClass().getName() + ", appId=" + id);
    }

    private static void log(String message) {
        if (printLog) {
            Log.d(TAG, message);
        }
    }
}
