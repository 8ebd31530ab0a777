/*
 * Joins ObserverBase with the ValueObserver interface and adds no members.
 */
package unnamed;

public abstract class CallbackBase extends ObserverBase implements ValueObserver {
}
