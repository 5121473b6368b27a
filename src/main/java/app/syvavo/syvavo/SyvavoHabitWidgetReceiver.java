/*
 * Home-screen habit widget provider. Updates and option changes redraw each affected widget
 * through WidgetPrefsKt.updateHabitWidget, and deletion removes each widget's stored project
 * selection from the syvavo_widget_state preferences.
 */
package app.syvavo.syvavo;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;

import app.widget.WidgetPrefsKt;

public final class SyvavoHabitWidgetReceiver extends AppWidgetProvider {
    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(appWidgetManager, "appWidgetManager");
        Intrinsics.checkNotNullParameter(newOptions, "newOptions");

        // A resize or option change redraws only this widget; newOptions is null-checked but not
        // read.
        WidgetPrefsKt.updateHabitWidget(context, appWidgetManager, appWidgetId);
    }

    @Override
    public final void onDeleted(Context context, int[] appWidgetIds) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(appWidgetIds, "appWidgetIds");

        for (int appWidgetId : appWidgetIds) {
            // The key includes the widget id; for example, id 42 maps to selected_project_42, so a
            // deleted widget leaves no stored selection behind.
            String key = "selected_project_" + appWidgetId;
            context.getSharedPreferences("syvavo_widget_state", Context.MODE_PRIVATE).edit().remove(key).apply();
        }
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(appWidgetManager, "appWidgetManager");
        Intrinsics.checkNotNullParameter(appWidgetIds, "appWidgetIds");

        for (int appWidgetId : appWidgetIds) {
            WidgetPrefsKt.updateHabitWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
