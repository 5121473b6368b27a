package app.widget;

import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;

import app.syvavo.syvavo.SyvavoOverlayActivity;

import io.flutter.plugin.common.MethodChannel;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * Колбэк анимации IME: на каждом шаге отправляет в канал активности
 * текущую нижнюю высоту клавиатуры ("imeInset").
 */
public final class ImeInsetCallback extends WindowInsetsAnimation.Callback {
    public final SyvavoOverlayActivity activity;

    public ImeInsetCallback(SyvavoOverlayActivity activity) {
        // This mode lets the animation keep being dispatched to child views.
        super(DISPATCH_MODE_CONTINUE_ON_SUBTREE);
        this.activity = activity;
    }

    @Override
    public final WindowInsets onProgress(WindowInsets insets, List runningAnimations) {
        Intrinsics.checkNotNullParameter(insets, "insets");
        Intrinsics.checkNotNullParameter(runningAnimations, "animations");
        MethodChannel channel = this.activity.overlayChannel;
        if (channel != null) {
            channel.invokeMethod("imeInset", Integer.valueOf(insets.getInsets(WindowInsets.Type.ime()).bottom), null);
        }
        return insets;
    }
}
