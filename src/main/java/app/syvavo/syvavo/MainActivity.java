/*
 * Flutter host activity. configureEngine registers the generated plugins only while
 * PluginRegistry.registered is false and keeps the MethodChannel from WidgetPrefsKt, which
 * onWindowFocusChanged uses to report focus to Dart. onCreate checks the launch intent before
 * calling super.
 */
package app.syvavo.syvavo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Intrinsics;

import io.flutter.embedding.android.FlutterActivity;

import io.flutter.embedding.engine.FlutterEngine;

import io.flutter.plugins.GeneratedPluginRegistrant;

import app.widget.WidgetPrefsKt;

public class MainActivity extends FlutterActivity {
    /**
     * Null until configureEngine runs; focus changes before then are not forwarded.
     */
    public MethodChannel channel;

    @Override
    public final int getMode() {
        return 2;
    }

    @Override
    public final void configureEngine(FlutterEngine flutterEngine) {
        Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");

        // The flag is set after registration, so an engine configured later in the same process
        // skips registering again.
        if (!PluginRegistry.registered) {
            GeneratedPluginRegistrant.registerWith(flutterEngine);
            PluginRegistry.registered = true;
        }

        this.channel = WidgetPrefsKt.registerMethodChannels(this, flutterEngine);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Drop deep-link data that is replayed from history or after the activity was recreated,
        // so it is not handled a second time.
        Intent intent = getIntent();
        Uri data = intent != null ? intent.getData() : null;
        if (data != null) {
            boolean fromHistory = (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
            // Only a fresh launch keeps its URI. Example: reopening from recents sets
            // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY, and a recreation such as a rotation passes a
            // non-null bundle; either case clears the data.
            if (!fromHistory && savedInstanceState == null) {
                Log.i("SyvavoMain", "cold-start deep link " + intent.getData());
            } else {
                boolean recreated = savedInstanceState != null;
                Log.i("SyvavoMain", "dropping replayed deep link " + data + " (fromHistory=" + fromHistory + ", recreated=" + recreated + ")");
                setIntent(intent.setData(null));
            }
        }
        // super runs after the intent has been adjusted, so the engine reads the possibly cleared
        // intent.
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");

        if (intent.getData() != null) {
            Log.i("SyvavoMain", "warm-start deep link " + intent.getData());
        }

        super.onNewIntent(intent);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        MethodChannel channel = this.channel;
        if (channel != null) {
            channel.invokeMethod("onWindowFocusChanged", hasFocus, null);
        }
    }
}
