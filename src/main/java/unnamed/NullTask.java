/*
 * Shared do-nothing task: handling an event only completes the observer, and call returns null.
 */
package unnamed;

public final class NullTask extends BaseTask implements ResultCallable {
  public static final BaseTask NOOP_INSTANCE = new NullTask();

  @Override
  public void handleEvent(ResultObserver observer) {
    ObserverUtils.complete(observer);
  }

  @Override
  public Object call() {
    return null;
  }
}
