// Stand-in for the AppConvert SDK's event reporter: it sends nothing over the network and hands
// the event's name and JSON text to the initialized config's lifecycle callback.
package com.bytedance.ads.convert.event;

import com.bytedance.ads.convert.BDConvert;
import com.bytedance.ads.convert.config.BDConvertConfig;

import org.json.JSONObject;

public final class ConvertReportHelper {

    private ConvertReportHelper() {
    }

    public static void onEventV3(String eventName, JSONObject params) {
        BDConvertConfig config = BDConvert.INSTANCE.getConfig();
        if (config != null && config.getLifecycleCallback() != null) {
            config.getLifecycleCallback().onEventSendSuccess(eventName, params.toString());
        }
    }
}
