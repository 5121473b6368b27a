// Stand-in for the plugin registrant that the Flutter tool writes from the app's Dart plugins;
// those plugins are not in this code, so there is nothing to register.
package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        Log.i("GeneratedPluginRegistrant", "no Dart plugins to register");
    }
}
