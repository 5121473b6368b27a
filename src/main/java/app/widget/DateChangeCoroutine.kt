package app.widget

import android.content.BroadcastReceiver
import android.content.Context
import kotlinx.coroutines.CoroutineScope

/** Redraws the today, project and habit widgets after a date change, then finishes the broadcast. */
class DateChangeCoroutine(
    private val context: Context,
    private val pendingResult: BroadcastReceiver.PendingResult
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            refreshTodayWidgets(context)
            refreshProjectWidgets(context)
            refreshHabitWidgets(context)
        } finally {
            pendingResult.finish()
        }
    }
}
