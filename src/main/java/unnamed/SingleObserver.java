/*
 * Receives a controller on subscribe, then success with a value, completion, or an error.
 */
package unnamed;

public interface SingleObserver {
    void onComplete();
    void onError(Throwable throwable);
    void onSubscribe(Controller2 controller);
    void onSuccess(Object obj);
}
