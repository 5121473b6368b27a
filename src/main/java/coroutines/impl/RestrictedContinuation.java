/*
 * Continuation frame with no context of its own: getContext always returns the empty context. Each
 * step rethrows a failed result through Verifier.throwOnFailure and otherwise returns the result
 * unchanged.
 */
package coroutines.impl;

import base.Verifier;

import app.coroutine.context.Continuation;
import app.coroutine.context.CoroutineContext;
import app.coroutine.context.EmptyCoroutineContext;

import frames.BaseFrame;

public final class RestrictedContinuation extends BaseFrame {
    @Override
    public final CoroutineContext getContext() {
        return EmptyCoroutineContext.INSTANCE;
    }

    @Override
    public final Object invokeStep(Object result) {
        Verifier.throwOnFailure(result);

        return result;
    }

    public RestrictedContinuation(Continuation completion) {
        super(completion);
    }
}
