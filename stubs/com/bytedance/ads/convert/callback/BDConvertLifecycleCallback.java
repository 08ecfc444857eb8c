// Stand-in for the AppConvert SDK's lifecycle callback interface.
package com.bytedance.ads.convert.callback;

public interface BDConvertLifecycleCallback {

    void onInitSuccess();

    void onInitFailure(int code, String message);

    void onEventSendSuccess(String eventName, String message);

    void onEventSendFailure(String eventName, int code, String message, String error);

    void onOtherError(int code, String message);
}
