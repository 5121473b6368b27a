/*
 * Runs the fade-out inside a broadcast receiver's async work. Any Throwable it throws is logged
 * under the SyvavoWidgetActions tag instead of propagating. pendingResult.finish() runs in every
 * case.
 */
package app.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope

internal suspend fun widgetChoreography(
    context: Context,
    pendingResult: BroadcastReceiver.PendingResult,
    itemId: String,
    prepareAction: (Context) -> Unit,
    immediate: Boolean
) {
    try {
        fadeOutCoroutine(context, itemId, prepareAction, immediate)
    } catch (t: Throwable) {
        Log.w("SyvavoWidgetActions", "widget choreography failed", t)
    } finally {
        // Runs only after the fade-out's delays and writes end, so the broadcast stays held until
        // the choreography is over.
        pendingResult.finish()
    }
}

/** What the widget action receiver launches: runs [widgetChoreography] with [fadeOut]'s values. */
class WidgetChoreography(
    private val fadeOut: FadeOutCoroutine,
    private val context: Context,
    private val pendingResult: BroadcastReceiver.PendingResult
) : suspend (CoroutineScope) -> Unit {
    /**
     * Lets an instance be passed wherever a suspend CoroutineScope block is expected.
     */
    override suspend fun invoke(scope: CoroutineScope) =
        widgetChoreography(context, pendingResult, fadeOut.itemId, fadeOut.prepareAction, fadeOut.immediate)
}
