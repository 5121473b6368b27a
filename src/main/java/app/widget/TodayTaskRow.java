package app.widget;

import kotlin.jvm.internal.Intrinsics;

/** Строка-задача виджета «Сегодня» (с учётом pending-отметки готовности и fade-out). */
public final class TodayTaskRow implements TodayRow {
    public final Task task;
    public final boolean pending;
    public final boolean fading;

    public TodayTaskRow(Task task, boolean pending, boolean fading) {
        this.task = task;
        this.pending = pending;
        this.fading = fading;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TodayTaskRow)) {
            return false;
        }
        TodayTaskRow other2 = (TodayTaskRow) other;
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
        return "TaskRow(task=" + this.task + ", pending=" + this.pending + ", fading=" + this.fading + ")";
    }
}
