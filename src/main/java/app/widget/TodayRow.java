package app.widget;

/** Строка виджета «Сегодня»: заголовок раздела или задача. */
public interface TodayRow {
}
