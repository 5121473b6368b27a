/*
 * Supplies rows for a widget that shows one project's tasks, with the project chosen per widget
 * through a stored id. onDataSetChanged parses the projects snapshot, looks up the selected
 * project, and builds either picker rows for all projects or task rows for the chosen one, then
 * swaps the finished list into items. getCount, getViewAt and getItemId read that list by
 * position.
 */
package app.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import app.syvavo.syvavo.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

/**
 * Фабрика списка одного проекта (или, пока проект ещё не выбран, списка всех
 * проектов для выбора).
 */
public final class ProjectWidgetFactory implements RemoteViewsService.RemoteViewsFactory {
    public final Context context;
    /**
     * Makes the stored selection per widget: the key is "selected_project_" followed by this id.
     */
    public final int widgetId;
    /**
     * The list is replaced whole and the field is volatile, so a read sees either the old list or
     * the fully built new one.
     */
    public volatile List items = CollectionsKt.emptyList();

    public ProjectWidgetFactory(Context context, int widgetId) {
        this.context = context;
        this.widgetId = widgetId;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        String raw = context.getSharedPreferences("syvavo_widget_state", Context.MODE_PRIVATE).getString("projects_snapshot", "");
        ProjectsSnapshot snapshot = WidgetPrefsKt.parseProjectsSnapshot(raw != null ? raw : "");
        SharedPreferences prefs = context.getSharedPreferences("syvavo_widget_state", Context.MODE_PRIVATE);
        String selectedId = prefs.getString("selected_project_" + widgetId, null);
        // A blank stored id is treated as no selection.
        if (selectedId == null || StringsKt.isBlank(selectedId)) {
            selectedId = null;
        }
        Project selectedProject = null;
        if (selectedId != null) {
            Iterator<Project> it = snapshot.projects.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                Project candidate = it.next();
                // The first project with an exactly equal id wins; a stored id that matches no
                // project leaves the selection empty, so the picker list is shown again.
                if (candidate.id.equals(selectedId)) {
                    selectedProject = candidate;
                    break;
                }
            }
        }
        List<WidgetRow> built;
        if (selectedProject == null) {
            List<Project> projects = snapshot.projects;
            built = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(projects, 10));
            for (Project project : projects) {
                built.add(new PickRow(project));
            }
        } else {
            long now = System.currentTimeMillis();
            // Only "complete" actions count, so a row is pending when its task has a queued
            // completion.
            Set<String> pendingIds = PendingActions.INSTANCE.completedTaskIds(context);
            Set<String> fadingIds = WidgetPrefsKt.loadFadingOutIds(context);
            // Task rows keep the snapshot order with no filtering or sorting, unlike the today
            // list.
            List<Task> tasks = selectedProject.tasks;
            ArrayList<Task> relabeled = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(tasks, 10));
            for (Task task : tasks) {
                relabeled.add(WidgetPrefsKt.withRelativeDue(task, now));
            }
            ArrayList<WidgetRow> rows = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(relabeled, 10));
            for (Task task : relabeled) {
                rows.add(new TaskRow(task, pendingIds.contains(task.id), fadingIds.contains(task.id)));
            }
            built = rows;
        }
        items = built;
    }

    @Override
    public void onDestroy() {
        // The rows are dropped when the factory is destroyed.
        items = CollectionsKt.emptyList();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        WidgetRow row = (WidgetRow) CollectionsKt.getOrNull(items, position);
        if (row instanceof PickRow) {
            PickRow pickRow = (PickRow) row;
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_pick_row);
            Project p = pickRow.project;
            views.setTextViewText(R.id.pick_title, p.title);
            views.setTextViewText(R.id.pick_count, String.valueOf(p.tasks.size()));
            views.setInt(R.id.pick_dot, "setColorFilter", WidgetPrefsKt.parseHexColor(p.color));
            // Tapping a picker row sends a select-project fill-in intent that carries the project
            // id.
            views.setOnClickFillInIntent(R.id.pick_row, WidgetPrefsKt.buildFillInIntent("select-project", null, null, null, p.id));
            return views;
        } else if (row instanceof TaskRow) {
            TaskRow taskRow = (TaskRow) row;
            return WidgetPrefsKt.buildTaskRowViews(context, taskRow.task, taskRow.pending, taskRow.fading);
        } else {
            // Fallback for a position past the end of the list.
            return new RemoteViews(context.getPackageName(), R.layout.widget_pick_row);
        }
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Two layouts are in use: picker rows and task rows.
        return 2;
    }

    @Override
    public long getItemId(int position) {
        WidgetRow row = (WidgetRow) CollectionsKt.getOrNull(items, position);
        if (row instanceof PickRow) {
            // Project ids are keyed with an empty second part; task ids include the due label, so
            // a relabeled task gets a new id.
            return WidgetPrefsKt.stableHashId(((PickRow) row).project.id, "");
        } else if (row instanceof TaskRow) {
            Task task = ((TaskRow) row).task;
            return WidgetPrefsKt.stableHashId(task.id, task.dueLabel);
        } else {
            return position;
        }
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
