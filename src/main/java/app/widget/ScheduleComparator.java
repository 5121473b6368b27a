/*
 * Puts tasks with a non-blank dueTime first by comparing the second argument's flag with the
 * first's, so a timed task against an untimed one gives -1.
 */
package app.widget;

import java.util.Comparator;

import kotlin.text.StringsKt;

/** Порядок задач: сначала задачи с указанным временем. */
public final class ScheduleComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        return Boolean.compare(!StringsKt.isBlank(((Task) obj2).dueTime), !StringsKt.isBlank(((Task) obj).dueTime));
    }
}
