package app.syvavo.syvavo;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

import checks.NullChecks;

import app.widget.WidgetHelper;

public final class SyvavoHabitWidgetReceiver extends AppWidgetProvider {
    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        NullChecks.checkParameter(context, "context");
        NullChecks.checkParameter(appWidgetManager, "appWidgetManager");
        NullChecks.checkParameter(newOptions, "newOptions");

        WidgetHelper.updateHabitWidget(context, appWidgetManager, appWidgetId);
    }

    @Override
    public final void onDeleted(Context context, int[] appWidgetIds) {
        NullChecks.checkParameter(context, "context");
        NullChecks.checkParameter(appWidgetIds, "appWidgetIds");

        for (int appWidgetId : appWidgetIds) {
            String key = "selected_project_" + appWidgetId;
            context.getSharedPreferences("syvavo_widget_state", 0).edit().remove(key).apply();
        }
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        NullChecks.checkParameter(context, "context");
        NullChecks.checkParameter(appWidgetManager, "appWidgetManager");
        NullChecks.checkParameter(appWidgetIds, "appWidgetIds");

        for (int appWidgetId : appWidgetIds) {
            WidgetHelper.updateHabitWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
