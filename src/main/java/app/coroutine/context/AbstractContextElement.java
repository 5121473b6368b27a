/*
 * Base for a context element that is also a one-entry context of its own. It keeps the key it was
 * built with and passes get, minusKey and plus to Verifier helpers.
 */
package app.coroutine.context;

import base.Verifier;

import functions.BinaryFunction;

public abstract class AbstractContextElement implements Element {
    public final Key key;

    public AbstractContextElement(Key key2) {
        this.key = key2;
    }

    @Override
    public final Key getKey() {
        return this.key;
    }

    @Override
    public Element get(Key key) {
        return Verifier.getElement(this, key);
    }

    @Override
    public CoroutineContext minusKey(Key key) {
        return Verifier.minusKeyOf(this, key);
    }

    @Override
    public final CoroutineContext plus(CoroutineContext coroutineContext) {
        return Verifier.plusContext(this, coroutineContext);
    }

    @Override
    public final Object fold(Object accumulator, BinaryFunction operation) {
        // A single element folds in one step: the operation receives the accumulator and this
        // element.
        return operation.invoke(accumulator, this);
    }
}
