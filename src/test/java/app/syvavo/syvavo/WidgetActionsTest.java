/*
 * Robolectric tests for widget taps as the launcher delivers them to `SyvavoWidgetActionReceiver`,
 * and for redraws on date or time changes. `tap` rebuilds the launcher's merge of a row's fill-in
 * intent into the widget's click template. `control` clicks a header view of a drawn widget.
 * Shared state lives in the "syvavo_widget_state" preferences: per-list snapshots,
 * "selected_project_<widgetId>" and "fading_out_ids". Queued task actions are read through
 * `PendingActions`. Complete and tomorrow taps, and date changes, finish asynchronously through
 * `goAsync`, so those tests poll with `await` until `finished` reports the pending result done.
 */
package app.syvavo.syvavo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.RemoteViews;
import android.widget.TextView;
import app.widget.PendingActions;
import app.widget.WidgetPrefsKt;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastPendingResult;

/** Widget taps as the launcher delivers them to SyvavoWidgetActionReceiver, and the date change redraw. */
@RunWith(RobolectricTestRunner.class)
public class WidgetActionsTest {
    /**
     * The template action that the receiver acts on. Broadcasts with any other action are ignored,
     * as the last tap test checks.
     */
    private static final String CLICK = "app.syvavo.syvavo.WIDGET_CLICK";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    private final ShadowAppWidgetManager widgets = shadowOf(manager);
    private final SharedPreferences state = app.getSharedPreferences("syvavo_widget_state", 0);

    /**
     * Builds a row's fill-in through the widget code's own builder; null leaves a field out.
     */
    private static Intent fill(String action, String taskId, String token, String route, String projectId) {
        return WidgetPrefsKt.buildFillInIntent(action, taskId, token, route, projectId);
    }

    /** The launcher's merge of a row's fill-in into the widget's click template, then the broadcast. */
    private void tap(Intent fillIn, int widgetId) {
        Intent template = new Intent(app, SyvavoWidgetActionReceiver.class).setAction(CLICK);
        // A widget id of 0 adds no id extra, which plays a tap from an unknown widget.
        if (widgetId != 0) template.putExtra("appWidgetId", widgetId);
        // With flags 0, `fillIn` copies only the fields the template leaves unset and merges
        // extras. The template's action and component are kept, and the data URI and extras come
        // from the row.
        template.fillIn(fillIn, 0);
        app.sendBroadcast(template);
        idle();
    }

