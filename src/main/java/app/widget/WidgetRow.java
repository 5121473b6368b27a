package app.widget;

/** Строка виджета проекта: выбор проекта или задача. */
public interface WidgetRow {
}
