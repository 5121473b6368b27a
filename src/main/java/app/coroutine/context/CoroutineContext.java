/*
 * Set of elements indexed by key that can be looked up, folded over, reduced by key and merged.
 */
package app.coroutine.context;

import functions.BinaryFunction;

public interface CoroutineContext {
    Element get(Key key);

    Object fold(Object initial, BinaryFunction operation);

    CoroutineContext minusKey(Key key);

    CoroutineContext plus(CoroutineContext context);
}
