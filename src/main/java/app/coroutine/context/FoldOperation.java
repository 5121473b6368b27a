/*
 * Folding step whose behaviour is chosen by the kind number given at construction, so one class
 * serves several folds over context elements. Kind 0 joins element strings, kind 1 merges an
 * element into a context and keeps any interceptor outermost, kinds 2 and 3 add the element to the
 * accumulated context, and kind 5 counts calls.
 */
package app.coroutine.context;

import checks.NullChecks;

import functions.BinaryFunction;

import state.StateHolder;

import tracking.TrackedElement;

public final class FoldOperation implements BinaryFunction {
    public final int kind;

    public FoldOperation(int i) {
        this.kind = i;
    }

    @Override
    public final Object invoke(Object acc, Object obj) {
        switch (this.kind) {
            case 0:
                String acc2 = (String) acc;
                Element element = (Element) obj;
                NullChecks.checkParameter(acc2, "acc");
                NullChecks.checkParameter(element, "element");
                // Example: folding from "" over elements A and then B gives "A" and then "A, B";
                // the first element adds no separator.
                String str = acc2.length() == 0 ? element.toString() : acc2 + ", " + element;
                return str;
            case 1:
                CoroutineContext acc3 = (CoroutineContext) acc;
                Element element2 = (Element) obj;
                NullChecks.checkParameter(acc3, "acc");
                NullChecks.checkParameter(element2, "element");
                CoroutineContext result = element2;
                // The element's key is removed first, so an element in acc with the same key is
                // replaced rather than duplicated. If nothing else remains, the element alone is
                // the result.
                CoroutineContext minusKey = acc3.minusKey(element2.getKey());
                CoroutineContext coroutineContext = EmptyCoroutineContext.INSTANCE;
                if (minusKey != coroutineContext) {
                    // A found interceptor is moved to the outer CombinedContext node, with the new
                    // element and the rest of the context nested inside it.
                    Interceptor fold = (Interceptor) minusKey.get(InterceptorKey.INSTANCE);
                    if (fold == null) {
                        result = new CombinedContext(element2, minusKey);
                    } else {
                        CoroutineContext combinedContext = minusKey.minusKey(InterceptorKey.INSTANCE);
                        if (combinedContext == coroutineContext) {
                            result = new CombinedContext(fold, result);
                        } else {
                            result = new CombinedContext(fold, new CombinedContext(element2, combinedContext));
                        }
                    }
                }
                return result;
            case 2:
                return ((CoroutineContext) acc).plus((Element) obj);
            case 3:
                return ((CoroutineContext) acc).plus((Element) obj);
            case 4:
                ((Boolean) acc).booleanValue();
                return acc;
            case 5:
                return Integer.valueOf(((Integer) acc).intValue() + 1);
            case 6:
                // Example: starting from 0, the first tracked element becomes acc. The second
                // finds a non-Integer acc, so it starts from 1 and yields 2, and the third yields
                // 3. Untracked elements leave acc unchanged.
                if (((Element) obj) instanceof TrackedElement) {
                    int i = 1;
                    if (acc instanceof Integer) {
                        i = (Integer) acc;
                    }
                    if (i == 0) {
                        acc = obj;
                    } else {
                        acc = i + 1;
                    }
                }
                return acc;
            case 7:
                TrackedElement e = (TrackedElement) acc;
                Element element5 = (Element) obj;
                // Only the first TrackedElement is kept; once acc is non-null it passes through
                // unchanged.
                if (e == null) {
                    e = null;
                    if (element5 instanceof TrackedElement) {
                        e = (TrackedElement) element5;
                    }
                }
                return e;
            default:
                StateHolder state = (StateHolder) acc;
                return state;
        }
    }
}
