package app.syvavo.syvavo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import checks.NullChecks;

import collections.Maps;

import core.KeyValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.widget.ScheduledNotification;
import app.widget.WidgetHelper;

public final class SyvavoNotificationBootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        NullChecks.checkParameter(context, "context");
        NullChecks.checkParameter(intent, "intent");

        String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case "android.intent.action.BOOT_COMPLETED":
                case "android.intent.action.QUICKBOOT_POWERON":
                case "android.intent.action.MY_PACKAGE_REPLACED":
                case "com.htc.intent.action.QUICKBOOT_POWERON":
                    break;
                default:
                    return;
            }
            SharedPreferences prefs = context.getSharedPreferences("syvavo_notification_alarms", 0);
            long now = System.currentTimeMillis();

            java.util.List<String> expiredKeys = new ArrayList<>();

            Map<String, ?> allEntries = prefs.getAll();
            NullChecks.checkReturnValue(allEntries, "getAll(...)");

            for (KeyValue entry : (List<KeyValue>) Maps.toPairList(allEntries)) {
                String key = (String) entry.key;
                NullChecks.checkNotNull(key);

                if (!key.startsWith("alarm_")) {
                    continue;
                }

                Object rawValue = entry.value;
                if (!(rawValue instanceof String)) {
                    continue;
                }

                ScheduledNotification notification = WidgetHelper.parsePersistedNotification((String) rawValue);
                if (notification == null) {
                    expiredKeys.add(key);
                    continue;
                }

                if (notification.epochMillis <= now) {
                    expiredKeys.add(key);
                    continue;
                }

                try {
                    WidgetHelper.scheduleNotification(context, notification, false);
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
            SharedPreferences dailyDigestPrefs = context.getSharedPreferences("syvavo_daily_digest", 0);
            boolean enabled = dailyDigestPrefs.getBoolean("enabled", false);
            if (enabled) {
                int hour = dailyDigestPrefs.getInt("hour", 8);
                int minute = dailyDigestPrefs.getInt("minute", 0);
                WidgetHelper.scheduleDailyDigest(context, true, hour, minute);
            }
        }
    }
}
