/*
 * Dispatches widget taps that arrive as "app.syvavo.syvavo.WIDGET_CLICK" broadcasts. onReceive
 * first resolves action, taskId, token, route, projectId and widget id from wgt_* extras, falling
 * back to a "syvavo-fill" data URI. It then switches on the action. Overlay and app-route actions
 * start activities through startActivitySafely. "complete" and "tomorrow" keep the broadcast open
 * with goAsync and launch WidgetChoreography on the shared IO scope. The selection actions write
 * or remove "selected_project_<widgetId>" in "syvavo_widget_state" and redraw that widget. An
 * unknown action matches no case and does nothing.
 */
package app.syvavo.syvavo;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

import app.widget.WidgetPrefsKt;
import app.widget.WidgetAction;
import app.widget.FadeOutCoroutine;
import app.widget.WidgetChoreography;

import kotlin.text.StringsKt;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

/**
 * Handles taps on widget items and widget controls: completing or moving a
 * task runs in the background, other actions open the app or the overlay,
 * and project selection is stored per widget.
 */
public final class SyvavoWidgetActionReceiver extends BroadcastReceiver {
    /**
     * Static, so coroutines outlive the short-lived receiver instance. SupervisorJob keeps one
     * failed child from cancelling the others. Work runs on the IO dispatcher, and the scope is
     * never cancelled here.
     */
    public static final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getIO()));

    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(
                context,
                "context"
        );
        Intrinsics.checkNotNullParameter(
                intent,
                "intent"
        );
        // Any other action, including null, is ignored.
        if (!Intrinsics.areEqual(intent.getAction(), "app.syvavo.syvavo.WIDGET_CLICK")) {
            return;
        }

        // The application context is used because it stays valid after onReceive returns, when the
        // background coroutines still use it.
        Context appContext = context.getApplicationContext();

        // Values come from the wgt_* extras first and fall back to the
        // syvavo-fill:// data URI.
        Uri dataUri = intent.getData();
        // Only a "syvavo-fill" URI serves as the fallback; with any other scheme, or no data,
        // dataUri becomes null and every value comes from extras or defaults.
        if (!Intrinsics.areEqual(
                dataUri != null ? dataUri.getScheme() : null,
                "syvavo-fill"
        )) {
            dataUri = null;
        }

        String action = intent.getStringExtra("wgt_action");

        if (action == null || StringsKt.isBlank(action)) action = dataUri != null
                ? dataUri.getHost()
                : null;

        String taskId = intent.getStringExtra("wgt_taskId");
        if (taskId == null) {
            taskId = dataUri != null
                    ? dataUri.getQueryParameter("taskId")
                    : null;
            // The other four values fall back only when their extra is absent (an empty extra is
            // kept). Each ends as "" rather than null, so later isBlank calls need no null test.
            if (taskId == null) taskId = "";
        }

        String token = intent.getStringExtra("wgt_token");
        if (token == null) {
            token = dataUri != null
                    ? dataUri.getQueryParameter("token")
                    : null;
            if (token == null) token = "";
        }

        String route = intent.getStringExtra("wgt_route");
        if (route == null) {
            route = dataUri != null
                    ? dataUri.getQueryParameter("route")
                    : null;
            if (route == null) route = "";
        }

        String projectId = intent.getStringExtra("wgt_projectId");
        if (projectId == null) {
            projectId = dataUri != null
                    ? dataUri.getQueryParameter("projectId")
                    : null;
            if (projectId == null) projectId = "";
        }

        // A missing widget id makes the selection cases do nothing.
        int appWidgetId = intent.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);

        Log.i(
                "SyvavoWidgetActions",
                "click action=" + action +
                        " taskId=" + taskId +
                        " route=" + route +
                        " projectId=" + projectId +
                        " widget=" + appWidgetId +
                        " data=" + intent.getData()
        );

        // Covers both a missing extra and a URI with no host.
        if (action == null || StringsKt.isBlank(action)) {
            Log.w(
                    "SyvavoWidgetActions",
                    "widget click carried no action (extras lost?) — ignored"
            );
            return;
        }
        switch (action) {
            case "quick-add": {
                startActivitySafely(
                        appContext,
                        WidgetPrefsKt.buildOverlayIntent(
                                appContext,
                                "/quick-add?due=today"
                        )
                );
                break;
            }

            // "complete" and "tomorrow" differ only in the first WidgetAction argument (0 vs 1)
            // and the FadeOutCoroutine flag (true vs false).
            case "complete": {
                // The receiver stays alive via goAsync() until the coroutine finishes.
                WidgetAction widgetAction = new WidgetAction(0, taskId, token);
                FadeOutCoroutine fadeOut = new FadeOutCoroutine(taskId, widgetAction, true);
                // goAsync must be called during onReceive. The PendingResult goes to
                // WidgetChoreography, and the broadcast stays pending until finish() is called on
                // it.
                BroadcastReceiver.PendingResult result = goAsync();
                BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new WidgetChoreography(fadeOut, appContext, result));
                break;
            }

            case "tomorrow": {
                WidgetAction widgetAction = new WidgetAction(1, taskId, token);
                FadeOutCoroutine fadeOut = new FadeOutCoroutine(taskId, widgetAction, false);
                BroadcastReceiver.PendingResult result = goAsync();
                BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new WidgetChoreography(fadeOut, appContext, result));
                break;
            }

            // A non-blank route wins. Otherwise taskId "42" gives "task/42", and blank values for
            // both give "today".
            case "open":
                startActivitySafely(
                        appContext,
                        WidgetPrefsKt.buildAppRouteIntent(
                                appContext,
                                StringsKt.isBlank(route)
                                        ? (StringsKt.isBlank(taskId) ? "today" : "task/" + taskId)
                                        : route
                        )
                );
                break;

            // projectId is never null here; when blank, the route is "projects/".
            case "open-project":
                startActivitySafely(
                        appContext,
                        WidgetPrefsKt.buildAppRouteIntent(
                                appContext,
                                "projects/" + projectId
                        )
                );
                break;

            case "open-sheet": {
                startActivitySafely(
                        appContext,
                        // Without a task the blank quick-add sheet opens.
                        WidgetPrefsKt.buildOverlayIntent(
                                appContext,
                                StringsKt.isBlank(taskId)
                                        ? "/quick-add"
                                        : "/task/" + taskId
                        )
                );
                break;
            }

            case "reschedule-overdue":
                startActivitySafely(
                        appContext,
                        WidgetPrefsKt.buildAppRouteIntent(
                                appContext,
                                "reschedule-overdue"
                        )
                );
                break;

            case "select-project":
                // Needs both a real widget id and a non-blank project; otherwise nothing is stored
                // or redrawn.
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID && !StringsKt.isBlank(projectId)) {
                    appContext.getSharedPreferences(
                            "syvavo_widget_state",
                            Context.MODE_PRIVATE
                    ).edit()
                            .putString(
                                    "selected_project_" + appWidgetId,
                                    projectId
                            )
                            .apply();
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
                    Intrinsics.checkNotNullExpressionValue(
                            appWidgetManager,
                            "getInstance(...)"
                    );
                    // The redraw right after apply() sees the new value, because
                    // SharedPreferences.apply updates the in-memory map at once and writes to disk
                    // later.
                    WidgetPrefsKt.updateProjectWidget(
                            appContext,
                            appWidgetManager,
                            appWidgetId
                    );
                }
                break;

            case "clear-project":
                // Needs only a widget id; removing a key that does not exist is harmless.
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    appContext.getSharedPreferences(
                            "syvavo_widget_state",
                            Context.MODE_PRIVATE
                    ).edit()
                            .remove("selected_project_" + appWidgetId)
                            .apply();
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
                    Intrinsics.checkNotNullExpressionValue(
                            appWidgetManager,
                            "getInstance(...)"
                    );
                    WidgetPrefsKt.updateProjectWidget(
                            appContext,
                            appWidgetManager,
                            appWidgetId
                    );
                }
                break;

            // Writes the same "selected_project_" key as "select-project" but redraws through
            // updateHabitWidget.
            case "select-habit":
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID && !StringsKt.isBlank(projectId)) {
                    appContext.getSharedPreferences(
                            "syvavo_widget_state",
                            Context.MODE_PRIVATE
                    ).edit()
                            .putString(
                                    "selected_project_" + appWidgetId,
                                    projectId
                            )
                            .apply();
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
                    Intrinsics.checkNotNullExpressionValue(
                            appWidgetManager,
                            "getInstance(...)"
                    );
                    WidgetPrefsKt.updateHabitWidget(
                            appContext,
                            appWidgetManager,
                            appWidgetId
                    );
                }
                break;
        }
    }

    /**
     * Starts the activity and catches any RuntimeException, such as ActivityNotFoundException. The
     * failure is logged and swallowed, so a failed launch never crashes the receiver; the tap
     * simply does nothing.
     */
    public static final void startActivitySafely(
            Context context,
            Intent intent) {

        try {
            Log.i(
                    "SyvavoWidgetActions",
                    "starting activity for widget action: " + intent.getData()
            );
            context.startActivity(intent);
        } catch (RuntimeException e) {
            Log.w(
                    "SyvavoWidgetActions",
                    "failed to start activity for widget action",
                    e
            );
        }
    }
}
