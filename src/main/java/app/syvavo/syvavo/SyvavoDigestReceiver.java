package app.syvavo.syvavo;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.widget.ItemMapper;
import app.widget.WidgetPrefsKt;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

/**
 * Posts the daily digest from the counts and titles that the app stored in "syvavo_daily_digest"
 * (setDigestSnapshot), then arms the digest for the next day.
 */
public final class SyvavoDigestReceiver extends BroadcastReceiver {
    public static final int notificationId = 997000;

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences("syvavo_daily_digest", Context.MODE_PRIVATE);
        int today = prefs.getInt("today_count", 0);
        int overdue = prefs.getInt("overdue_count", 0);
        String preview = prefs.getString("preview_titles", "");
        String summary = "Сегодня: " + today + ", просрочено: " + overdue;
        String bigText = summary;
        if (preview != null && !StringsKt.isBlank(preview)) {
            // One title a line, each shown as a bullet.
            bigText = summary + "\n" + CollectionsKt.joinToString(StringsKt.lines(preview), "\n", "", "", -1, "", new ItemMapper(0));
        }

        WidgetPrefsKt.ensureNotificationChannel(context);
        PendingIntent openToday = PendingIntent.getActivity(context, notificationId,
                WidgetPrefsKt.buildAppRouteIntent(context, "today"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, WidgetPrefsKt.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle("Задачи на сегодня")
                .setContentText(summary)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText))
                .setContentIntent(openToday)
                .setAutoCancel(true);
        NotificationManagerCompat.from(context).notify(null, notificationId, builder.build());
        Log.i("SyvavoNotifications", "Delivered daily digest: " + summary);

        WidgetPrefsKt.scheduleDailyDigest(context, true, prefs.getInt("hour", 8), prefs.getInt("minute", 0));
    }
}
