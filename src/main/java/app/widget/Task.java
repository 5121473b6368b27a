package app.widget;

import kotlin.jvm.internal.Intrinsics;

/** Задача из снимка приложения. */
public final class Task {
    public final String id;
    public final String title;
    /** Срок в мс эпохи; 0 или меньше — без срока. */
    public final long dueAt;
    /** "HH:mm" или "", если время не указано. */
    public final String dueTime;
    public final String dueLabel;
    public final boolean overdue;
    /** null, если порядок не задан. */
    public final Integer order;

    public Task(String id, String title, long dueAt, String dueTime, String dueLabel, boolean overdue, Integer order) {
        this.id = id;
        this.title = title;
        this.dueAt = dueAt;
        this.dueTime = dueTime;
        this.dueLabel = dueLabel;
        this.overdue = overdue;
        this.order = order;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Task)) {
            return false;
        }
        Task other2 = (Task) other;
        return Intrinsics.areEqual(this.id, other2.id) && Intrinsics.areEqual(this.title, other2.title) && this.dueAt == other2.dueAt && Intrinsics.areEqual(this.dueTime, other2.dueTime) && Intrinsics.areEqual(this.dueLabel, other2.dueLabel) && this.overdue == other2.overdue && Intrinsics.areEqual(this.order, other2.order);
    }

    @Override
    public final int hashCode() {
        int result = this.id.hashCode() * 31;
        result = (this.title.hashCode() + result) * 31;
        result = (Long.hashCode(this.dueAt) + result) * 31;
        result = (this.dueTime.hashCode() + result) * 31;
        result = (this.dueLabel.hashCode() + result) * 31;
        result = (Boolean.hashCode(this.overdue) + result) * 31;
        Integer order = this.order;
        return (order == null ? 0 : order.hashCode()) + result;
    }

    @Override
    public final String toString() {
        return "Task(id=" + this.id + ", title=" + this.title + ", dueAt=" + this.dueAt + ", dueTime=" + this.dueTime + ", dueLabel=" + this.dueLabel + ", overdue=" + this.overdue + ", order=" + this.order + ")";
    }
}
