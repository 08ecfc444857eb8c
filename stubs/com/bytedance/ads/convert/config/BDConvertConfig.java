// Stand-in for the AppConvert SDK's config: it keeps the settings and the lifecycle callback.
package com.bytedance.ads.convert.config;

import com.bytedance.ads.convert.callback.BDConvertLifecycleCallback;

public class BDConvertConfig {

    /**
     * These flags are only stored and nothing here reads them back, whereas the SDK acts on them.
     */
    private boolean enableLog;
    private boolean autoSendLaunchEvent;
    private boolean enableOAID;
    private boolean playSessionEnable;
    private boolean enableIPFetch;
    private BDConvertLifecycleCallback lifecycleCallback;

    public void setEnableLog(boolean enableLog) {
        this.enableLog = enableLog;
    }

    public void setAutoSendLaunchEvent(boolean autoSendLaunchEvent) {
        this.autoSendLaunchEvent = autoSendLaunchEvent;
    }

    public void setEnableOAID(boolean enableOAID) {
        this.enableOAID = enableOAID;
    }

    public void setPlaySessionEnable(boolean playSessionEnable) {
        this.playSessionEnable = playSessionEnable;
    }

    public void setEnableIPFetch(boolean enableIPFetch) {
        this.enableIPFetch = enableIPFetch;
    }

    public void setLifecycleCallback(BDConvertLifecycleCallback lifecycleCallback) {
        this.lifecycleCallback = lifecycleCallback;
    }

    public BDConvertLifecycleCallback getLifecycleCallback() {
        return lifecycleCallback;
    }
}
