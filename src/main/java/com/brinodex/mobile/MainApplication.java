/*
 * Loads a native library and starts the BaiduAction SDK when the application process is created,
 * before any activity runs. Each step sits in its own try, so a failure is only logged and startup
 * goes on.
 */
package com.brinodex.mobile;

import android.app.Application;
import android.util.Log;

import com.baidu.mobads.action.BaiduAction;

public final class MainApplication extends Application {

    public final void initSdks() {
        // Load with best effort and keep startup non-fatal.
        try {
            System.loadLibrary("msaoaidsec");
        } catch (Throwable err) {
            Log.w("MainApplication", "load msaoaidsec failed", err);
        }

        try {
            BaiduAction.class
                    .getMethod("setPrintLog", boolean.class)
                    .invoke(null, Boolean.TRUE);
            // The returned value is discarded.
            BaiduAction.class.getMethod("getOaid").invoke(null);
            // The lookup needs exactly (Application, long, String); any other signature throws
            // NoSuchMethodException, caught below.
            BaiduAction.class
                    .getMethod("init", Application.class, long.class, String.class)
                    .invoke(null,
                            this,
                            0L,
                            "YOUR_BAIDU_APP_SECRET_KEY");
        } catch (Throwable err) {
            Log.w("MainApplication", "init BaiduAction failed", err);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initSdks();
    }
}
