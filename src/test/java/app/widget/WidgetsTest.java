/*
 * Exercises the today, project and habit widgets under Robolectric. Snapshots are written as JSON
 * into the syvavo_widget_state preferences, and a widget is created through the shadow
 * AppWidgetManager. Its RemoteViewsFactory is then loaded with onDataSetChanged and checked
 * through its items or rendered rows. Providers get direct onReceive calls, and the
 * app.syvavo/widgets channel is checked for storing snapshots, redrawing selected widgets and
 * handing over the pending action queue.
 */
package app.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.*;
import android.os.Bundle;
import android.view.View;
import android.widget.*;

import app.syvavo.syvavo.*;
import io.flutter.plugin.common.*;

import java.text.SimpleDateFormat;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    static final long DAY = 86_400_000L;
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences state = app.getSharedPreferences("syvavo_widget_state", 0);
    final ShadowAppWidgetManager awm = shadowOf(AppWidgetManager.getInstance(app));

    /**
     * Builds one task's JSON with an empty dueLabel and overdue false, so any label or overdue
     * mark in the rows is worked out by the widget; a null order leaves the key out.
     */
    static String t(String id, long dueAt, String time, Integer order) {
        return "{\"id\":\"" + id + "\",\"title\":\"T" + id + "\",\"dueAt\":" + dueAt + ",\"dueTime\":\"" + time
            + "\",\"dueLabel\":\"\",\"overdue\":false" + (order == null ? "" : ",\"order\":" + order) + "}";
    }

    /** Rows as "#header" or "id|label" plus !overdue, Pending, Fading. */
    static String rows(List<?> items) {
        StringBuilder b = new StringBuilder();
        for (Object o : items) {
            if (o instanceof SectionHeader) b.append(" #").append(((SectionHeader) o).title);
            else {
                TaskRow r = (TaskRow) o;
                b.append(' ').append(r.task.id).append('|').append(r.task.dueLabel).append(r.task.overdue ? "!" : "")
                    .append(r.pending ? "P" : "").append(r.fading ? "F" : "");
            }
        }
        return b.toString().trim();
    }

    static String ru(Date d) {
        // Formats with the Russian locale, matching how labels show days further off than
        // yesterday or tomorrow.
        return new SimpleDateFormat("d MMM", new Locale("ru")).format(d);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    String title(int widget, int id) {
        return text(awm.getViewFor(widget), id);
    }

    <S extends RemoteViewsService> RemoteViewsService.RemoteViewsFactory factory(Class<S> cls, int id) {
        Intent intent = new Intent(app, cls).putExtra("appWidgetId", id);
        // onDataSetChanged is what loads the snapshot, so it runs here before any test reads
        // items.
        RemoteViewsService.RemoteViewsFactory f = Robolectric.buildService(cls, intent).create().get().onGetViewFactory(intent);
        f.onDataSetChanged();
        return f;
    }

    View render(RemoteViewsService.RemoteViewsFactory f, int pos) {
        // Inflates the RemoteViews into a throwaway parent so the row's views can be looked up by
        // id.
        return f.getViewAt(pos).apply(app, new FrameLayout(app));
    }

    List<?> today(String raw) {
        // commit rather than apply writes synchronously, so the factory built next reads this
        // snapshot.
        state.edit().putString("today_snapshot", raw).commit();
        HabitsWidgetFactory f = new HabitsWidgetFactory(app, 1);
        f.onDataSetChanged();
        return f.items;
    }

    // As the system delivers it: Robolectric's sendBroadcast would also reach the other providers.
    void provider(String action, int id) {
        awm.getAppWidgetProviderFor(id).onReceive(app, new Intent(action).putExtra("appWidgetIds", new int[] {id}).putExtra("appWidgetId", id));
    }

    @Test
    public void todayWidgetShowsOverdueThenTodaySorted() {
        long now = System.currentTimeMillis();
        String day2 = ru(new Date(now - 2 * DAY));
        state.edit().putString("today_snapshot", "{\"tasks\":[" + t("y", now - DAY, "", 1) + ","
            + t("old", now - 2 * DAY, "", 0) + "," + t("u", 0, "", 1) + "," + t("late", now, "10:00", 0) + ","
            + t("early", now - 1000, "08:00", 9) + "," + t("tmrw", now + DAY, "", 0) + "," + t("u0", -5, "", 0)
            + "]}").commit();
        PendingActions.INSTANCE.enqueue(app, "complete", "late", "complete:late");
        PendingActions.INSTANCE.enqueue(app, "tomorrow", "u", "tomorrow:u");
        WidgetPrefsKt.addFadingOutId(app, "early");
        int id = awm.createWidget(SyvavoTodayWidgetReceiver.class, R.layout.widget);
        assertEquals("Сегодня", title(id, R.id.widget_title));
        assertEquals("Добавить", title(id, R.id.widget_action));

        HabitsWidgetFactory f = (HabitsWidgetFactory) factory(SyvavoTodayWidgetService.class, id);
        // tmrw is left out, and y and old fall under the first header with relative labels and the
        // ! mark. Today's timed tasks sort by time, not order: early 08:00 comes before late 10:00
        // despite order 9 against 0. u0 (dueAt -5, shown unlabelled like dueAt 0) comes before u
        // by order. Only late, queued to complete, carries P; u, queued for tomorrow, does not.
        assertEquals("#Просрочено y|Вчера! old|" + day2 + "! #Сегодня early|Сегодня 08:00F late|Сегодня 10:00P u0| u|",
            rows(f.items));
        // Index 5 is late, after header, y, old, header and early; its order 0 is kept and its
        // label filled in.
        assertEquals(new TaskRow(new Task("late", "Tlate", now, "10:00", "Сегодня 10:00", false, 0), true, false), f.items.get(5));
        View header = render(f, 0);
        assertEquals("Просрочено", text(header, R.id.section_title));
        // Only the first header shows the reschedule button; position 3 is the second header.
        assertEquals(View.VISIBLE, header.findViewById(R.id.section_reschedule).getVisibility());
        assertEquals(View.GONE, render(f, 3).findViewById(R.id.section_reschedule).getVisibility());
        assertEquals("Tlate", text(render(f, 5), R.id.task_title));
    }

    @Test
    public void projectWidgetPicksThenShowsProjectAndForgetsOnDelete() {
        long now = System.currentTimeMillis();
        // p2 has a color string that is not a color and no tasks key; the string is kept as is,
        // and the tasks become an empty list.
        state.edit().putString("projects_snapshot", "{\"projects\":[{\"id\":\"p1\",\"title\":\"Работа\",\"color\":\"#FF0000\",\"tasks\":["
            + t("a", now + DAY, "09:00", null) + "," + t("b", 0, "", null) + "]},{\"id\":\"p2\",\"title\":\"Дом\",\"color\":\"bad\"}]}").commit();
        int id = awm.createWidget(SyvavoProjectWidgetReceiver.class, R.layout.widget);
        assertEquals("Проекты", title(id, R.id.widget_title));
        // With no project chosen, the widget shows the picker title and hides the action button.
        assertEquals(View.GONE, awm.getViewFor(id).findViewById(R.id.widget_action).getVisibility());
        ProjectWidgetFactory f = (ProjectWidgetFactory) factory(SyvavoProjectWidgetService.class, id);
        Task b = new Task("b", "Tb", 0, "", "", false, null);
        Project p1 = new Project("p1", "Работа", "#FF0000", Arrays.asList(new Task("a", "Ta", now + DAY, "09:00", "", false, null), b));
        assertEquals(Arrays.asList(new PickRow(p1), new PickRow(new Project("p2", "Дом", "bad", Collections.emptyList()))), f.items);
        View row = render(f, 0);
        assertEquals("Работа", text(row, R.id.pick_title));
        // pick_count is the number of tasks in the project, and the dot of a project with a valid
        // color gets a color filter.
        assertEquals("2", text(row, R.id.pick_count));
        assertNotNull(((ImageView) row.findViewById(R.id.pick_dot)).getColorFilter());

        state.edit().putString("selected_project_" + id, "p1").commit();
        // The selection lives in selected_project_<widget id>; after the update broadcast, the
        // header shows the project and the action button appears with its own label.
        provider(AppWidgetManager.ACTION_APPWIDGET_UPDATE, id);
        assertEquals("Работа", title(id, R.id.widget_title));
        assertEquals("Все проекты", title(id, R.id.widget_action));
        assertEquals(View.VISIBLE, awm.getViewFor(id).findViewById(R.id.widget_action).getVisibility());
        // The same factory, reloaded, now lists the chosen project's tasks with labels worked out:
        // a is due tomorrow at 09:00, and b is undated and unlabelled.
        f.onDataSetChanged();
        assertEquals(Arrays.asList(new TaskRow(new Task("a", "Ta", now + DAY, "09:00", "Завтра 09:00", false, null), false, false),
            new TaskRow(b, false, false)), f.items);

        provider(AppWidgetManager.ACTION_APPWIDGET_DELETED, id);
        assertFalse(state.contains("selected_project_" + id));
    }

    @Test
    public void habitWidgetListsHabitsAndRedrawsOnOptionsChange() {
        state.edit().putString("habits_snapshot", "{\"habits\":[{\"id\":\"h1\",\"title\":\"Бег\",\"color\":\"#00FF00\",\"completedDays\":"
            + "[\"2026-12-01\",\"2026-12-02\",\"2026-12-02\"]},{\"id\":\"h2\",\"title\":\"Вода\",\"color\":\"\"}]}").commit();
        int id = awm.createWidget(SyvavoHabitWidgetReceiver.class, R.layout.widget);
        assertEquals("Привычки", title(id, R.id.widget_title));
        HabitsWidgetFactory f = (HabitsWidgetFactory) factory(SyvavoHabitWidgetService.class, id);
        // The repeated completed day collapses into a set, so h1 counts 2; a missing completedDays
        // gives an empty set, and an empty color is kept.
        assertEquals(Arrays.asList(new Habit("h1", "Бег", "#00FF00", new HashSet<>(Arrays.asList("2026-12-01", "2026-12-02"))),
            new Habit("h2", "Вода", "", Collections.emptySet())), f.items);
        View row = render(f, 0);
        assertEquals("Бег", text(row, R.id.pick_title));
        assertEquals("2", text(row, R.id.pick_count));

        state.edit().putString("selected_project_" + id, "h2").commit();
        // Changing the widget's options makes its provider redraw, and the header follows the
        // newly selected habit.
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, new Bundle());
        assertEquals("Вода", title(id, R.id.widget_title));
    }

    ChannelResult send(BinaryMessenger m, String method, Object arg) {
        ChannelResult r = new ChannelResult();
        m.send("app.syvavo/widgets", new MethodCall(method, arg), r);
        return r;
    }

    @Test
    public void widgetsChannelStoresSnapshotsRedrawsAndHandsOverQueue() {
        int project = awm.createWidget(SyvavoProjectWidgetReceiver.class, R.layout.widget);
        int habit = awm.createWidget(SyvavoHabitWidgetReceiver.class, R.layout.widget);
        // Both widgets have selections, so the projects and habits snapshot calls below must
        // redraw them for the titles to change.
        state.edit().putString("selected_project_" + project, "p").putString("selected_project_" + habit, "h").commit();
        BinaryMessenger m = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();

        String today = "{\"tasks\":[" + t("x", 0, "", null) + "]}";
        assertNull(send(m, "setTodaySnapshot", today).error);
        assertEquals(today, state.getString("today_snapshot", null));
        send(m, "setProjectsSnapshot", "{\"projects\":[{\"id\":\"p\",\"title\":\"Проект П\",\"color\":\"#000000\"}]}");
        assertEquals("Проект П", title(project, R.id.widget_title));
        send(m, "setHabitsSnapshot", "{\"habits\":[{\"id\":\"h\",\"title\":\"Чтение\",\"color\":\"#000000\"}]}");
        assertEquals("Чтение", title(habit, R.id.widget_title));
        // A non-string argument is invalid_args, and an unknown method gives notImplemented.
        assertEquals("invalid_args", send(m, "setTodaySnapshot", 5).error);
        assertTrue(send(m, "nope", null).missing);

        PendingActions.INSTANCE.enqueue(app, "complete", "x", "complete:x");
        PendingActions.INSTANCE.enqueue(app, "tomorrow", "y", "tomorrow:y");
        // takePendingActions returns the queue as maps in enqueue order and empties it, so a
        // second call gets an empty list.
        assertEquals("[{action=complete, taskId=x, token=complete:x}, {action=tomorrow, taskId=y, token=tomorrow:y}]",
            String.valueOf(send(m, "takePendingActions", null).value));
        assertTrue(PendingActions.loadPending(app).isEmpty());
        assertEquals(Collections.emptyList(), send(m, "takePendingActions", null).value);
    }

    /**
     * Expected order: n and b (null order) first, in snapshot order; then c and d at 2000, in
     * snapshot order; then a at 3000.
     */
    @Test
    public void todaySortTieBreaksNullOrderAndCap() {
        // Untimed tasks by order, null first; equal orders (distinct Integer objects) keep snapshot order.
        assertEquals("#Сегодня n| b| c| d| a|", rows(today("{\"tasks\":[" + t("a", 0, "", 3000) + "," + t("n", 0, "", null)
            + "," + t("c", 0, "", 2000) + "," + t("d", 0, "", 2000) + "," + t("b", 0, "", null) + "]}")));
        StringBuilder many = new StringBuilder("{\"tasks\":[");
        // Task ti gets order 104 - i, so t0 has 104 and t104 has 0.
        for (int i = 0; i < 105; i++) many.append(i == 0 ? "" : ",").append(t("t" + i, 0, "", 104 - i));
        List<?> items = today(many.append("]}").toString());
        // 101 items is one header plus 100 rows. t99 first and t0 last show that the first 100
        // tasks of the snapshot are kept and then sorted by order: t99 has the smallest kept
        // order, 5, and t100 to t104 are dropped.
        assertEquals(101, items.size());
        assertEquals("t99", ((TaskRow) items.get(1)).task.id);
        assertEquals("t0", ((TaskRow) items.get(100)).task.id);
    }

    @Test
    public void badSnapshotsGiveNoRowsAndMissingProjectFallsBackToPicker() {
        // Blank and malformed text, a top-level array, a non-array tasks value and array entries
        // that are not objects all give an empty list without throwing.
        for (String raw : new String[] {"", "   ", "{bad", "[]", "{\"tasks\":5}", "{\"tasks\":[1,\"x\"]}"}) {
            assertEquals(raw, Collections.emptyList(), today(raw));
        }
        state.edit().putString("habits_snapshot", "{oops").putString("projects_snapshot", "nope").commit();
        RemoteViewsService.RemoteViewsFactory habits = new HabitsWidgetFactory(app, 0), projects = new ProjectWidgetFactory(app, 7);
        habits.onDataSetChanged();
        projects.onDataSetChanged();
        // Unparsable habit and project snapshots both leave their factories empty.
        assertEquals(0, habits.getCount() + projects.getCount());

        state.edit().putString("projects_snapshot", "{\"projects\":[{\"id\":\"p1\",\"title\":\"A\",\"color\":\"#123456\"}]}").commit();
        int id = awm.createWidget(SyvavoProjectWidgetReceiver.class, R.layout.widget);
        state.edit().putString("selected_project_" + id, "gone").commit();
        // The selected id is no longer in the snapshot, so the header falls back to the picker
        // title and the factory lists projects to pick.
        provider(AppWidgetManager.ACTION_APPWIDGET_UPDATE, id);
        assertEquals("Проекты", title(id, R.id.widget_title));
        ProjectWidgetFactory f = new ProjectWidgetFactory(app, id);
        f.onDataSetChanged();
        assertEquals(Collections.singletonList(new PickRow(new Project("p1", "A", "#123456", Collections.emptyList()))), f.items);
    }

    @Test
    public void relabelsAgainstTodayAcrossMidnightAndDst() {
        TimeZone saved = TimeZone.getDefault();
        try {
            // The default zone is set here and restored in finally, because the day boundaries
            // under test come from it.
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(2026, Calendar.MARCH, 28);
            long midnight = c.getTimeInMillis();
            long now = midnight + 1;
            assertEquals(midnight, WidgetPrefsKt.startOfDay(midnight + DAY - 1));
            Task late = new Task("a", "A", midnight - 1, "23:59", "x", false, 4);
            // One millisecond before midnight is yesterday: it is labelled with its time and
            // marked overdue, with its order unchanged.
            assertEquals(new Task("a", "A", midnight - 1, "23:59", "Вчера 23:59", true, 4), WidgetPrefsKt.withRelativeDue(late, now));
            // A stale label and overdue flag are replaced, not kept: the last millisecond of today
            // is labelled as today and not overdue.
            Task today = WidgetPrefsKt.withRelativeDue(new Task("b", "B", midnight + DAY - 1, "", "Завтра", true, null), now);
            assertEquals("Сегодня", today.dueLabel);
            assertFalse(today.overdue);
            // 29 March has 23 hours in Berlin; whole days are still counted (rounded).
            c.set(2026, Calendar.MARCH, 30, 8, 0);
            // Seen from 28 March, 30 March is two days on, so it gets a date label with the time.
            Task far = WidgetPrefsKt.withRelativeDue(new Task("d", "D", c.getTimeInMillis(), "08:00", "", false, null), now);
            assertEquals(ru(c.getTime()) + " 08:00", far.dueLabel);
            // Seen from a moment on 29 March, the same task becomes tomorrow.
            assertEquals("Завтра 08:00", WidgetPrefsKt.withRelativeDue(far, midnight + DAY + 12 * 3_600_000L).dueLabel);
            Task undated = new Task("u", "U", 0, "", "keep", true, null);
            assertSame(undated, WidgetPrefsKt.withRelativeDue(undated, now));
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
