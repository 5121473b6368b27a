/*
 * Both actions are keyed by the id extra. An id of 0 counts as absent and is ignored, and a null
 * or unknown action does nothing.
 */
package app.syvavo.syvavo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

import androidx.core.app.NotificationManagerCompat;

import kotlin.text.StringsKt;

import app.widget.PendingActions;
import app.widget.ScheduledNotification;
import app.widget.WidgetPrefsKt;

/**
 * Handles the complete and snooze buttons of task notifications.
 *
 * Complete queues the action for the task and cancels the notification;
 * snooze cancels it and schedules it again one hour later.
 */
public final class SyvavoNotificationActionReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");

        int id = intent.getIntExtra("id", 0);

        if (id == 0) {
            return;
        }

        String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case "app.syvavo.syvavo.NOTIFICATION_ACTION_COMPLETE":
                    String taskId = intent.getStringExtra("taskId");
                    // A missing or blank taskId queues nothing and leaves the notification
                    // showing.
                    if (taskId != null && !StringsKt.isBlank(taskId)) {
                        // The last argument is built from the notification id; for example, id 7
                        // gives "notif-complete:7".
                        PendingActions.INSTANCE.enqueue(context, "complete", taskId, "notif-complete:" + id);
                        // A null tag matches a notification posted under this id without a tag.
                        NotificationManagerCompat.from(context).cancel(null, id);
                        Log.i("SyvavoNotifActions", "Queued complete for id=" + id);
                    }
                    break;
                case "app.syvavo.syvavo.NOTIFICATION_ACTION_SNOOZE":
                    // Default title and body texts ensure the rescheduled notification has text;
                    // the payload stays null if absent.
                    String title = intent.getStringExtra("title");
                    if (title == null) {
                        title = "Syvavo";
                    }
                    String body = intent.getStringExtra("body");
                    if (body == null) {
                        body = "Напоминание о задаче";
                    }
                    String payload = intent.getStringExtra("payload");
                    // 3 600 000 ms is one hour, counted from the moment of tapping, not from the
                    // original fire time.
                    long snoozeFor = 3600000L;
                    long epochMillis = System.currentTimeMillis() + snoozeFor;
                    NotificationManagerCompat.from(context).cancel(null, id);
                    // The same id is reused, so later complete or snooze actions still refer to
                    // this notification.
                    ScheduledNotification notification = new ScheduledNotification(id, title, body, epochMillis, payload, true);
                    WidgetPrefsKt.scheduleNotification(context, notification, true);

                    Log.i("SyvavoNotifActions", "Snoozed id=" + id + " by 1h");
                    break;
            }
        }
    }
}
