package app.widget;

import kotlin.jvm.internal.Intrinsics;

/** Заголовок раздела виджета «Сегодня»; overdue — раздел просроченных. */
public final class SectionHeader implements TodayRow {
    public final String title;
    public final boolean overdue;

    public SectionHeader(String title, boolean overdue) {
        this.title = title;
        this.overdue = overdue;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SectionHeader)) {
            return false;
        }
        SectionHeader other2 = (SectionHeader) other;
        return Intrinsics.areEqual(this.title, other2.title) && this.overdue == other2.overdue;
    }

    @Override
    public final int hashCode() {
        int result = this.title.hashCode() * 31;
        return Boolean.hashCode(this.overdue) + result;
    }

    @Override
    public final String toString() {
        return "Header(title=" + this.title + ", overdue=" + this.overdue + ")";
    }
}
