/*
 * Immutable value pairing a list of habits with an updatedAt timestamp; HabitsWidgetFactory uses
 * only the habits list from the parsed snapshot.
 */
package app.widget;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/** Снимок привычек для виджета. */
public final class HabitsSnapshot {
    public final List<Habit> habits;
    public final long updatedAt;

    public HabitsSnapshot(List<Habit> habits, long updatedAt) {
        this.habits = habits;
        this.updatedAt = updatedAt;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof HabitsSnapshot)) {
            return false;
        }
        HabitsSnapshot other2 = (HabitsSnapshot) other;
        return Intrinsics.areEqual(this.habits, other2.habits) && this.updatedAt == other2.updatedAt;
    }

    @Override
    public final int hashCode() {
        // The list hash times 31 is added to the timestamp hash, using the same two fields as
        // equals; habits must be non-null because its hashCode is called directly.
        int result = this.habits.hashCode() * 31;
        return Long.hashCode(this.updatedAt) + result;
    }

    @Override
    public final String toString() {
        return "HabitsSnapshot(habits=" + this.habits + ", updatedAt=" + this.updatedAt + ")";
    }
}
