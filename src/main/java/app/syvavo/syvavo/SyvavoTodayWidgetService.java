/*
 * Gives the today widget's list a HabitsWidgetFactory built on the application context.
 */
package app.syvavo.syvavo;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViewsService;

import kotlin.jvm.internal.Intrinsics;

import app.widget.HabitsWidgetFactory;

/**
 * Supplies the list items of the today widget.
 */
public final class SyvavoTodayWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        Context applicationContext = this.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        // The intent's widget id is never read, unlike in the project service; every today widget
        // gets a factory with the fixed argument 1.
        return new HabitsWidgetFactory(applicationContext, 1);
    }
}
