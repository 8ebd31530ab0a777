/*
 * Emits one fixed value: each subscriber gets an already-disposed handle and then onSuccess with
 * the value, which call also returns synchronously.
 */
package unnamed;

public final class ConstantSingle extends AbstractSingle implements ResultCallable {
    public final Object value;

    @Override
    public void subscribeActual(ValueObserver observer) {
        observer.onSubscribe(DisposableFactory.disposed());
        observer.onSuccess(this.value);
    }

    public ConstantSingle(Object value) {
        this.value = value;
    }

    @Override
    public Object call() {
        return this.value;
    }
}
