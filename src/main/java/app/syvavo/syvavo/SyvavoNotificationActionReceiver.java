package app.syvavo.syvavo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import checks.NullChecks;

import embedding.Checks;

import notify.Notifier;

import text.StringChecks;

import app.widget.PendingActions;
import app.widget.ScheduledNotification;
import app.widget.WidgetHelper;

/**
 * Handles the complete and snooze buttons of task notifications.
 *
 * Complete queues the action for the task and cancels the notification;
 * snooze cancels it and schedules it again one hour later.
 */
public final class SyvavoNotificationActionReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        NullChecks.checkParameter(context, "context");
        NullChecks.checkParameter(intent, "intent");

        int id = intent.getIntExtra("id", 0);

        if (id == 0) {
            return;
        }

        String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case "app.syvavo.syvavo.NOTIFICATION_ACTION_COMPLETE":
                    String taskId = intent.getStringExtra("taskId");
                    if (taskId != null && !StringChecks.isBlank(taskId)) {
                        PendingActions.instance.enqueue(context, "complete", taskId, Checks.concat("notif-complete:", id));
                        new Notifier(context).cancel(null, id);
                        Log.i("SyvavoNotifActions", "Queued complete for id=" + id);
                    }
                    break;
                case "app.syvavo.syvavo.NOTIFICATION_ACTION_SNOOZE":
                    String title = intent.getStringExtra("title");
                    if (title == null) {
                        title = "Syvavo";
                    }
                    String body = intent.getStringExtra("body");
                    if (body == null) {
                        body = "Напоминание о задаче";
                    }
                    String payload = intent.getStringExtra("payload");
                    long snoozeFor = 3600000L;
                    long epochMillis = System.currentTimeMillis() + snoozeFor;
                    new Notifier(context).cancel(null, id);
                    ScheduledNotification notification = new ScheduledNotification(id, title, body, epochMillis, payload, true);
                    WidgetHelper.scheduleNotification(context, notification, true);

                    Log.i("SyvavoNotifActions", "Snoozed id=" + id + " by 1h");
                    break;
            }
        }
    }
}
