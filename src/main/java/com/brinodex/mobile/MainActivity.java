/*
 * Bridges a Flutter app to the BDConvert conversion SDK over two platform channels. A method
 * channel takes "initialize" and "reportEvent" calls, and an event channel streams results, SDK
 * lifecycle callbacks and native log lines back to Dart. Each handler reads a loosely typed
 * argument map, calls the SDK through reflection, answers the pending Result once, and pushes a
 * matching event map. The initialized flag is the shared state: it is set only after a successful
 * init, so a failed init can be tried again. Events are posted to the main looper and dropped
 * while no Dart listener holds the sink.
 */
package com.brinodex.mobile;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.ads.convert.BDConvert;
import com.bytedance.ads.convert.callback.BDConvertLifecycleCallback;
import com.bytedance.ads.convert.config.BDConvertConfig;
import com.bytedance.ads.convert.event.ConvertReportHelper;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public final class MainActivity extends FlutterActivity {

    /**
     * Platform channel names must equal the ones used on the Dart side, or calls and events never
     * meet.
     */
    public final String methodChannelName = "brinodex/juliang_app_convert";
    public final String callbackChannelName = "brinodex/juliang_app_convert_callback";
    public final String logTag = "JuliangBridge";

    /**
     * Set by onListen and cleared by onCancel; while it is null, emitEvent silently drops every
     * payload.
     */
    public EventChannel.EventSink eventSink;
    /**
     * Becomes true only after initConvertSdk succeeds; later "initialize" calls short-circuit on
     * it.
     */
    public boolean initialized = false;

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                methodChannelName
        ).setMethodCallHandler((call, result) -> {
            // Unknown method names get notImplemented, which the Dart caller sees as a
            // missing-plugin error.
            switch (call.method) {
                case "initialize":
                    handleInitialize(call, result);
                    break;
                case "reportEvent":
                    handleReportEvent(call, result);
                    break;
                default:
                    result.notImplemented();
                    break;
            }
        });

        new EventChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                callbackChannelName
        ).setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                // Only one sink is kept, so a new listen replaces any earlier one.
                eventSink = events;
            }

            @Override
            public void onCancel(Object arguments) {
                eventSink = null;
            }
        });
    }

    public final void handleInitialize(MethodCall call, MethodChannel.Result result) {
        // A repeat call still answers success and emits an init_result event in the same shape as
        // a first success, but the SDK is not set up again and the new arguments are ignored.
        if (initialized) {
            emitNativeLog("handleInitialize skipped: already initialized");
            result.success(mapOf(
                    pair("success", true),
                    pair("message", "already_initialized")
            ));
            emitEvent(mapOf(
                    pair("type", "init_result"),
                    pair("platform", "android"),
                    pair("success", true),
                    pair("message", "already_initialized")
            ));
            return;
        }

        Map<?, ?> args = asMap(call.arguments);
        if (args == null) {
            // Null or non-map arguments count as empty, so both flags fall back to their defaults.
            args = Collections.emptyMap();
        }
        // enableLog is true only for an exact Boolean true, while autoSendLaunchEvent stays true
        // unless it is an exact Boolean false; {} gives false/true, and a string "false" still
        // leaves autoSendLaunchEvent true.
        boolean enableLog = Boolean.TRUE.equals(args.get("enableLog"));
        boolean autoSendLaunchEvent = !Boolean.FALSE.equals(args.get("autoSendLaunchEvent"));
        emitNativeLog("handleInitialize args=" + mapOf(
                pair("enableLog", enableLog),
                pair("autoSendLaunchEvent", autoSendLaunchEvent),
                pair("rawArgs", args)
        ));

        // The flag is set only on success, so after a failure Dart may call "initialize" again.
        boolean ok = initConvertSdk(enableLog, autoSendLaunchEvent);
        if (ok) {
            initialized = true;
            result.success(mapOf(
                    pair("success", true),
                    pair("message", "initialized")
            ));
            emitEvent(mapOf(
                    pair("type", "init_result"),
                    pair("platform", "android"),
                    pair("success", true),
                    pair("message", "initialized")
            ));
        } else {
            result.error("init_failed", "BDConvert initialize failed. Please check AppConvert SDK integration.", null);
            emitEvent(mapOf(
                    pair("type", "init_result"),
                    pair("platform", "android"),
                    pair("success", false),
                    pair("message", "BDConvert initialize failed")
            ));
        }
    }

    public final void handleReportEvent(MethodCall call, MethodChannel.Result result) {
        Map<?, ?> args = asMap(call.arguments);
        if (args == null) {
            args = Collections.emptyMap();
        }
        Object eventNameObj = args.get("eventName");
        // A non-string eventName, such as a number, becomes "" and is then rejected as blank.
        String eventName = eventNameObj instanceof String ? (String) eventNameObj : "";
        // Rejects empty names and names made only of whitespace, including Unicode space
        // characters such as the no-break space.
        if (isBlank(eventName)) {
            result.error("invalid_args", "eventName is required", null);
            return;
        }

        // Null when properties is absent or not a map; reportConvertEvent then sends an empty JSON
        // object.
        Map<?, ?> properties = asMap(args.get("properties"));
        emitNativeLog("handleReportEvent eventName=" + eventName + ", properties=" + properties);
        boolean ok = reportConvertEvent(eventName, properties);
        if (ok) {
            // Success carries no value; the Dart future completes with null.
            result.success(null);
            emitEvent(mapOf(
                    pair("type", "report_result"),
                    pair("platform", "android"),
                    pair("success", true),
                    pair("eventName", eventName)
            ));
        } else {
            result.error(
                    "report_failed",
                    "BDConvert reportEvent failed",
                    mapOf(pair("eventName", eventName))
            );
            emitEvent(mapOf(
                    pair("type", "report_result"),
                    pair("platform", "android"),
                    pair("success", false),
                    pair("eventName", eventName),
                    pair("message", "BDConvert reportEvent failed")
            ));
        }
    }

    /**
     * Builds a BDConvertConfig reflectively, applies the flags and optional settings, binds the
     * lifecycle proxy, then calls a three-parameter init on the static INSTANCE with the
     * application context, the config and this activity. Any throwable is logged and turned into
     * false, so the caller never sees an exception.
     */
    public final boolean initConvertSdk(boolean enableLog, boolean autoSendLaunchEvent) {
        try {
            // Needs an accessible no-argument constructor; otherwise the throw lands in the outer
            // catch and init fails.
            Object config = BDConvertConfig.class.getDeclaredConstructor().newInstance();

            BDConvertConfig.class
                    .getMethod("setEnableLog", boolean.class)
                    .invoke(config, enableLog);
            BDConvertConfig.class
                    .getMethod("setAutoSendLaunchEvent", boolean.class)
                    .invoke(config, autoSendLaunchEvent);

            // These setters share one try, so if the first one is missing the later two are
            // skipped too, and only a log line results instead of a failed init.
            try {
                BDConvertConfig.class.getMethod("setEnableOAID", boolean.class).invoke(config, true);
                BDConvertConfig.class.getMethod("setPlaySessionEnable", boolean.class).invoke(config, true);
                BDConvertConfig.class.getMethod("setEnableIPFetch", boolean.class).invoke(config, true);
            } catch (Throwable cfgErr) {
                emitNativeLog("set optional config failed: " + cfgErr.getMessage());
            }

            // Catches its own errors, so a failed callback binding does not fail initialization.
            bindLifecycleCallback(BDConvertConfig.class, config);

            Object convertInstance = BDConvert.class.getField("INSTANCE").get(null);
            Method method = null;
            // getMethods has no defined order, so among several public three-parameter init
            // overloads the first one met is used.
            for (Method candidate : BDConvert.class.getMethods()) {
                if ("init".equals(candidate.getName()) && candidate.getParameterTypes().length == 3) {
                    method = candidate;
                    break;
                }
            }
            // No matching init returns false without a log line, and Dart gets init_failed.
            if (method == null) {
                return false;
            }
            Class<?>[] parameterTypes = method.getParameterTypes();
            // Joins simple type names for the log, e.g. types A, B and C give "A, B, C".
            StringBuilder parameterTypeNames = new StringBuilder();
            for (int i = 0; i < parameterTypes.length; i++) {
                if (i > 0) {
                    parameterTypeNames.append(", ");
                }
                parameterTypeNames.append(parameterTypes[i].getSimpleName());
            }
            emitNativeLog("initBdConvert invoke method="
                    + method.getName()
                    + ", parameterTypes="
                    + parameterTypeNames);
            // Arguments must fit the chosen overload's parameter types in this order; a mismatch
            // throws IllegalArgumentException, which the catch below turns into false.
            method.invoke(convertInstance, getApplicationContext(), config, this);
            emitNativeLog("initBdConvert invoke success");
            return true;
        } catch (Throwable th) {
            Log.e(logTag, "initBdConvert failed", th);
            return false;
        }
    }

    public final boolean reportConvertEvent(String eventName, Map<?, ?> properties) {
        try {
            // Copies properties into a flat JSON object before the SDK is looked up, so a bad
            // value fails the report early.
            JSONObject propertiesJson = new JSONObject();
            if (properties != null) {
                for (Map.Entry<?, ?> entry : properties.entrySet()) {
                    Object key = entry.getKey();
                    Object value = entry.getValue();
                    // Entries with a null key or null value are skipped, and keys are stringified,
                    // so a key 1 becomes "1".
                    if (key != null && value != null) {
                        // put throws JSONException for a NaN or infinite number, which the outer
                        // catch turns into a failed report.
                        propertiesJson.put(key.toString(), value);
                    }
                }
            }

            Method method = null;
            // The first public two-parameter onEventV3 is used; it is invoked with a null
            // receiver, so it must be static.
            for (Method candidate : ConvertReportHelper.class.getMethods()) {
                if ("onEventV3".equals(candidate.getName()) && candidate.getParameterTypes().length == 2) {
                    method = candidate;
                    break;
                }
            }

            if (method == null) {
                return false;
            }

            emitNativeLog("reportEvent invoke method=" + method.getName()
                    + ", eventName=" + eventName
                    + ", json=" + propertiesJson);
            // If the method were an instance method the null receiver would throw
            // NullPointerException, caught below as a failure.
            method.invoke(null, eventName, propertiesJson);
            emitNativeLog("reportEvent invoke success, eventName=" + eventName);
            return true;
        } catch (Throwable th) {
            Log.e(logTag, "reportEvent failed, eventName=" + eventName + ", properties=" + properties, th);
            return false;
        }
    }

    /**
     * Posts to the main looper because EventSink must be used on the platform thread, while
     * callers such as the SDK proxy may run elsewhere. The sink is checked when the runnable runs,
     * so events sent before a listener or after cancel are lost rather than queued.
     */
    public final void emitEvent(Map<String, Object> payload) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (eventSink != null) {
                // Delivers a HashMap copy of the payload.
                eventSink.success(new HashMap<String, Object>(payload));
            }
        });
    }

    /**
     * Each message goes to logcat at debug level and also to Dart as a native_log event.
     */
    public final void emitNativeLog(String message) {
        Log.d(logTag, message);
        emitEvent(mapOf(
                pair("type", "native_log"),
                pair("platform", "android"),
                pair("tag", logTag),
                pair("message", message)
        ));
    }

    /**
     * The proxy logs every interface call it receives, then maps the five known method names to
     * sdk_callback events; any other name is only logged.
     */
    public final void bindLifecycleCallback(Class<?> configClass, Object configInstance) {
        try {
            // Forwards the SDK's lifecycle callbacks to Flutter as events.
            BDConvertLifecycleCallback callback = (BDConvertLifecycleCallback) Proxy.newProxyInstance(
                    BDConvertLifecycleCallback.class.getClassLoader(),
                    new Class<?>[]{BDConvertLifecycleCallback.class},
                    (proxy, method, args) -> {
                        // args is null for methods without parameters, hence the guard before
                        // Arrays.asList.
                        emitNativeLog("sdk callback=" + method.getName() + ", args=" + (args == null ? null : Arrays.asList(args)));
                        switch (method.getName()) {
                            case "onInitSuccess":
                                emitEvent(mapOf(
                                        pair("type", "sdk_callback"),
                                        pair("platform", "android"),
                                        pair("name", "onInitSuccess"),
                                        pair("success", true)
                                ));
                                break;
                            case "onInitFailure":
                                // Missing arguments fall back through codeAt and textAt, so a call
                                // with no args reports code -1 and error "".
                                emitEvent(mapOf(
                                        pair("type", "sdk_callback"),
                                        pair("platform", "android"),
                                        pair("name", "onInitFailure"),
                                        pair("success", false),
                                        pair("code", codeAt(args, 0)),
                                        pair("error", textAt(args, 1))
                                ));
                                break;
                            case "onEventSendSuccess":
                                emitEvent(mapOf(
                                        pair("type", "sdk_callback"),
                                        pair("platform", "android"),
                                        pair("name", "onEventSendSuccess"),
                                        pair("success", true),
                                        pair("eventName", textAt(args, 0)),
                                        pair("message", textAt(args, 1))
                                ));
                                break;
                            case "onEventSendFailure":
                                // The four arguments are read positionally as event name, code,
                                // message and error.
                                emitEvent(mapOf(
                                        pair("type", "sdk_callback"),
                                        pair("platform", "android"),
                                        pair("name", "onEventSendFailure"),
                                        pair("success", false),
                                        pair("eventName", textAt(args, 0)),
                                        pair("code", codeAt(args, 1)),
                                        pair("message", textAt(args, 2)),
                                        pair("error", textAt(args, 3))
                                ));
                                break;
                            case "onOtherError":
                                emitEvent(mapOf(
                                        pair("type", "sdk_callback"),
                                        pair("platform", "android"),
                                        pair("name", "onOtherError"),
                                        pair("success", false),
                                        pair("code", codeAt(args, 0)),
                                        pair("error", textAt(args, 1))
                                ));
                                break;
                            default:
                                break;
                        }
                        // Every proxied call returns null.
                        return null;
                    }
            );

            // If the setter is absent the warning below is the only trace, and the config goes to
            // init with no callback.
            Method method = configClass.getMethod("setLifecycleCallback", BDConvertLifecycleCallback.class);
            method.invoke(configInstance, callback);
        } catch (Throwable th) {
            Log.w(logTag, "bindLifecycleCallback failed", th);
        }
    }

    @Nullable
    private Map<?, ?> asMap(@Nullable Object value) {
        // Returns the map unchanged rather than a copy, or null for anything else, including null.
        if (value instanceof Map<?, ?>) {
            return (Map<?, ?>) value;
        }
        return null;
    }

    // Returns the callback argument at the index, or null if there is none.
    @Nullable
    private static Object argAt(@Nullable Object[] args, int index) {
        return args != null && index >= 0 && index < args.length ? args[index] : null;
    }

    // Returns the callback argument at the index, or -1 if it is missing.
    private static Object codeAt(@Nullable Object[] args, int index) {
        Object value = argAt(args, index);
        // A present value is returned as is, so a String code stays a String; only null or an
        // index out of range gives -1.
        return value != null ? value : -1;
    }

    // Returns the callback argument at the index as text, or "" if it is missing.
    private static String textAt(@Nullable Object[] args, int index) {
        Object value = argAt(args, index);
        // The second check covers a toString that itself returns null.
        String text = value != null ? value.toString() : null;
        return text != null ? text : "";
    }

    /**
     * An empty string counts as blank, since the loop never finds a non-space character.
     */
    private static boolean isBlank(String value) {
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch)) {
                return false;
            }
        }
        return true;
    }

    /**
     * SimpleEntry accepts null values, which Map.of and Map.entry would reject.
     */
    private static Map.Entry<String, Object> pair(String key, Object value) {
        return new AbstractMap.SimpleEntry<>(key, value);
    }

    // Builds an insertion-ordered map from the given key/value pairs.
    @SafeVarargs
    private static Map<String, Object> mapOf(Map.Entry<String, Object>... entries) {
        // A repeated key overwrites the earlier value but keeps that key's first position.
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : entries) {
            map.put(entry.getKey(), entry.getValue());
        }
        return map;
    }
}
