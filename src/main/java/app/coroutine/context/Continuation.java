/*
 * Callback that receives a coroutine's result and exposes the context it runs in.
 */
package app.coroutine.context;

public interface Continuation {
    void resumeWith(Object result);

    CoroutineContext getContext();
}
