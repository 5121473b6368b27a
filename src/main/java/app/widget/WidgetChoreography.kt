package app.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.util.Log

internal suspend fun widgetChoreography(
    context: Context,
    pendingResult: BroadcastReceiver.PendingResult,
    itemId: String,
    prepareAction: (Context) -> Unit,
    immediate: Boolean
) {
    // Any failure is only logged, so the receiver never crashes.
    try {
        fadeOutCoroutine(context, itemId, prepareAction, immediate)
    } catch (t: Throwable) {
        Log.w("SyvavoWidgetActions", "widget choreography failed", t)
    } finally {
        // Always finishes the pending result, even on failure, so the broadcast is released.
        pendingResult.finish()
    }
}
