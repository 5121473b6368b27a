/*
 * Keeps a queue of widget actions as a JSON array string under "pending" in the
 * "syvavo_widget_actions" preferences. enqueue reads the array, appends an entry with action,
 * taskId and token, and writes it back, while the readers parse the same string and collect task
 * ids from it. enqueue and both id readers are synchronized on the instance that callers reach
 * through INSTANCE, so an enqueue's read-modify-write runs whole with respect to them.
 */
package app.widget;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Очередь действий, нажатых на виджете, в SharedPreferences
 * "syvavo_widget_actions". Запись с уже известным непустым токеном
 * повторно не добавляется.
 */
public final class PendingActions {
    public static final PendingActions INSTANCE = new PendingActions();

    public synchronized void enqueue(Context context, String action, String taskId, String token) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(taskId, "taskId");
        Intrinsics.checkNotNullParameter(token, "token");
        SharedPreferences prefs = context.getSharedPreferences("syvavo_widget_actions", Context.MODE_PRIVATE);
        String raw = prefs.getString("pending", null);
        if (raw == null) {
            raw = "[]";
        }
        JSONArray array;
        try {
            array = new JSONArray(raw);
        } catch (Throwable th) {
            // An unparsable stored value is replaced by an empty array, so the entries it held are
            // dropped when this call writes back.
            array = new JSONArray();
        }
        // The duplicate check runs only for a non-empty token: a matching token returns without
        // writing, and entries with an empty token are always appended.
        if (token.length() > 0) {
            int length = array.length();
            for (int i = 0; i < length; i++) {
                JSONObject existing = array.optJSONObject(i);
                if (existing != null && Intrinsics.areEqual(existing.optString("token"), token)) {
                    return;
                }
            }
        }
        JSONObject entry = new JSONObject();
        try {
            entry.put("action", action);
            entry.put("taskId", taskId);
            entry.put("token", token);
        } catch (JSONException e) {
            // Rethrows the checked JSONException unchanged without declaring it.
            throw sneakyThrow(e);
        }
        array.put(entry);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putString("pending", array.toString()).apply();
    }

    /**
     * Returns only the array's object elements, in order; a missing or unparsable value gives an
     * empty list.
     */
    public static List loadPending(Context context) {
        String raw = context.getSharedPreferences("syvavo_widget_actions", Context.MODE_PRIVATE).getString("pending", null);
        List empty = CollectionsKt.emptyList();
        if (raw == null) {
            return empty;
        }
        JSONArray array;
        try {
            array = new JSONArray(raw);
        } catch (Throwable th) {
            return empty;
        }
        ArrayList builder = new ArrayList(10);
        int length = array.length();
        for (int i = 0; i < length; i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null) {
                builder.add(obj);
            }
        }
        return builder;
    }

    public synchronized Set pendingTaskIds(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Iterable entries = loadPending(context);
        ArrayList taskIds = new ArrayList();
        Iterator it = entries.iterator();
        while (it.hasNext()) {
            // optString gives an empty string for a missing taskId, and the blank check then drops
            // it.
            String taskId = ((JSONObject) it.next()).optString("taskId");
            if (StringsKt.isBlank(taskId)) {
                taskId = null;
            }
            if (taskId != null) {
                taskIds.add(taskId);
            }
        }
        // Duplicates collapse in the set: entries complete/a, complete/a and other/b give {a, b}
        // here and {a} from completedTaskIds.
        return CollectionsKt.toSet(taskIds);
    }

    public synchronized Set completedTaskIds(Context context) {
        Iterable entries = loadPending(context);
        ArrayList completeEntries = new ArrayList();
        Iterator it = entries.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            // Only entries whose action is exactly "complete" count.
            if (Intrinsics.areEqual(((JSONObject) next).optString("action"), "complete")) {
                completeEntries.add(next);
            }
        }
        ArrayList taskIds = new ArrayList();
        Iterator it2 = completeEntries.iterator();
        while (it2.hasNext()) {
            String taskId = ((JSONObject) it2.next()).optString("taskId");
            if (StringsKt.isBlank(taskId)) {
                taskId = null;
            }
            if (taskId != null) {
                taskIds.add(taskId);
            }
        }
        return CollectionsKt.toSet(taskIds);
    }

    // Пробрасывает проверяемое исключение без объявления в сигнатуре.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable leaves unchanged; the return type lets callers
        // write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
