/*
 * Continuation frame that passes its given context to ContextFrame. Each step rethrows a failed
 * result and returns any other result as is.
 */
package coroutines.impl;

import base.Verifier;

import app.coroutine.context.Continuation;
import app.coroutine.context.CoroutineContext;

import frames.ContextFrame;

public final class RestrictedContinuationWithContext extends ContextFrame {
    @Override
    public final Object invokeStep(Object result) {
        Verifier.throwOnFailure(result);

        return result;
    }

    public RestrictedContinuationWithContext(Continuation completion, CoroutineContext __context) {
        super(completion, __context);
    }
}
