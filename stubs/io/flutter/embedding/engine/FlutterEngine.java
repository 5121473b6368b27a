// Stand-in for the Flutter embedding's FlutterEngine: runs no Dart code, only carries the messenger
// that joins the app's method channels to the Dart side.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

public class FlutterEngine {
    private final BinaryMessenger dartExecutor = new BinaryMessenger();

    /**
     * The context is ignored; Flutter's constructor loads and starts the native engine.
     */
    public FlutterEngine(Context context) {
    }

    public BinaryMessenger getDartExecutor() {
        return dartExecutor;
    }
}
