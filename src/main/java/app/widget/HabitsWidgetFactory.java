/*
 * Supplies the rows of a collection widget from JSON snapshots kept in the "syvavo_widget_state"
 * preferences; kind 0 shows habits, and any other kind shows today's tasks. onDataSetChanged
 * builds the whole row list and swaps it into items in one assignment, and getCount, getViewAt and
 * getItemId read that list by position. For tasks it keeps those due by today, splits them into
 * overdue and upcoming sections each led by a header row, sorts the upcoming ones, and flags each
 * task as pending or fading.
 */
package app.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import app.syvavo.syvavo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

/** Фабрика строк виджета: kind 0 — привычки, иначе — задачи на сегодня. */
public final class HabitsWidgetFactory implements RemoteViewsService.RemoteViewsFactory {
    public final int kind;
    public final Context context;
    /**
     * The list is replaced whole rather than mutated, and the field is volatile, so a read sees
     * either the previous list or the fully built new one.
     */
    public volatile List items;

    public HabitsWidgetFactory(Context context, int kind) {
        this.kind = kind;
        this.context = context;
        this.items = CollectionsKt.emptyList();
    }

    @Override
    public final int getCount() {
        return this.items.size();
    }

    @Override
    public final long getItemId(int position) {
        if (this.kind == 0) {
            Habit habit = (Habit) CollectionsKt.getOrNull(this.items, position);
            // Habits are keyed by their id; an out-of-range position falls back to the position's
            // text, with an empty second part.
            return WidgetPrefsKt.stableHashId(habit != null ? habit.id : String.valueOf(position), "");
        }
        TodayRow row = (TodayRow) CollectionsKt.getOrNull(this.items, position);
        if (row instanceof SectionHeader) {
            // The two headers get fixed ids so they keep their identity across refreshes: overdue
            // is -1 and today is -2.
            return ((SectionHeader) row).overdue ? -1L : -2L;
        }
        if (row instanceof TaskRow) {
            Task task = ((TaskRow) row).task;
            // The due label is part of the key, so a task whose relative label changes gets a new
            // id.
            return WidgetPrefsKt.stableHashId(task.id, task.dueLabel);
        }
        return position;
    }

    @Override
    public final RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public final RemoteViews getViewAt(int position) {
        if (this.kind == 0) {
            Habit habit = (Habit) CollectionsKt.getOrNull(this.items, position);
            if (habit == null) {
                // An out-of-range position still gets an empty row of the same layout rather than
                // null.
                return new RemoteViews(this.context.getPackageName(), R.layout.widget_pick_row);
            }
            RemoteViews views = new RemoteViews(this.context.getPackageName(), R.layout.widget_pick_row);
            views.setTextViewText(R.id.pick_title, habit.title);
            views.setTextViewText(R.id.pick_count, String.valueOf(habit.completedDays.size()));
            views.setInt(R.id.pick_dot, "setColorFilter", WidgetPrefsKt.parseHexColor(habit.color));
            views.setOnClickFillInIntent(R.id.pick_row, WidgetPrefsKt.buildFillInIntent("select-habit", null, null, null, habit.id));
            return views;
        }
        TodayRow row = (TodayRow) CollectionsKt.getOrNull(this.items, position);
        if (row instanceof SectionHeader) {
            SectionHeader header = (SectionHeader) row;
            RemoteViews views = new RemoteViews(this.context.getPackageName(), R.layout.widget_section_header);
            views.setTextViewText(R.id.section_title, header.title);
            if (header.overdue) {
                views.setViewVisibility(R.id.section_reschedule, View.VISIBLE);
                // Only the overdue header shows the reschedule button, and its fill-in intent
                // carries just the action name.
                views.setOnClickFillInIntent(R.id.section_reschedule, WidgetPrefsKt.buildFillInIntent("reschedule-overdue", null, null, null, null));
            } else {
                views.setViewVisibility(R.id.section_reschedule, View.GONE);
            }
            return views;
        }
        if (row instanceof TaskRow) {
            TaskRow taskRow = (TaskRow) row;
            return WidgetPrefsKt.buildTaskRowViews(this.context, taskRow.task, taskRow.pending, taskRow.fading);
        }
        return new RemoteViews(this.context.getPackageName(), R.layout.widget_section_header);
    }

    @Override
    public final int getViewTypeCount() {
        return this.kind == 0 ? 1 : 2;
    }

    @Override
    public final boolean hasStableIds() {
        return true;
    }

    @Override
    public final void onCreate() {
    }

