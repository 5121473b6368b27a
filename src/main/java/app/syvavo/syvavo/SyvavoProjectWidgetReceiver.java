/*
 * Keeps project widget instances in step with per-widget state. onUpdate redraws every requested
 * instance through updateProjectWidget. onDeleted removes each deleted instance's
 * "selected_project_<id>" entry from the "syvavo_widget_state" preferences, which is the same key
 * that the widget action receiver writes when a project is selected.
 */
package app.syvavo.syvavo;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import app.widget.WidgetPrefsKt;

/**
 * Provider for the project widget.
 * Data binding lives in the package-level [updateProjectWidget].
 */
public final class SyvavoProjectWidgetReceiver extends AppWidgetProvider {
    @Override
    public void onUpdate(
            Context context,
            AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {

        // These Kotlin intrinsics throw NullPointerException with the parameter name when an
        // argument is null.
        Intrinsics.checkNotNullParameter(
                context,
                "context"
        );
        Intrinsics.checkNotNullParameter(
                appWidgetManager,
                "appWidgetManager"
        );
        Intrinsics.checkNotNullParameter(
                appWidgetIds,
                "appWidgetIds"
        );

        for (int id : appWidgetIds) {
            WidgetPrefsKt.updateProjectWidget(
                    context,
                    appWidgetManager,
                    id
            );
        }
    }

    @Override
    public void onDeleted(
            Context context,
            int[] appWidgetIds) {

        Intrinsics.checkNotNullParameter(
                context,
                "context"
        );
        Intrinsics.checkNotNullParameter(
                appWidgetIds,
                "appWidgetIds"
        );

        // Each deleted id drops only its own key, e.g. widget 17 removes "selected_project_17", so
        // no selection outlives its widget.
        for (int id : appWidgetIds) {
            context.getSharedPreferences(
                    "syvavo_widget_state",
                    Context.MODE_PRIVATE
            ).edit()
                    .remove("selected_project_" + id)
                    .apply();
        }
    }
}
