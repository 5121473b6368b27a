package app.widget;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CoroutineDispatcher;

public final class ItemMapper implements Function1 {
    public final int kind;

    public ItemMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object it) {
        // Kind 0 prefixes a string with a bullet; any other kind passes the element through only
        // when it is a CoroutineDispatcher and otherwise returns null.
        switch (this.kind) {
            case 0:
                String str = (String) it;
                Intrinsics.checkNotNullParameter(str, "it");
                return "• ".concat(str);
            default:
                CoroutineContext.Element element = (CoroutineContext.Element) it;
                if (element instanceof CoroutineDispatcher) {
                    return element;
                }
                return null;
        }
    }
}
