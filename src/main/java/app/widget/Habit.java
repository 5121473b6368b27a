package app.widget;

import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

/** Привычка из снимка приложения; completedDays — дни ("yyyy-MM-dd"), когда она выполнена. */
public final class Habit {
    public final String id;
    public final String title;
    public final String color;
    public final Set<String> completedDays;

    public Habit(String id, String title, String color, Set<String> completedDays) {
        this.id = id;
        this.title = title;
        this.color = color;
        this.completedDays = completedDays;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Habit)) {
            return false;
        }
        Habit other2 = (Habit) other;
        return Intrinsics.areEqual(this.id, other2.id) && Intrinsics.areEqual(this.title, other2.title) && Intrinsics.areEqual(this.color, other2.color) && Intrinsics.areEqual(this.completedDays, other2.completedDays);
    }

    @Override
    public final int hashCode() {
        int result = this.id.hashCode() * 31;
        result = (this.title.hashCode() + result) * 31;
        result = (this.color.hashCode() + result) * 31;
        return this.completedDays.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "Habit(id=" + this.id + ", title=" + this.title + ", color=" + this.color + ", completedDays=" + this.completedDays + ")";
    }
}
