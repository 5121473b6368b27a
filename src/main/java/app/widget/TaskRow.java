/*
 * Pairs a task with two flags, pending and fading, and serves as a row in both the project list
 * and the today list, since it implements both row interfaces.
 */
package app.widget;

import kotlin.jvm.internal.Intrinsics;

/** Режим проекта: строка-задача (с учётом pending-отметки готовности и fade-out). */
public final class TaskRow implements WidgetRow, TodayRow {
    public final Task task;
    public final boolean pending;
    public final boolean fading;

    public TaskRow(Task task, boolean pending, boolean fading) {
        this.task = task;
        this.pending = pending;
        this.fading = fading;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TaskRow)) {
            return false;
        }
        TaskRow other2 = (TaskRow) other;
        // Two rows are equal only when the task and both flags match, so a changed flag makes an
        // otherwise identical row differ.
        return Intrinsics.areEqual(this.task, other2.task) && this.pending == other2.pending && this.fading == other2.fading;
    }

    @Override
    public final int hashCode() {
        int result = this.task.hashCode() * 31;
        result = (Boolean.hashCode(this.pending) + result) * 31;
        return Boolean.hashCode(this.fading) + result;
    }

    @Override
    public final String toString() {
        return "Task(task=" + this.task + ", pending=" + this.pending + ", fading=" + this.fading + ")";
    }
}
