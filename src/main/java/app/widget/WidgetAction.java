package app.widget;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Действие строки виджета: kind 0 ставит в очередь «complete», kind 1 — «tomorrow». */
public final class WidgetAction implements Function1<Context, Unit> {
    public final int kind;
    public final String taskId;
    public final String token;

    public WidgetAction(int kind, String taskId, String token) {
        this.kind = kind;
        this.taskId = taskId;
        this.token = token;
    }

    @Override
    public final Unit invoke(Context context) {
        PendingActions.INSTANCE.enqueue(context, this.kind == 0 ? "complete" : "tomorrow", this.taskId, this.token);
        return Unit.INSTANCE;
    }
}
