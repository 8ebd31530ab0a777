/*
 * Wraps a source so that its downstream observer gets a single boolean result, while errors are
 * forwarded unchanged. BooleanObserver sits between source and downstream and passes itself down
 * as the controller, so reset and isReady go straight to the upstream controller.
 */
package unnamed;

/**
 * Emits true when the source completes without a value and false when it delivers one.
 */
public final class BooleanSingleOperator extends SourceOperator {

        public BooleanSingleOperator(ValueSource source) {
            super(source);
        }

        @Override
        public void subscribeActual(ResultObserver observer) {
            source.subscribe(new BooleanObserver(observer));
        }

        public static final class BooleanObserver
                implements ResultObserver, Controller2 {

            public final ResultObserver downstream;

            public Controller2 upstream;

            public BooleanObserver(ResultObserver downstream) {
                this.downstream = downstream;
            }

            @Override

            public void onSubscribe(Controller2 d) {
                // Only a controller accepted by ControllerHelper.setOnce is kept and announced
                // downstream.
                if (ControllerHelper.setOnce(this.upstream, d)) {
                    this.upstream = d;

                    downstream.onSubscribe(this);
                }
            }

            @Override

            public void reset() {
                    upstream.reset();
            }

            @Override

            public boolean isReady() {
                return upstream.isReady();
            }

            @Override
            public void onComplete() {
                downstream.onSuccess(true);
            }

            @Override
            public void onError(Throwable e) {
                downstream.onError(e);
            }

            @Override
            public void onSuccess(Object t) {
                // The value itself is discarded; only its arrival decides the result.
                downstream.onSuccess(false);
            }
        }
    }
