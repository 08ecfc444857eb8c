/*
 * Checks how MainActivity answers calls on its method channel and which events it sends on its
 * callback channel, with the test playing the Dart side through the in-memory messenger. Before
 * each test a new activity is built and the shared events list is subscribed as the sink, so every
 * event the activity sends lands there. Calls go through call, which idles the main looper so that
 * posted events are present before any assertion. Expected events come from event, which always
 * adds type and the platform "android".
 */
package com.brinodex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bytedance.ads.convert.BDConvert;
import com.bytedance.ads.convert.callback.BDConvertLifecycleCallback;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * These names must match the ones MainActivity registers; otherwise invokeMethod and listen
     * throw IllegalStateException from the messenger.
     */
    private static final String METHODS = "brinodex/juliang_app_convert";
    private static final String CALLBACKS = "brinodex/juliang_app_convert_callback";

    private BinaryMessenger messenger;
    private final List<Object> events = new ArrayList<>();

    @Before
    public void startActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // events::add becomes the sink, so each event the activity sends is appended in the order
        // it was sent.
        messenger.listen(CALLBACKS, null, events::add);
    }

    @Test
    public void activityStartOpensBothChannelsAndUnknownMethodsAreNotImplemented() {
        // The call not throwing shows that a method handler is registered, and listen in
        // startActivity would already have failed without the stream handler.
        assertEquals(List.of("notImplemented"), call("getToken", null));
    }

    @Test
    public void initializeAnswersOnceThenAlreadyInitialized() {
        assertEquals(List.of("success", answer(true, "initialized")), call("initialize", Map.of("enableLog", true)));
        assertTrue(events.contains(event("init_result", "success", true, "message", "initialized")));
        assertTrue(events.contains(event("sdk_callback", "name", "onInitSuccess", "success", true)));

        // The second call passes null arguments, so initialize must accept having no arguments at
        // all.
        assertEquals(List.of("success", answer(true, "already_initialized")), call("initialize", null));
    }

    @Test
    public void reportEventSendsPropertiesWithoutNullsAsJson() {
        call("initialize", null);
        // A HashMap is used because Map.of rejects null keys and values, and these nulls are
        // exactly what the test needs.
        Map<Object, Object> properties = new HashMap<>();
        properties.put("amount", 9.9);
        properties.put("currency", null);
        properties.put(null, "dropped");

        // Arrays.asList is used because List.of rejects the null result. The expected message
        // {"amount":9.9} shows that both the null value and the null key were dropped.
        assertEquals(Arrays.asList("success", null), call("reportEvent", Map.of("eventName", "purchase", "properties", properties)));
        assertTrue(events.contains(event("report_result", "success", true, "eventName", "purchase")));
        assertTrue(events.contains(event("sdk_callback", "name", "onEventSendSuccess", "success", true,
                "eventName", "purchase", "message", "{\"amount\":9.9}")));

        // Properties that are not a map are sent as an empty JSON object rather than rejected.
        call("reportEvent", Map.of("eventName", "open", "properties", "not a map"));
        assertTrue(events.contains(event("sdk_callback", "name", "onEventSendSuccess", "success", true,
                "eventName", "open", "message", "{}")));
    }

    @Test
    public void reportEventWithoutNameAnswersInvalidArgs() {
        // A name made only of whitespace counts as missing, the same as having no arguments at
        // all.
        List<Object> invalid = Arrays.asList("error", "invalid_args", "eventName is required", null);
        assertEquals(invalid, call("reportEvent", Map.of("eventName", " \t")));
        assertEquals(invalid, call("reportEvent", null));
    }

    @Test
    public void eventsArriveOnMainLooperOnlyToLatestListener() {
        events.clear();
        messenger.invokeMethod(METHODS, "initialize", null, new Answer());
        // Still empty straight after invokeMethod, which shows that events are posted to the main
        // looper and not sent during the call.
        assertTrue(events.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.isEmpty());

        List<Object> replaced = new ArrayList<>(events);
        List<Object> latest = new ArrayList<>();
        // A second listen replaces the sink. The old list stays unchanged, and the
        // already_initialized answer reflects the initialize sent at the top of this test.
        messenger.listen(CALLBACKS, null, latest::add);
        call("initialize", null);
        assertEquals(replaced, events);
        assertTrue(latest.contains(event("init_result", "success", true, "message", "already_initialized")));

        // After cancel there is no sink, so later events are dropped without any exception.
        messenger.cancel(CALLBACKS, null);
        latest.clear();
        call("initialize", null);
        assertTrue(latest.isEmpty());
    }

    @Test
    public void sdkCallbacksBecomeEventsWithDefaultsForMissingArguments() throws Throwable {
        call("initialize", null);
        // The stub BDConvert keeps the config that MainActivity passed to init, so this callback
        // exists only after initialize.
        BDConvertLifecycleCallback callback = BDConvert.INSTANCE.getConfig().getLifecycleCallback();

        // A null message becomes an empty error string, giving the event code 7 with error "".
        callback.onInitFailure(7, null);
        callback.onEventSendFailure("purchase", 500, "rejected", null);
        // The callback must be a java.lang.reflect.Proxy here, or getInvocationHandler throws.
        // Passing a null argument array imitates a call with no arguments, which is expected to
        // default to code -1 and error "".
        Proxy.getInvocationHandler(callback).invoke(callback,
                BDConvertLifecycleCallback.class.getMethod("onOtherError", int.class, String.class), null);
        // The callbacks were called directly, but their events are still posted, so the looper
        // must be idled before checking.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(events.contains(event("sdk_callback", "name", "onInitFailure", "success", false,
                "code", 7, "error", "")));
        assertTrue(events.contains(event("sdk_callback", "name", "onEventSendFailure", "success", false,
                "eventName", "purchase", "code", 500, "message", "rejected", "error", "")));
        assertTrue(events.contains(event("sdk_callback", "name", "onOtherError", "success", false,
                "code", -1, "error", "")));
    }

    // Calls a method as the Dart app would, lets the posted events arrive and gives the answer.
    private List<Object> call(String method, Object arguments) {
        Answer answer = new Answer();
        messenger.invokeMethod(METHODS, method, arguments, answer);
        shadowOf(Looper.getMainLooper()).idle();
        return answer.received;
    }

    private static Map<String, Object> answer(boolean success, String message) {
        return Map.of("success", success, "message", message);
    }

    /**
     * keysAndValues alternate between key and value, and an odd count throws
     * ArrayIndexOutOfBoundsException. Map equality ignores entry order, so contains matches
     * regardless of the order the keys are given in.
     */
    private static Map<String, Object> event(String type, Object... keysAndValues) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("type", type);
        event.put("platform", "android");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            event.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return event;
    }

    /**
     * Flattens each answer into received: success adds two entries, error adds four and
     * notImplemented adds one. A handler that answers twice appends both answers.
     */
    private static final class Answer implements MethodChannel.Result {
        final List<Object> received = new ArrayList<>();

        @Override
        public void success(Object result) {
            received.addAll(Arrays.asList("success", result));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            received.addAll(Arrays.asList("error", errorCode, errorMessage, errorDetails));
        }

        @Override
        public void notImplemented() {
            received.add("notImplemented");
        }
    }
}
