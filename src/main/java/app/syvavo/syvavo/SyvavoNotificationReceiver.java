/*
 * Posts a scheduled reminder as a notification and then removes its stored alarm by calling
 * removeNotificationAlarm. onReceive reads the id from the intent and, on Android 13 and later,
 * checks that notification permission is granted. It then ensures the channel exists, fills in
 * defaults for a missing title or body, and builds a high-priority reminder that opens through a
 * pending intent. Payloads of the form "task:<id>" also get complete and snooze buttons. The
 * notification is posted under the same id that later goes to removeNotificationAlarm.
 */
package app.syvavo.syvavo;

import android.Manifest;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import app.widget.WidgetPrefsKt;

import kotlin.text.StringsKt;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

/**
 * Shows a locally scheduled reminder as a notification. The intent carries
 * the notification id plus title, body and payload in its extras.
 */
public final class SyvavoNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra("id", 0);
        // getIntExtra returns 0 when the extra is absent, so 0 counts as "no id" and the intent is
        // dropped without posting or touching any alarm.
        if (id == 0) return;

        // The POST_NOTIFICATIONS runtime grant exists only from API 33 (TIRAMISU); older versions
        // post without this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    context, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.w("SyvavoNotifications",
                        "Notification id=" + id + " blocked: POST_NOTIFICATIONS is not granted");
                return;
            }
        }

        // Called before notify, because the builder below targets the channel id "localist_tasks".
        WidgetPrefsKt.ensureNotificationChannel(context);

        String notifTitle = intent.getStringExtra("title");
        if (notifTitle == null) notifTitle = "Syvavo";
        String notifBody = intent.getStringExtra("body");
        if (notifBody == null) notifBody = "Напоминание о задаче";
        // Unlike title and body, payload has no default and may stay null; both the open intent
        // and the task-id parsing below accept null.
        String payload = intent.getStringExtra("payload");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "localist_tasks");
        builder.setSmallIcon(R.drawable.ic_launcher_foreground);
        builder.setContentTitle(notifTitle);
        builder.setContentText(notifBody);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(notifBody);
        builder.setStyle(bigTextStyle);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setCategory("reminder");
        builder.setContentIntent(WidgetPrefsKt.buildOpenPendingIntent(context, id, payload));
        // Auto-cancel removes the notification when the user taps its content.
        builder.setAutoCancel(true);

        // Action buttons (Готово / +1 ч), only when the payload names a task.
        String taskId = payload != null && payload.startsWith("task:")
                ? payload.substring("task:".length())
                : null;
        // Example: "task:42" gives taskId "42" and two buttons; "task:" or "task:  " gives a blank
        // id and no buttons; "note:7" or null gives null. Both buttons carry the same id, title,
        // body and payload and differ only in the action string.
        if (taskId != null && !StringsKt.isBlank(taskId)) {
            builder.addAction(0, "Готово",
                    WidgetPrefsKt.buildNotificationActionPendingIntent(context, id,
                            "app.syvavo.syvavo.NOTIFICATION_ACTION_COMPLETE",
                            taskId, notifTitle, notifBody, payload));
            builder.addAction(0, "+1 ч",
                    WidgetPrefsKt.buildNotificationActionPendingIntent(context, id,
                            "app.syvavo.syvavo.NOTIFICATION_ACTION_SNOOZE",
                            taskId, notifTitle, notifBody, payload));
        }

        Notification notification = builder.build();
        // Uses a null tag with the reminder id, so posting the same id again replaces the earlier
        // notification.
        NotificationManagerCompat.from(context).notify(null, id, notification);

        // Reached only after posting; the early returns (id 0, missing permission) leave the alarm
        // entry in place.
        WidgetPrefsKt.removeNotificationAlarm(context, id);
        Log.i("SyvavoNotifications", "Delivered notification id=" + id);
    }
}
