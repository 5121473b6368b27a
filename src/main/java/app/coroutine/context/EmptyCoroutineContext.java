/*
 * Context with no elements: lookups find nothing, folding returns the initial value untouched,
 * removing a key returns the same instance, and adding a context returns that context.
 */
package app.coroutine.context;

import checks.NullChecks;

import functions.BinaryFunction;

import java.io.Serializable;

public final class EmptyCoroutineContext implements CoroutineContext, Serializable {
    /**
     * Shared instance; FoldOperation tests for emptiness by comparing against this exact object,
     * so a separately built empty context would not match.
     */
    public static final EmptyCoroutineContext INSTANCE = new EmptyCoroutineContext();

    @Override
    public final Element get(Key key) {
        NullChecks.checkParameter(key, "key");

        return null;
    }

    @Override
    public final Object fold(Object initial, BinaryFunction operation) {
        return initial;
    }

    @Override
    public final CoroutineContext minusKey(Key key) {
        NullChecks.checkParameter(key, "key");

        return this;
    }

    @Override
    public final String toString() {
        return "EmptyCoroutineContext";
    }

    @Override
    public final CoroutineContext plus(CoroutineContext context) {
        NullChecks.checkParameter(context, "context");

        return context;
    }

    @Override
    public final int hashCode() {
        return 0;
    }
}
