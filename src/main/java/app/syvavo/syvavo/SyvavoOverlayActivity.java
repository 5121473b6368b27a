package app.syvavo.syvavo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import kotlin.jvm.internal.Intrinsics;

import app.widget.WidgetPrefsKt;
import app.widget.ImeInsetCallback;

/**
 * Flutter activity that shows the overlay routes (quick add, task sheet)
 * on top of other apps.
 */
public final class SyvavoOverlayActivity extends FlutterActivity {
    public MethodChannel engineChannel;
    public MethodChannel overlayChannel;
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Volatile because it may be read off the main thread.
     */
    public volatile boolean dismissed = false;

    @Override
    public String getInitialRoute() {
        // Without an overlay_route extra the quick-add route is used, so the initial route becomes
        // "/overlay/quick-add".
        String routePath = getIntent().getStringExtra("overlay_route");
        if (routePath == null) {
            routePath = "/quick-add";
        }
        Log.i("SyvavoOverlay", "overlay launched with route " + routePath);
        return "/overlay" + routePath;
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No activity transition animation when the overlay opens.
        overridePendingTransition(0, 0);

        // Below Android 11 there is no insets animation callback, so only quick-add sets the raw
        // window flag instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The window does not resize for the keyboard; the insets
            // animation callback follows the IME instead.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            getWindow().getDecorView().setWindowInsetsAnimationCallback(
                        new ImeInsetCallback(this));
        } else {
            // A missing route becomes empty here, so the flag is not set for it.
            String routePath = getIntent().getStringExtra("overlay_route");
            if (routePath == null) {
                routePath = "";
            }

            //noinspection ObsoleteSdkInt
            if (routePath.startsWith("/quick-add") && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
            }
        }

        // Delayed check that runs 4 s after the overlay is created.
        handler.postDelayed(this::finishIfNeverShown, 4000L);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Let the Dart side react to focus changes.
        MethodChannel channel = engineChannel;
        // Focus can change before the engine is configured, while the channel is still null.
        if (channel != null) {
            channel.invokeMethod("onWindowFocusChanged", hasFocus, null);
        }
    }

    @Override
    public void configureEngine(FlutterEngine flutterEngine) {
        // Register the plugins on this engine unless that was already done.
        if (!PluginRegistry.registered) {
            // Guards against registering the plugins twice when another engine already did it.
            GeneratedPluginRegistrant.registerWith(flutterEngine);
            PluginRegistry.registered = true;
        }
        // Both channels live on this activity's engine; the overlay channel name must match the
        // Dart side.
        this.engineChannel = WidgetPrefsKt.registerMethodChannels(this, flutterEngine);
        this.overlayChannel = new MethodChannel(
                flutterEngine.getDartExecutor(),
                "app.syvavo/overlay"
        );
        overlayChannel.setMethodCallHandler(this::onOverlayMethodCall);
    }

    /**
     * The overlay channel: "dismiss" closes the overlay; anything else is not implemented.
     */
    private void onOverlayMethodCall(MethodCall call, MethodChannel.Result result) {
        if ("dismiss".equals(call.method)) {
            dismissed = true;
            result.success(null);
            finish();
        } else {
            result.notImplemented();
        }
    }

    /**
     * An overlay that was not dismissed yet has no window focus 4 s after its creation never came
     * up, so it is closed rather than left blocking the screen.
     */
    private void finishIfNeverShown() {
        if (!dismissed && !hasWindowFocus()) {
            Log.w("SyvavoOverlay", "overlay has no window focus after 4 s — closing it");
            finish();
        }
    }

    @Override
    public final int getMode() {
        return 2;
    }

    @Override
    public void finish() {
        super.finish();
        // No transition animation when the overlay closes either.
        overridePendingTransition(0, 0);
    }

    /**
     * Callbacks are removed first so the delayed check cannot run on a destroyed activity.
     */
    @Override
    public void onDestroy() {
        // Cancel the pending delayed check.
        handler.removeCallbacksAndMessages(null);
        // Mark that the overlay may have changed data shown by the widgets.
        Context appContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(
                appContext,
                "getApplicationContext(...)"
        );
        SharedPreferences prefs = appContext.getSharedPreferences(
                "syvavo_widget_state",
                Context.MODE_PRIVATE
        );
        // apply() writes asynchronously; the flag is only ever set here, never cleared.
        prefs.edit().putBoolean("overlay_mutated", true).apply();
        super.onDestroy();
    }
}
