package app.syvavo.syvavo;

import a.a_2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import h1.Intrinsics;

import app.widget.DateChangeCoroutine;

import m1.C_2;
import m1.g0_2;
import m1.v_2;

import r1.d_2;

/**
 * Refreshes the widgets in the background when the date changes.
 */
public final class SyvavoWidgetDateChangeReceiver extends BroadcastReceiver {
    /**
     * Shared scope lets the refresh continue after onReceive returns.
     */
    public static final d_2 scope = v_2.a(a_2.J(new g0_2(), C_2.a));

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

        // Every broadcast is handled regardless of action; the coroutine must finish this result.
        BroadcastReceiver.PendingResult result = this.goAsync();
        Context appContext = context.getApplicationContext();
        DateChangeCoroutine coroutine = new DateChangeCoroutine(appContext, result, null);

        v_2.i(scope, coroutine);
    }
}
