package app.widget;

import java.util.Comparator;

import kotlin.text.StringsKt;

/**
 * Досортировка после базового компаратора: kind 0 — по сроку для задач со
 * временем, иначе — по полю order.
 */
public final class ChainedComparator implements Comparator {
    public final Comparator base;
    public final int kind;

    public ChainedComparator(Comparator base, int kind) {
        this.kind = kind;
        this.base = base;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                int compare = ((ScheduleComparator) this.base).compare(obj, obj2);
                if (compare != 0) {
                    return compare;
                }
                Task task = (Task) obj;
                // Tasks without a time compare as 0, so among them this step leaves the order to
                // the next comparator.
                long due = !StringsKt.isBlank(task.dueTime) ? task.dueAt : 0L;
                Task task2 = (Task) obj2;
                long due2 = !StringsKt.isBlank(task2.dueTime) ? task2.dueAt : 0L;
                return Long.compare(due, due2);
            default:
                int compare2 = ((ChainedComparator) this.base).compare(obj, obj2);
                if (compare2 != 0) {
                    return compare2;
                }
                Integer order = ((Task) obj).order;
                Integer order2 = ((Task) obj2).order;
                // This is a reference comparison; equal values that are not the same Integer
                // object fall through to compareTo. A null order sorts first, as compareValues does.
                if (order == order2) {
                    return 0;
                }
                if (order == null) {
                    return -1;
                }
                if (order2 == null) {
                    return 1;
                }
                return order.compareTo(order2);
        }
    }
}
