// Stand-in for the Flutter engine's messenger. A call sent on a channel name goes to the handler set
// for that name; invokeMethod calls go to the Dart side, which a test or host may play as a listener.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    /** The Dart side's end of the channels. */
    public interface DartListener {
        void onMethodCall(String channel, MethodCall call, MethodChannel.Result result);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private DartListener dartListener;

    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    public void setDartListener(DartListener listener) {
        dartListener = listener;
    }

    /** A call from the Dart side; a channel with no handler answers notImplemented. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    void invokeOnDart(String channel, MethodCall call, MethodChannel.Result result) {
        // With no listener the call is dropped unanswered; in Flutter, a channel with no Dart
        // handler answers notImplemented.
        if (dartListener != null) {
            dartListener.onMethodCall(channel, call, result);
        }
    }
}
