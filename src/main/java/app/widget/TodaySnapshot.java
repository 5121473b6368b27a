package app.widget;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/** Снимок экрана «Сегодня» для виджета. */
public final class TodaySnapshot {
    public final String view;
    public final List<Task> tasks;
    public final int overdueCount;
    public final long updatedAt;

    public TodaySnapshot(String view, List<Task> tasks, int overdueCount, long updatedAt) {
        this.view = view;
        this.tasks = tasks;
        this.overdueCount = overdueCount;
        this.updatedAt = updatedAt;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TodaySnapshot)) {
            return false;
        }
        TodaySnapshot other2 = (TodaySnapshot) other;
        return Intrinsics.areEqual(this.view, other2.view) && Intrinsics.areEqual(this.tasks, other2.tasks) && this.overdueCount == other2.overdueCount && this.updatedAt == other2.updatedAt;
    }

    @Override
    public final int hashCode() {
        int result = this.view.hashCode() * 31;
        result = (this.tasks.hashCode() + result) * 31;
        result = (Integer.hashCode(this.overdueCount) + result) * 31;
        return Long.hashCode(this.updatedAt) + result;
    }

    @Override
    public final String toString() {
        return "TodaySnapshot(view=" + this.view + ", tasks=" + this.tasks + ", overdueCount=" + this.overdueCount + ", updatedAt=" + this.updatedAt + ")";
    }
}
