package app.widget;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/** Проект из снимка приложения со своими задачами. */
public final class Project {
    public final String id;
    public final String title;
    public final String color;
    public final List<Task> tasks;

    public Project(String id, String title, String color, List<Task> tasks) {
        this.id = id;
        this.title = title;
        this.color = color;
        this.tasks = tasks;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Project)) {
            return false;
        }
        Project other2 = (Project) other;
        return Intrinsics.areEqual(this.id, other2.id) && Intrinsics.areEqual(this.title, other2.title) && Intrinsics.areEqual(this.color, other2.color) && Intrinsics.areEqual(this.tasks, other2.tasks);
    }

    @Override
    public final int hashCode() {
        int result = this.id.hashCode() * 31;
        result = (this.title.hashCode() + result) * 31;
        result = (this.color.hashCode() + result) * 31;
        return this.tasks.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "Project(id=" + this.id + ", title=" + this.title + ", color=" + this.color + ", tasks=" + this.tasks + ")";
    }
}