    /** A header control's PendingIntent, sent by clicking the drawn view. */
    private void control(int widgetId, int viewId) {
        widgets.getViewFor(widgetId).findViewById(viewId).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Places a widget (its provider draws it). */
    private int place(Class<? extends AppWidgetProvider> provider) {
        // The provider's update draws the new widget with the shared widget layout.
        return widgets.createWidget(provider, R.layout.widget);
    }

    /** Overwrites the widgets' titles, so that a redraw shows. */
    private void stale(int... ids) {
        // Writes "stale" into each title, so a later real title proves that the widget was
        // redrawn.
        RemoteViews views = new RemoteViews(app.getPackageName(), R.layout.widget);
        views.setTextViewText(R.id.widget_title, "stale");
        for (int id : ids) manager.updateAppWidget(id, views);
    }

    private String title(int widgetId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.widget_title)).getText().toString();
    }

    /** Whether the last goAsync() result of the (manifest-registered) receiver of [type] was finished. */
    private boolean finished(Class<?> type) {
        // Returns on the first receiver of `type`. It yields false when that receiver never called
        // `goAsync`, and true only once the pending result's future is done.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (type.isInstance(w.broadcastReceiver)) {
                BroadcastReceiver.PendingResult r = shadowOf(w.broadcastReceiver).getOriginalPendingResult();
                return r != null && ((ShadowBroadcastPendingResult) Shadow.extract(r)).getFuture().isDone();
            }
        }
        return false;
    }

    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to five seconds, idling the main looper every 10 ms so posted work runs.
        // The final check is returned so a timeout fails the assertion.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }
        return condition.getAsBoolean();
    }

    private List<?> queue() {
        return PendingActions.loadPending(app);
    }

    /**
     * Reads "<key>_snapshot" as a raw JSON string, or "" when absent, so tests can search it for
     * task ids.
     */
    private String snap(String key) {
        return state.getString(key + "_snapshot", "");
    }

    private void assertApp(String uri) {
        // Takes the next started activity from the queue, so these asserts must follow the order
        // of the taps.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(uri, i.getDataString());
        assertEquals(app.getPackageName(), i.getPackage());
    }

    private void assertOverlay(String route) {
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(SyvavoOverlayActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(route, i.getStringExtra("overlay_route"));
    }

    private void snapshots() {
        // Today lists tasks a and b, project p holds the same two tasks, and there is one habit h.
        state.edit()
            .putString("today_snapshot", "{\"tasks\":[{\"id\":\"a\",\"title\":\"A\"},{\"id\":\"b\",\"title\":\"B\"}]}")
            .putString("projects_snapshot", "{\"projects\":[{\"id\":\"p\",\"title\":\"P\",\"tasks\":[{\"id\":\"a\"},{\"id\":\"b\"}]}]}")
            .putString("habits_snapshot", "{\"habits\":[{\"id\":\"h\",\"title\":\"H\"}]}").commit();
    }

    @Test
    public void completeQueuesFadesDropsTheTaskAndRedraws() throws Exception {
        snapshots();
        int todayId = place(SyvavoTodayWidgetReceiver.class), projectId = place(SyvavoProjectWidgetReceiver.class);
        stale(todayId, projectId);
        // The project widget shows project p, so its snapshot and title take part in the redraw
        // check.
        state.edit().putString("selected_project_" + projectId, "p").commit();
        long start = System.currentTimeMillis();
        tap(fill("complete", "a", "complete:a", null, null), todayId);
        // The tapped task is first marked as fading, then removed from the snapshot. At least 550
        // ms pass before the broadcast finishes.
        assertTrue(await(() -> WidgetPrefsKt.loadFadingOutIds(app).contains("a")));
        assertTrue(await(() -> !snap("today").contains("\"a\"")));
        assertTrue(System.currentTimeMillis() - start >= 550);
        assertTrue(await(() -> finished(SyvavoWidgetActionReceiver.class)));
        // Only the tapped task leaves the today list. It also leaves the project snapshot, and the
        // fading list is deleted afterwards.
        assertTrue(snap("today").contains("\"b\""));
        assertFalse(snap("projects").contains("\"a\""));
        assertFalse(state.contains("fading_out_ids"));
        JSONObject entry = (JSONObject) queue().get(0);
        assertEquals("[complete, a, complete:a]", List.of(entry.get("action"), entry.get("taskId"), entry.get("token")).toString());
        // Both widgets show their real titles again, so each was redrawn after the removal.
        assertEquals("Сегодня", title(todayId));
        assertEquals("P", title(projectId));
    }

    @Test
    public void tomorrowQueuesFadesAndDropsTheTask() throws Exception {
        snapshots();
        int todayId = place(SyvavoTodayWidgetReceiver.class);
        stale(todayId);
        tap(fill("tomorrow", "b", "tomorrow:b", null, null), todayId);
        assertTrue(await(() -> WidgetPrefsKt.loadFadingOutIds(app).contains("b")));
        assertTrue(await(() -> finished(SyvavoWidgetActionReceiver.class)));
        // "tomorrow" follows the same fade-and-drop path as "complete" and queues its own action.
        assertEquals("tomorrow", ((JSONObject) queue().get(0)).getString("action"));
        assertFalse(snap("today").contains("\"b\""));
        assertFalse(state.contains("fading_out_ids"));
        assertEquals("Сегодня", title(todayId));
    }

    @Test
    public void repeatedTokenIsQueuedOnce() throws Exception {
        snapshots();
        for (int i = 0; i < 2; i++) {
            // Widget id 5 has no placed widget, yet the action is still queued.
            tap(fill("complete", "a", "complete:a", null, null), 5);
            assertTrue(await(() -> finished(SyvavoWidgetActionReceiver.class)));
        }
        assertEquals(1, queue().size());
        // A different token for the same task is queued separately, giving two entries.
        tap(fill("tomorrow", "a", "tomorrow:a", null, null), 5);
        assertTrue(await(() -> finished(SyvavoWidgetActionReceiver.class)));
        assertEquals(2, queue().size());
    }

    @Test
    public void aFailingChoreographyStillFinishesTheBroadcast() throws Exception {
        snapshots();
        state.edit().putInt("fading_out_ids", 1).commit(); // not a string: reading the fading ids throws
        tap(fill("complete", "a", "complete:a", null, null), 5);
        assertTrue(await(() -> finished(SyvavoWidgetActionReceiver.class)));
        // Despite the failure the broadcast finishes and the action is queued.
        assertEquals(1, queue().size());
    }

    @Test
    public void openActionsStartTheAppAtTheirRoute() {
        snapshots();
        int todayId = place(SyvavoTodayWidgetReceiver.class), projectId = place(SyvavoProjectWidgetReceiver.class);
        state.edit().putString("selected_project_" + projectId, "p").commit();
        // An "open" row with a route opens that route even though a task id is present.
        tap(fill("open", "a", null, "inbox", null), todayId);
        assertApp("syvavo://inbox");
        // The drawn project widget is refreshed first, so its title click carries the selected
        // project's link.
        WidgetPrefsKt.updateProjectWidget(app, manager, projectId);
        control(projectId, R.id.widget_title);
        assertApp("syvavo://projects/p");
        tap(fill("reschedule-overdue", null, null, null, null), todayId);
        assertApp("syvavo://reschedule-overdue");
    }

    @Test
    public void openFallsBackToTheTaskThenToToday() {
        int todayId = place(SyvavoTodayWidgetReceiver.class);
        // An empty route falls back to the task link.
        tap(fill("open", "a", null, "", null), todayId);
        assertApp("syvavo://task/a");
        // The today title has no route of its own and opens today.
        control(todayId, R.id.widget_title);
        assertApp("syvavo://today");
    }

    @Test
    public void quickAddAndSheetOpenTheOverlay() {
        int todayId = place(SyvavoTodayWidgetReceiver.class);
        // The action button opens the overlay at quick-add for today. The routes here carry no
        // "/overlay" prefix.
        control(todayId, R.id.widget_action);
        assertOverlay("/quick-add?due=today");
        tap(fill("open-sheet", "a", null, null, null), todayId);
        assertOverlay("/task/a");
        // "open-sheet" without a task opens plain quick-add.
        tap(fill("open-sheet", null, null, null, null), todayId);
        assertOverlay("/quick-add");
    }

    @Test
    public void selectAndClearStoreTheChoiceAndRedrawThatWidget() {
        snapshots();
        int projectId = place(SyvavoProjectWidgetReceiver.class), habitId = place(SyvavoHabitWidgetReceiver.class);
        stale(projectId, habitId);
        // The choice is stored under the tapped widget's id, and the widget is redrawn with the
        // project's title.
        tap(fill("select-project", null, null, null, "p"), projectId);
        assertEquals("p", state.getString("selected_project_" + projectId, null));
        assertEquals("P", title(projectId));
        // The header action clears the choice and returns the widget to the "Проекты" list.
        control(projectId, R.id.widget_action);
        assertFalse(state.contains("selected_project_" + projectId));
        assertEquals("Проекты", title(projectId));
        // Habit selection uses the same "selected_project_" key.
        tap(fill("select-habit", null, null, null, "h"), habitId);
        assertEquals("h", state.getString("selected_project_" + habitId, null));
        assertEquals("H", title(habitId));
    }

    @Test
    public void selectAndClearNeedAWidgetAndAProject() {
        snapshots();
        int projectId = place(SyvavoProjectWidgetReceiver.class), habitId = place(SyvavoHabitWidgetReceiver.class);
        stale(projectId, habitId);
        state.edit().putString("selected_project_" + projectId, "p").commit();
        String before = state.getAll().toString();
        // The first three taps carry no widget id. The next two have a blank or missing project.
        // None of them may store, clear or redraw anything.
        tap(fill("select-project", null, null, null, "q"), 0);
        tap(fill("select-habit", null, null, null, "h"), 0);
        tap(fill("clear-project", null, null, null, null), 0);
        tap(fill("select-project", null, null, null, " "), projectId);
        tap(fill("select-habit", null, null, null, null), habitId);
        // Comparing the full preference map before and after catches any stored or removed key.
        assertEquals(before, state.getAll().toString());
        assertEquals("stale", title(projectId));
        assertEquals("stale", title(habitId));
    }

    @Test
    public void valuesFallBackToTheDataUri() {
        // Without extras, the data URI supplies the values: host "open" is the action and the
        // query carries the route.
        tap(new Intent().setData(Uri.parse("syvavo-fill://open?route=inbox")), 5);
        assertApp("syvavo://inbox");
        // An extra wins over the same value in the URI, so route "x" beats "y".
        tap(new Intent().putExtra("wgt_route", "x").setData(Uri.parse("syvavo-fill://open?route=y&taskId=a")), 5);
        assertApp("syvavo://x");
        // The action can come from the URI while the task id comes from an extra.
        tap(new Intent().setData(Uri.parse("syvavo-fill://open-sheet")).putExtra("wgt_taskId", "a"), 5);
        assertOverlay("/task/a");
    }

    @Test
    public void clicksWithoutActionOrOfAnotherActionAreIgnored() {
        // A tap with extras but no action is ignored, and so is a URI with another scheme.
        tap(new Intent().putExtra("wgt_route", "inbox"), 5);
        tap(new Intent().setData(Uri.parse("https://open?route=inbox")), 5);
        Intent other = new Intent(app, SyvavoWidgetActionReceiver.class).setAction("other");
        // A broadcast whose own action differs keeps it through the merge and is ignored, so no
        // activity starts.
        other.fillIn(fill("open", null, null, "inbox", null), 0);
        app.sendBroadcast(other);
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void dateChangeRedrawsAllWidgetsAndFinishes() throws Exception {
        snapshots();
        int todayId = place(SyvavoTodayWidgetReceiver.class), projectId = place(SyvavoProjectWidgetReceiver.class);
        int habitId = place(SyvavoHabitWidgetReceiver.class);
        // The habit widget has habit h selected, so its redraw shows "H".
        state.edit().putString("selected_project_" + habitId, "h").commit();
        for (String action : new String[] {Intent.ACTION_DATE_CHANGED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED}) {
            // Titles are reset to "stale" on each pass, so every one of the three broadcasts must
            // redraw all widgets.
            stale(todayId, projectId, habitId);
            app.sendBroadcast(new Intent(action));
            idle();
            assertTrue(action, await(() -> finished(SyvavoWidgetDateChangeReceiver.class)));
            assertEquals("Сегодня", title(todayId));
            assertEquals("Проекты", title(projectId));
            assertEquals("H", title(habitId));
        }
    }
}
