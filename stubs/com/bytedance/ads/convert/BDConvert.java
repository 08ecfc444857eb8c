// Stand-in for the AppConvert attribution SDK's entry point (an ad attribution service that is not
// rebuilt here): init keeps the config and tells its lifecycle callback that init succeeded.
package com.bytedance.ads.convert;

import android.app.Activity;
import android.content.Context;

import com.bytedance.ads.convert.callback.BDConvertLifecycleCallback;
import com.bytedance.ads.convert.config.BDConvertConfig;

public final class BDConvert {

    public static final BDConvert INSTANCE = new BDConvert();

    private BDConvertConfig config;

    private BDConvert() {
    }

    public void init(Context context, BDConvertConfig config, Activity activity) {
        this.config = config;
        BDConvertLifecycleCallback callback = config.getLifecycleCallback();
        if (callback != null) {
            callback.onInitSuccess();
        }
    }

    public BDConvertConfig getConfig() {
        return config;
    }
}
