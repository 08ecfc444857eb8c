// Stand-in for Flutter's BinaryMessenger: it routes method calls and stream listens in memory by
// channel name, with no codec. invokeMethod, listen and cancel are the Dart side's part, as the
// Dart app would call them; a channel with no handler throws, as Dart's MissingPluginException.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {

    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        methodHandlers.put(channel, handler);
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            throw new IllegalStateException("No method handler on channel " + channel);
        }
        // Runs the handler at once on the caller's thread, whereas Flutter delivers calls from
        // Dart asynchronously on the platform thread.
        handler.onMethodCall(new MethodCall(method, arguments), result);
    }

    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        streamHandlerOf(channel).onListen(arguments, events);
    }

    public void cancel(String channel, Object arguments) {
        streamHandlerOf(channel).onCancel(arguments);
    }

    private EventChannel.StreamHandler streamHandlerOf(String channel) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            throw new IllegalStateException("No stream handler on channel " + channel);
        }
        return handler;
    }
}
