/*
 * Wraps a project as a selectable row in the project picker list, with equality and hash taken
 * from the project alone.
 */
package app.widget;

import kotlin.jvm.internal.Intrinsics;

/** Режим выбора проекта: строка-проект. */
public final class PickRow implements WidgetRow {
    public final Project project;

    public PickRow(Project project) {
        this.project = project;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PickRow)) {
            return false;
        }
        return Intrinsics.areEqual(this.project, ((PickRow) other).project);
    }

    @Override
    public final int hashCode() {
        // project must be non-null here, because its hashCode is called directly.
        return this.project.hashCode();
    }

    @Override
    public final String toString() {
        return "Pick(project=" + this.project + ")";
    }
}
