/*
 * Declares the callbacks an observer receives: a controller on subscribe, items, completion and
 * errors.
 */
package unnamed;

public interface ValueObserver {
    void onSubscribe(Controller2 controller);
    void onNext(Object item);
    void onComplete();
    void onError(Throwable error);
}
