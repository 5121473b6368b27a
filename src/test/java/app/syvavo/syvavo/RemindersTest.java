/*
 * Robolectric tests for task reminders and the daily digest, driven through the
 * "app.syvavo/notifications" channel and the broadcast receivers. `call` builds one `MainActivity`
 * per test on first use, sends a `MethodCall` to it, and drains the main looper so that answers
 * and follow-up work land before the asserts. Reminders leave an alarm in the shadow alarm manager
 * and a JSON record under "alarm_<id>" in `records`. Tests fire an alarm by sending its
 * `PendingIntent`, or bypass the alarm with `post`. `alarmsFor` splits reminder alarms from digest
 * alarms by the receiver class in the saved intent. A test calls `grant` before expecting a
 * notification.
 */
package app.syvavo.syvavo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import app.widget.PendingActions;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    /**
     * One hour in milliseconds (3,600,000), the snooze length asserted below.
     */
    private static final long HOUR = 3600000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    /**
     * One JSON record per armed reminder, keyed "alarm_<id>".
     */
    private final SharedPreferences records = app.getSharedPreferences("syvavo_notification_alarms", 0);
    private MainActivity activity;

    /** The Dart side's view of one answer. */
    static final class Answer implements MethodChannel.Result {
        /**
         * The "none" sentinel tells a missing answer apart from `success(null)`, which is how the
         * settings-screen methods reply.
         */
        Object value = "none";
        String error;
        public void success(Object r) { value = r; }
        /**
         * Only the error code is kept; the tests compare codes such as "invalid_args".
         */
        public void error(String code, String m, Object d) { error = code; }
        public void notImplemented() { error = "notImplemented"; }
    }

    private Answer call(String method, Object args) {
        // Built on first use and then reused, so `settingsAnswersAndScreens` can read the
        // activities this same instance started.
        if (activity == null) activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Answer a = new Answer();
        activity.getFlutterEngine().getDartExecutor().send("app.syvavo/notifications", new MethodCall(method, args), a);
        idle();
        return a;
    }

    /**
     * A full `scheduleNotification` argument map. Tests remove or change single keys to check
     * validation.
     */
    private static Map<String, Object> reminder(int id, long at, String payload) {
        Map<String, Object> m = new HashMap<>();
        m.put("id", id); m.put("title", "Купить хлеб"); m.put("body", "До вечера");
        m.put("epochMillis", at); m.put("payload", payload); m.put("alarmClock", true);
        return m;
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Idling after `send` lets the target receiver run before the caller asserts.
     */
    private static void send(PendingIntent pi) throws Exception {
        pi.send();
        idle();
    }

    private static Intent saved(PendingIntent pi) { return shadowOf(pi).getSavedIntent(); }

    /**
     * Keeps only the scheduled alarms whose operation intent targets `receiver`, in the manager's
     * order.
     */
    private List<ScheduledAlarm> alarmsFor(Class<?> receiver) {
        List<ScheduledAlarm> out = new ArrayList<>();
        for (ScheduledAlarm a : alarms.getScheduledAlarms())
            if (receiver.getName().equals(saved(a.operation).getComponent().getClassName())) out.add(a);
        return out;
    }

    private void grant() { shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS); }

    /**
     * Delivers a reminder straight to its receiver, as if its alarm had fired, without scheduling
     * anything.
     */
    private void post(int id, String payload) {
        app.sendBroadcast(new Intent(app, SyvavoNotificationReceiver.class).putExtra("id", id)
                .putExtra("title", "Купить хлеб").putExtra("body", "До вечера").putExtra("payload", payload));
        idle();
    }

    /**
     * Extras hold `CharSequence`s, so they are turned into `String`s for `assertEquals`.
     */
    private static String text(Notification n, String key) { return n.extras.getCharSequence(key).toString(); }

    @Test
    public void reminderScheduledThroughChannelFiresOnTaskChannelWithButtons() throws Exception {
        grant();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Ten minutes ahead. The alarm must trigger at exactly this millisecond, and the record
        // must store the same value.
        long at = System.currentTimeMillis() + 10 * 60000L;
        assertEquals(true, call("scheduleNotification", reminder(42, at, "task:t1")).value);
        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(at, alarm.triggerAtTime);
        // The "task:t1" payload becomes the task deep link on the alarm-clock show intent.
        assertEquals("syvavo://task/t1", saved(alarm.showIntent).getDataString());
        assertEquals(at, new JSONObject(records.getString("alarm_42", null)).getLong("epochMillis"));

        Map<String, Object> noTime = reminder(43, at, null);
        noTime.remove("epochMillis");
        // Without "epochMillis" the call is rejected with "invalid_args".
        assertEquals("invalid_args", call("scheduleNotification", noTime).error);

        send(alarm.operation);
        Notification n = shadowOf(nm).getNotification(42);
        assertEquals("localist_tasks", n.getChannelId());
        assertEquals("Купить хлеб", text(n, Notification.EXTRA_TITLE));
        assertEquals("До вечера", text(n, Notification.EXTRA_TEXT));
        assertEquals("До вечера", text(n, Notification.EXTRA_BIG_TEXT));
        assertEquals("syvavo://task/t1", saved(n.contentIntent).getDataString());
        // The first action is "Готово" and the second "+1 ч", joined by a space so one assertion
        // covers both titles and their order.
        assertEquals("Готово +1 ч", n.actions[0].title + " " + n.actions[1].title);
        // Firing the reminder removes its stored record.
        assertFalse(records.contains("alarm_42"));
    }

    @Test
    public void completeQueuesOnceAndSnoozeRearmsAnHourLater() throws Exception {
        grant();
        post(7, "task:t1");
        PendingIntent done = shadowOf(nm).getNotification(7).actions[0].actionIntent;
        send(done);
        // The "done" action is sent twice, yet the queue holds a single entry with token
        // "notif-complete:7". Repeated taps therefore queue once.
        send(done);
        assertEquals("[{\"action\":\"complete\",\"taskId\":\"t1\",\"token\":\"notif-complete:7\"}]",
                PendingActions.loadPending(app).toString());
        assertNull(shadowOf(nm).getNotification(7));

        post(7, "task:t1");
        // The receiver reads the clock itself, so the snoozed time is bracketed: it must fall
        // between before+1 h and after+1 h.
        long before = System.currentTimeMillis();
        send(shadowOf(nm).getNotification(7).actions[1].actionIntent);
        long after = System.currentTimeMillis();
        assertNull(shadowOf(nm).getNotification(7));
        ScheduledAlarm alarm = alarmsFor(SyvavoNotificationReceiver.class).get(0);
        assertTrue(alarm.triggerAtTime >= before + HOUR && alarm.triggerAtTime <= after + HOUR);
        JSONObject record = new JSONObject(records.getString("alarm_7", null));
        // The snooze rewrites the record with the new time and keeps the payload.
        assertEquals(alarm.triggerAtTime, record.getLong("epochMillis"));
        assertEquals("task:t1", record.getString("payload"));
    }

    @Test
    public void withoutPermissionNothingIsPostedAndTheRecordStays_idZeroIsDropped() throws Exception {
        call("scheduleNotification", reminder(5, System.currentTimeMillis() + HOUR, "task:t1"));
        // Without the notification permission the fired alarm posts nothing, and its record is
        // kept.
        send(alarms.getNextScheduledAlarm().operation);
        assertEquals(0, shadowOf(nm).size());
        assertTrue(records.contains("alarm_5"));

        grant();
        // Even with permission, a reminder with id 0 is not posted.
        post(0, "task:t1");
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void bootRearmsFutureAlarmsDropsPastAndUnreadableOnesAndTheDigest() throws Exception {
        long now = System.currentTimeMillis();
        // Seeds four records: alarm_1 one hour ahead, alarm_2 one minute in the past, alarm_3 not
        // JSON, and alarm_4 without a time.
        records.edit()
                .putString("alarm_1", "{\"id\":1,\"title\":\"T\",\"body\":\"B\",\"epochMillis\":" + (now + HOUR) + ",\"payload\":null}")
                .putString("alarm_2", "{\"id\":2,\"title\":\"T\",\"body\":\"B\",\"epochMillis\":" + (now - 60000) + "}")
                .putString("alarm_3", "not json")
                .putString("alarm_4", "{\"id\":4}")
                .commit();
        app.getSharedPreferences("syvavo_daily_digest", 0).edit().putBoolean("enabled", true).commit();

        // The time-change broadcast, addressed to the boot receiver, leaves all four records in
        // place and arms no alarms.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED).setClass(app, SyvavoNotificationBootReceiver.class));
        idle();
        assertEquals(4, records.getAll().size());
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // After boot, only the future record survives and is rearmed at its stored time. The
        // enabled digest flag arms one digest alarm.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(Collections.singleton("alarm_1"), records.getAll().keySet());
        List<ScheduledAlarm> rearmed = alarmsFor(SyvavoNotificationReceiver.class);
        assertEquals(1, rearmed.size());
        assertEquals(now + HOUR, rearmed.get(0).triggerAtTime);
        assertEquals(1, alarmsFor(SyvavoDigestReceiver.class).size());
    }

    @Test
    public void cancelOneAndCancelAll() {
        grant();
        long at = System.currentTimeMillis() + HOUR;
        // Two reminders at the same time plus one posted notification give three things for the
        // cancel calls to remove.
        call("scheduleNotification", reminder(5, at, null));
        call("scheduleNotification", reminder(6, at, null));
        post(9, null);
        assertEquals(1, shadowOf(nm).size());

        call("cancelNotification", 5);
        // The id must be an integer: the string "6" is rejected and reminder 6 stays armed.
        assertEquals("invalid_args", call("cancelNotification", "6").error);
        assertEquals(Collections.singleton("alarm_6"), records.getAll().keySet());
        List<ScheduledAlarm> left = alarmsFor(SyvavoNotificationReceiver.class);
        assertEquals(6, saved(left.get(0).operation).getIntExtra("id", 0));
        assertEquals(1, left.size());

        // Cancelling all clears the reminder alarms, every record and the shown notification.
        call("cancelAllNotifications", null);
        assertTrue(alarmsFor(SyvavoNotificationReceiver.class).isEmpty());
        assertTrue(records.getAll().isEmpty());
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void digestPostsCountsAndBulletsThenArmsTheNextDay() throws Exception {
        grant();
        Map<String, Object> snapshot = new HashMap<>();
        snapshot.put("today", 3); snapshot.put("overdue", 1);
        // The expected text keeps "A B", "C" and "D": the newline becomes a space, the blank title
        // is absent, and "E" does not appear.
        snapshot.put("titles", Arrays.asList("A\nB", " ", "C", "D", "E"));
        call("setDigestSnapshot", snapshot);

        // A digest minute two hours ahead is armed for today at exactly that time.
        Calendar ahead = digestAt(2);
        assertEquals(ahead.getTimeInMillis(), alarmsFor(SyvavoDigestReceiver.class).get(0).triggerAtTime);
        // A minute two hours back has already passed today, so it is armed for the same minute
        // tomorrow.
        Calendar passed = digestAt(-2);
        passed.add(Calendar.DAY_OF_YEAR, 1);
        // `getNextScheduledAlarm` removes the alarm it returns. The empty list afterwards shows
        // the second schedule replaced the first instead of adding to it.
        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(passed.getTimeInMillis(), alarm.triggerAtTime);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        send(alarm.operation);
        Notification n = shadowOf(nm).getNotification(SyvavoDigestReceiver.notificationId);
        assertEquals("Сегодня: 3, просрочено: 1", text(n, Notification.EXTRA_TEXT));
        assertEquals("Сегодня: 3, просрочено: 1\n• A B\n• C\n• D", text(n, Notification.EXTRA_BIG_TEXT));
        assertEquals("syvavo://today", saved(n.contentIntent).getDataString());
        // After posting, the digest arms itself again for the same minute.
        assertEquals(passed.getTimeInMillis(), alarmsFor(SyvavoDigestReceiver.class).get(0).triggerAtTime);

        // Arguments that are not a map disable the digest, store the defaults 8:00 and cancel its
        // alarm. The read defaults (true, -1) would fail if nothing were stored.
        call("scheduleDailyDigest", "bad");
        SharedPreferences prefs = app.getSharedPreferences("syvavo_daily_digest", 0);
        assertEquals("false 8 0", prefs.getBoolean("enabled", true) + " " + prefs.getInt("hour", -1) + " " + prefs.getInt("minute", -1));
        assertTrue(alarmsFor(SyvavoDigestReceiver.class).isEmpty());
    }

    /** Asks for the digest at the clock minute [hours] from now; that minute today. */
    private Calendar digestAt(int hours) {
        // Seconds and milliseconds are zeroed to match the minute-granular schedule, so the
        // expected trigger time can be compared exactly.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.HOUR_OF_DAY, hours);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        Map<String, Object> m = new HashMap<>();
        m.put("enabled", true);
        m.put("hour", at.get(Calendar.HOUR_OF_DAY));
        m.put("minute", at.get(Calendar.MINUTE));
        call("scheduleDailyDigest", m);
        return at;
    }

    @Test
    public void settingsAnswersAndScreens() {
        // The shadow alarm manager denies exact alarms until told otherwise.
        assertEquals(false, call("canScheduleExactAlarms", null).value);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertEquals(true, call("canScheduleExactAlarms", null).value);

        shadowOf(nm).setNotificationsEnabled(false);
        assertEquals(false, call("areTaskNotificationsEnabled", null).value);
        shadowOf(nm).setNotificationsEnabled(true);
        assertEquals(true, call("areTaskNotificationsEnabled", null).value);
        // Even with notifications enabled, muting the task channel makes the answer false.
        nm.getNotificationChannel("localist_tasks").setImportance(NotificationManager.IMPORTANCE_NONE);
        assertEquals(false, call("areTaskNotificationsEnabled", null).value);

        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        assertEquals(false, call("isIgnoringBatteryOptimizations", null).value);
        shadowOf(pm).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertEquals(true, call("isIgnoringBatteryOptimizations", null).value);

        // Each row holds the method, the expected settings action, the expected data URI and the
        // expected package extra. Null means absent.
        String[][] screens = {
            {"openExactAlarmSettings", Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, "package:app.syvavo.syvavo", null},
            {"openNotificationSettings", Settings.ACTION_APP_NOTIFICATION_SETTINGS, null, "app.syvavo.syvavo"},
            {"requestIgnoreBatteryOptimizations", Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, "package:app.syvavo.syvavo", null},
        };
        for (String[] s : screens) {
            // Each screen method answers `success(null)` and starts one settings activity from the
            // test's `MainActivity`.
            assertNull(call(s[0], null).value);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(s[1], started.getAction());
            assertEquals(s[2], started.getDataString());
            assertEquals(s[3], started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        }
        // Methods the channel does not know answer not-implemented.
        assertEquals("notImplemented", call("vibrate", null).error);
    }
}
