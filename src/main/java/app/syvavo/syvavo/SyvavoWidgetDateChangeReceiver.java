/*
 * Refreshes widget data after a date-change broadcast without blocking the main thread. onReceive
 * checks neither the intent's action nor its contents. It calls goAsync, then launches
 * DateChangeCoroutine on a static supervisor scope on the IO dispatcher, passing the application
 * context and the PendingResult. The method returns at once while the coroutine continues.
 */
package app.syvavo.syvavo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

import app.widget.DateChangeCoroutine;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

/**
 * Refreshes the widgets in the background when the date changes.
 */
public final class SyvavoWidgetDateChangeReceiver extends BroadcastReceiver {
    /**
     * Static, so it outlives the receiver instance. SupervisorJob keeps one failed refresh from
     * cancelling later ones, and the scope is never cancelled.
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

        // goAsync is called before launch, so the coroutine receives the PendingResult; the
        // broadcast stays pending until finish() is called on it.
        BroadcastReceiver.PendingResult result = this.goAsync();
        Context appContext = context.getApplicationContext();
        DateChangeCoroutine coroutine = new DateChangeCoroutine(appContext, result);

        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, coroutine);
    }
}
