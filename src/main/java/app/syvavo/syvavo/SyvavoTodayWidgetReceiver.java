/*
 * Redraws today widgets. On each update broadcast, onUpdate makes one updateTodayWidget call per
 * requested id, after Kotlin null checks that throw on null arguments.
 */
package app.syvavo.syvavo;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import app.widget.WidgetPrefsKt;

/**
 * Provider for the today widget. Every bind goes through the package-level
 * [updateTodayWidget].
 */
public final class SyvavoTodayWidgetReceiver extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(appWidgetManager, "appWidgetManager");
        Intrinsics.checkNotNullParameter(appWidgetIds, "appWidgetIds");
        // An empty id array makes no calls.
        for (int id : appWidgetIds) {
            WidgetPrefsKt.updateTodayWidget(
                    context,
                    appWidgetManager,
                    id
            );
        }
    }
}
