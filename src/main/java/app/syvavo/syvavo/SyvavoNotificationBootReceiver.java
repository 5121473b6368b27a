/*
 * Restores persisted alarms after boot or app replacement. Entries under alarm_ keys in
 * syvavo_notification_alarms are parsed: unparsable or already due ones are collected and removed
 * in one batch edit, and future ones are scheduled again. The daily digest is then re-armed if it
 * is enabled.
 */
package app.syvavo.syvavo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.widget.ScheduledNotification;
import app.widget.WidgetPrefsKt;

public final class SyvavoNotificationBootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");

        String action = intent.getAction();
        if (action != null) {
            // Only the listed boot and package-replaced actions continue; any other action returns
            // before preferences are touched.
            switch (action) {
                case "android.intent.action.BOOT_COMPLETED":
                case "android.intent.action.QUICKBOOT_POWERON":
                case "android.intent.action.MY_PACKAGE_REPLACED":
                case "com.htc.intent.action.QUICKBOOT_POWERON":
                    break;
                default:
                    return;
            }
            SharedPreferences prefs = context.getSharedPreferences("syvavo_notification_alarms", Context.MODE_PRIVATE);
            long now = System.currentTimeMillis();

            List<String> expiredKeys = new ArrayList<>();

            Map<String, ?> allEntries = prefs.getAll();
            Intrinsics.checkNotNullExpressionValue(allEntries, "getAll(...)");

            // Removals are collected during the loop and applied once afterwards through a single
            // editor.
            for (Pair entry : MapsKt.toList(allEntries)) {
                String key = (String) entry.getFirst();
                Intrinsics.checkNotNull(key);

                if (!key.startsWith("alarm_")) {
                    continue;
                }

                Object rawValue = entry.getSecond();
                // Non-string values are skipped and kept, whereas unparsable strings are deleted.
                if (!(rawValue instanceof String)) {
                    continue;
                }

                ScheduledNotification notification = WidgetPrefsKt.parsePersistedNotification((String) rawValue);
                if (notification == null) {
                    expiredKeys.add(key);
                    continue;
                }

                // Example: a stored time equal to now counts as expired because of the <= test, so
                // it is deleted rather than scheduled.
                if (notification.epochMillis <= now) {
                    expiredKeys.add(key);
                    continue;
                }

                // A failure to schedule one entry is logged and the loop moves on; that entry
                // stays stored.
                try {
                    WidgetPrefsKt.scheduleNotification(context, notification, false);
                } catch (RuntimeException exception) {
                    Log.w("SyvavoNotifications", "Failed to reschedule notification id=" + notification.id, exception);
                }
            }

            if (!expiredKeys.isEmpty()) {
                SharedPreferences.Editor editor = prefs.edit();
                for (String key : expiredKeys) {
                    editor.remove(key);
                }
                editor.apply();
            }

            // Re-arm the daily digest alarm if it is enabled.
            SharedPreferences dailyDigestPrefs = context.getSharedPreferences("syvavo_daily_digest", Context.MODE_PRIVATE);
            boolean enabled = dailyDigestPrefs.getBoolean("enabled", false);
            if (enabled) {
                // Defaults of 8:00 apply if the hour or minute was never saved.
                int hour = dailyDigestPrefs.getInt("hour", 8);
                int minute = dailyDigestPrefs.getInt("minute", 0);
                WidgetPrefsKt.scheduleDailyDigest(context, true, hour, minute);
            }
        }
    }
}
