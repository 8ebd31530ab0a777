/*
 * Interface combining a coroutine scope owner with a resource closer.
 */
package unnamed;

public interface ReadableSource2 extends CoroutineScopeOwner, ResourceCloser {
}
