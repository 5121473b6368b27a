/*
 * Context element that FoldOperation fetches under InterceptorKey and keeps outermost when
 * merging.
 */
package app.coroutine.context;

public interface Interceptor extends Element {
}
