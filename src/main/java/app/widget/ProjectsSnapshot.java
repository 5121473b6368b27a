/*
 * Immutable value pairing the list of projects with an updatedAt timestamp; ProjectWidgetFactory
 * reads its projects to build picker or task rows.
 */
package app.widget;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/** Снимок списка проектов для виджета. */
public final class ProjectsSnapshot {
    public final List<Project> projects;
    public final long updatedAt;

    public ProjectsSnapshot(List<Project> projects, long updatedAt) {
        this.projects = projects;
        this.updatedAt = updatedAt;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ProjectsSnapshot)) {
            return false;
        }
        ProjectsSnapshot other2 = (ProjectsSnapshot) other;
        // Two snapshots are equal only when the project lists are equal element by element and
        // updatedAt matches; hashCode mixes the same two fields.
        return Intrinsics.areEqual(this.projects, other2.projects) && this.updatedAt == other2.updatedAt;
    }

    @Override
    public final int hashCode() {
        int result = this.projects.hashCode() * 31;
        return Long.hashCode(this.updatedAt) + result;
    }

    @Override
    public final String toString() {
        return "ProjectsSnapshot(projects=" + this.projects + ", updatedAt=" + this.updatedAt + ")";
    }
}
