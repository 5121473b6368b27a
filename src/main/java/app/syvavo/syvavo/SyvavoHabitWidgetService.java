/*
 * Each request builds a new HabitsWidgetFactory on the application context with 0 as its second
 * argument; the incoming intent is only null-checked.
 */
package app.syvavo.syvavo;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViewsService;

import kotlin.jvm.internal.Intrinsics;

import app.widget.HabitsWidgetFactory;

/**
 * Supplies the RemoteViews factory for the habit widget.
 */
public final class SyvavoHabitWidgetService extends RemoteViewsService {
    @Override
    public final RemoteViewsFactory onGetViewFactory(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");

        // The application context outlives this service, so the factory holds no reference to the
        // service itself.
        Context context = getApplicationContext();

        Intrinsics.checkNotNullExpressionValue(context, "getApplicationContext(...)");

        return new HabitsWidgetFactory(context, 0);
    }
}
