/*
 * A missing or blank path only logs a warning. A path whose file has vanished also resets the
 * cached update state. Otherwise the file is shared through the app's FileProvider under the
 * authority "package name + .updates" and opened with a VIEW intent for the APK MIME type.
 */
package app.syvavo.syvavo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;

import kotlin.text.StringsKt;

import app.widget.WidgetPrefsKt;

/**
 * Launches the system package installer for a downloaded APK whose path
 * arrives in the "syvavo_install_path" extra. The file is checked to still
 * exist before the installer is started.
 */
public final class SyvavoInstallActionReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");

        String path = intent.getStringExtra("syvavo_install_path");
        if (path == null || StringsKt.isBlank(path)) {
            Log.w("SyvavoUpdate", "Install action received without a path");

            return;
        }

        File file = new File(path);
        if (!file.exists()) {
            Log.w("SyvavoUpdate", "Install action: file missing at " + path + " — clearing cache");
            Context applicationContext = context.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
            // The file is gone; reset the cached update state.
            WidgetPrefsKt.clearUpdateCache(applicationContext);

            return;
        }

        try {
            Context applicationContext = context.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
            // getUriForFile throws if the file lies outside the provider's configured paths; the
            // catch below logs this instead of letting the receiver crash.
            Uri uri = FileProvider.getUriForFile(applicationContext, applicationContext.getPackageName() + ".updates", file);
            Intent installIntent = new Intent("android.intent.action.VIEW");
            installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
            // NEW_TASK is required because a receiver's context has no activity task to start
            // into.
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Read permission on the content URI lets the installer open a file it could not reach
            // by path.
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(installIntent);

            Log.i("SyvavoUpdate", "Launched installer for " + path);
        } catch (RuntimeException exception) {
            Log.w("SyvavoUpdate", "Failed to launch installer for " + path, exception);
        }
    }
}
