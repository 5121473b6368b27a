package app.widget;

import app.syvavo.syvavo.SyvavoDigestReceiver;

import kotlin.jvm.internal.Intrinsics;

public final class ItemMapper implements g1.l_2 {
    public final int kind;

    public ItemMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object e(Object it) {
        // Kind 0 prefixes a string with a bullet; any other kind passes the element through only
        // when it is an m1.r_2 and otherwise returns null.
        switch (this.kind) {
            case 0:
                String str = (String) it;
                // This read of the receiver's static field has no effect on the result.
                int notificationId = SyvavoDigestReceiver.notificationId;
                Intrinsics.checkNotNullParameter(str, "it");
                return "• ".concat(str);
            default:
                Z0.g_2 element = (Z0.g_2) it;
                if (element instanceof m1.r_2) {
                    return (m1.r_2) element;
                }
                return null;
        }
    }
}