    @Override
    public final void onDataSetChanged() {
        if (this.kind == 0) {
            String raw = this.context.getSharedPreferences("syvavo_widget_state", Context.MODE_PRIVATE).getString("habits_snapshot", "");
            // Habit mode takes the list as parsed, with no filtering or sorting; a missing value
            // is passed as an empty string.
            this.items = WidgetPrefsKt.parseHabitsSnapshot(raw != null ? raw : "").habits;
            return;
        }
        SharedPreferences prefs = this.context.getSharedPreferences("syvavo_widget_state", Context.MODE_PRIVATE);
        String raw = prefs.getString("today_snapshot", "");
        if (raw == null) {
            raw = "";
        }
        TodaySnapshot snapshot;
        if (StringsKt.isBlank(raw)) {
            snapshot = new TodaySnapshot("today", CollectionsKt.emptyList(), 0, 0L);
        } else {
            try {
                JSONObject object = new JSONObject(raw);
                String view = object.optString("view", "today");
                // At most the first 100 parsed tasks are kept; a missing tasks array is handed to
                // parseTasks as null.
                List tasks = CollectionsKt.take(WidgetPrefsKt.parseTasks(object.optJSONArray("tasks")), 100);
                int overdueCount = object.optInt("overdueCount", 0);
                long updatedAt = object.optLong("updatedAt", 0L);
                snapshot = new TodaySnapshot(view, tasks, overdueCount, updatedAt);
            } catch (JSONException e) {
                // Malformed JSON yields the same empty snapshot as a blank value, so the widget
                // shows no rows instead of failing.
                snapshot = new TodaySnapshot("today", CollectionsKt.emptyList(), 0, 0L);
            }
        }
        long now = System.currentTimeMillis();
        // Только задачи без срока или со сроком не позже сегодняшнего дня.
        ArrayList<Task> dueToday = new ArrayList<>();
        for (Task task : snapshot.tasks) {
            long dueAt = task.dueAt;
            // A dueAt of zero or below counts as no due date, so such a task is kept whatever its
            // day.
            if (dueAt <= 0L || WidgetPrefsKt.startOfDay(dueAt) <= WidgetPrefsKt.startOfDay(now)) {
                dueToday.add(task);
            }
        }
        ArrayList<Task> relabeled = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(dueToday, 10));
        for (Task task : dueToday) {
            // Each kept task is relabeled against the same now used for filtering; the overdue
            // split below reads the relabeled tasks, not the parsed ones.
            relabeled.add(WidgetPrefsKt.withRelativeDue(task, now));
        }
        Set completedIds = PendingActions.INSTANCE.completedTaskIds(this.context);
        Set fadingIds = WidgetPrefsKt.loadFadingOutIds(this.context);
        ArrayList<Task> overdue = new ArrayList<>();
        for (Task task : relabeled) {
            if (task.overdue) {
                overdue.add(task);
            }
        }
        ArrayList<Task> upcoming = new ArrayList<>();
        for (Task task : relabeled) {
            if (!task.overdue) {
                upcoming.add(task);
            }
        }
        // Upcoming tasks sort with timed before untimed, then by dueAt among timed ones (untimed
        // count as 0), then by order with null first. Example: A timed at dueAt 10, B untimed at 5
        // and C timed at 8 sort as C, A, B.
        ScheduleComparator byTime = new ScheduleComparator();
        ChainedComparator byDue = new ChainedComparator(byTime, 0);
        ChainedComparator byOrder = new ChainedComparator(byDue, 1);
        List sortedUpcoming;
        if (upcoming.size() <= 1) {
            sortedUpcoming = CollectionsKt.toList(upcoming);
        } else {
            Object[] array = upcoming.toArray(new Object[0]);
            if (array.length > 1) {
                // Arrays.sort on objects is stable, so tasks that compare equal keep their
                // snapshot order; overdue tasks are not sorted at all.
                Arrays.sort(array, byOrder);
            }
            sortedUpcoming = Arrays.asList(array);
        }
        ArrayList rows = new ArrayList(10);
        if (!overdue.isEmpty()) {
            // A header is added only when its section has tasks, so a day with no kept tasks
            // produces zero rows.
            rows.add(new SectionHeader("Просрочено", true));
            for (Task task : overdue) {
                rows.add(new TaskRow(task, completedIds.contains(task.id), fadingIds.contains(task.id)));
            }
        }
        if (!sortedUpcoming.isEmpty()) {
            rows.add(new SectionHeader("Сегодня", false));
            for (Object o : sortedUpcoming) {
                Task task = (Task) o;
                rows.add(new TaskRow(task, completedIds.contains(task.id), fadingIds.contains(task.id)));
            }
        }
        this.items = rows;
    }

    @Override
    public final void onDestroy() {
        this.items = CollectionsKt.emptyList();
    }

    private final void onReset() {
    }

    private final void onRefresh() {
    }
}
