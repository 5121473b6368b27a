/*
 * Runs a widget fade-out in steps. It calls the given action, then calls both refresh functions,
 * marks the item as fading and waits. After that it removes the item from the stored today and
 * project snapshots, clears its fading mark, and refreshes once more. Both branches wait 600 ms in
 * total; immediate only delays the marking by 320 ms.
 */
package app.widget

import android.content.Context
import kotlinx.coroutines.delay

// Marks the item as fading out, waits for the widget animation, then drops it from the stored snapshots.
internal suspend fun fadeOutCoroutine(context: Context, itemId: String, prepareAction: (Context) -> Unit, immediate: Boolean) {
    // A blank id returns before prepareAction runs, so nothing is changed.
    if (itemId.isBlank()) return
    prepareAction(context)
    refreshTodayWidgets(context)
    refreshProjectWidgets(context)
    if (!immediate) {
        addFadingOutId(context, itemId)
        refreshTodayWidgets(context)
        refreshProjectWidgets(context)
        delay(600)
    } else {
        delay(320)
        addFadingOutId(context, itemId)
        refreshTodayWidgets(context)
        refreshProjectWidgets(context)
        delay(280)
    }
    val todayPrefs = context.getSharedPreferences("syvavo_widget_state", Context.MODE_PRIVATE)
    // A missing key is passed on as empty text; only a non-null result gets written back.
    val updatedSnapshot = removeTaskFromSnapshot(todayPrefs.getString("today_snapshot", "").orEmpty(), itemId)
    if (updatedSnapshot != null) {
        context.getSharedPreferences("syvavo_widget_state", Context.MODE_PRIVATE).edit().putString("today_snapshot", updatedSnapshot).apply()
    }
    val updatedProjectSnapshot = removeProjectTask(context.getSharedPreferences("syvavo_widget_state", Context.MODE_PRIVATE).getString("projects_snapshot", "").orEmpty(), itemId)
    if (updatedProjectSnapshot != null) {
        context.getSharedPreferences("syvavo_widget_state", Context.MODE_PRIVATE).edit().putString("projects_snapshot", updatedProjectSnapshot).apply()
    }
    val current = loadFadingOutIds(context)
    if (current.contains(itemId)) {
        // When the set becomes empty, the key is dropped instead of storing an empty serialized
        // set.
        val remainingIds = current - itemId
        context.getSharedPreferences("syvavo_widget_state", Context.MODE_PRIVATE).edit().apply {
            if (remainingIds.isEmpty()) remove("fading_out_ids") else putString("fading_out_ids", serializeIdSet(remainingIds))
        }.apply()
    }
    // This last refresh comes after every write, so it reads the reduced snapshots and fading set.
    refreshTodayWidgets(context)
    refreshProjectWidgets(context)
}

/** The item to fade out of the widgets, the action queued for it first, and whether the fade starts at once. */
class FadeOutCoroutine(val itemId: String, val prepareAction: (Context) -> Unit, val immediate: Boolean)
