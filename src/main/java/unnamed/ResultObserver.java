/*
 * Observer callbacks for the subscription, each value, completion and errors.
 */
package unnamed;

public interface ResultObserver {
    void onNext(Object value);
    void onSubscribe(Subscription subscription);
    void onComplete();
    void onError(Throwable err);
}
