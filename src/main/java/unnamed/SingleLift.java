/*
 * Exposes a single-value source as a FlowSource. Each subscriber is wrapped in a LiftedObserver
 * that stores the upstream handle, passes errors on, and completes the deferred subscription with
 * the one success value.
 */
package unnamed;

public final class SingleLift extends FlowSource {
  public final ValueSource source;

  public SingleLift(ValueSource source) {
    this.source = source;
  }

  @Override
  public void subscribeActual(ValueSubscriber subscriber) {
    source.subscribe(new LiftedObserver(subscriber));
  }

  public static final class LiftedObserver extends DeferredValueSubscription
  implements ValueObserver {

    public Controller2 upstream;

    public LiftedObserver(ValueSubscriber subscriber) {
      super(subscriber);
    }

    @Override
    public void onSubscribe(Controller2 disposable) {
      // The observer keeps the handle and hands itself downstream only when validate accepts;
      // otherwise neither happens.
      if (DisposableChecks.validate(upstream, disposable)) {
        upstream = disposable;

        downstream.onSubscribe(this);
      }
    }

    @Override
    public void cancel() {
      super.cancel();
      upstream.reset();
    }

    @Override
    public void onError(Throwable error) {
      downstream.onError(error);
    }

    @Override
    public void onSuccess(Object value) {
      complete(value);
    }
  }
}
