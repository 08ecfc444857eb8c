/*
 * Drives MainActivity from a script instead of asserting on it: it reads calls from a file, sends
 * them one by one through the in-memory messenger and prints what comes back. The channel names
 * come from the activity's own fields, so the script follows whatever names MainActivity
 * registers. After each call the main looper is idled, so any events that call posts are printed
 * before the next call goes out.
 */
package com.brinodex.mobile.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brinodex.mobile.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric (which creates MainApplication from the manifest), brings
 * MainActivity up, then plays the Dart side: it listens on the callback channel and sends each
 * call of the file named by the system property "calls" (a method name, then optionally its
 * arguments as a JSON object), printing each answer and event.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // setup() runs create through resume, and onCreate hands the new engine to
        // configureFlutterEngine, so the channel handlers exist before the messenger is fetched.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // Subscribing before the first call lets events raised by that call be printed; listen
        // throws IllegalStateException if no stream handler is registered under that name.
        messenger.listen(activity.callbackChannelName, null, event -> System.out.println("event " + event));

        // If the calls property is unset, Paths.get receives null and throws NullPointerException
        // before anything is sent.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            // The limit of 2 keeps the argument text whole: the line reportEvent {"eventName":
            // "open"} gives the method reportEvent and the text {"eventName": "open"}, inner
            // spaces included.
            String[] parts = line.split("\\s+", 2);
            // Text after the name must be a JSON object, or JSONException ends the run; a line
            // holding only a name sends null arguments.
            Object arguments = parts.length > 1 ? toMap(new JSONObject(parts[1])) : null;
            System.out.println("call " + parts[0] + " " + arguments);
            messenger.invokeMethod(activity.methodChannelName, parts[0], arguments, new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    System.out.println("answer success " + result);
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    System.out.println("answer error " + errorCode + ": " + errorMessage + " details=" + errorDetails);
                }

                @Override
                public void notImplemented() {
                    System.out.println("answer not implemented");
                }
            });
            // Events are posted to the main looper rather than sent during the call, so without
            // this idle they would print late or never.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Nested objects become maps and JSON null becomes null, as the Dart codec hands them on.
    private static Map<String, Object> toMap(JSONObject json) throws Exception {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // get never yields Java null: a JSON null arrives as the JSONObject.NULL sentinel,
            // hence the identity check below.
            Object value = json.get(key);
            // Only objects are converted; a JSON array stays a JSONArray, and any objects inside
            // it stay JSONObjects.
            map.put(key, value instanceof JSONObject ? toMap((JSONObject) value)
                    : value == JSONObject.NULL ? null : value);
        }
        return map;
    }
}
