// Stand-in for the Flutter embedding's FlutterActivity (the Flutter engine is served by no registry).
// An Activity that creates an engine in onCreate and calls the hooks its subclasses override; it draws
// no Dart UI and gives its engine to the host side through getFlutterEngine().
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This engine runs no Dart code, unlike Flutter's, which starts the Dart entrypoint.
        flutterEngine = new FlutterEngine(this);
        Log.i("FlutterActivity", "engine started at route " + getInitialRoute() + ", mode " + getMode());
        configureEngine(flutterEngine);
    }

    public String getInitialRoute() {
        return "/";
    }

    public int getMode() {
        return 0;
    }

    public void configureEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
