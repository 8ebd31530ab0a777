/*
 * Supplies the shared task schedulers, each built through a SchedulerHooks init call that receives
 * a Callable rather than the scheduler itself. Each Callable returns a scheduler from a holder
 * class, whose static field is created when that holder is first loaded. The computation and io
 * accessors pass the stored scheduler through a hook again on every call.
 */
package unnamed;

import java.util.concurrent.Callable;

public abstract class LazyProviders {
  /**
   * The stored scheduler goes through the hook on each call, not once at class initialization.
   */
  public static TaskScheduler computation() { return SchedulerHooks.onComputationScheduler(COMPUTATION); }
  public static TaskScheduler io() { return SchedulerHooks.onIoScheduler(IO); }

  public static final TaskScheduler SINGLE = SchedulerHooks.initSingleScheduler(new SingleTask());

  public static final TaskScheduler COMPUTATION = SchedulerHooks.initComputationScheduler(new ComputationTask());

  public static final TaskScheduler IO = SchedulerHooks.initIoScheduler(new IoTask());

  /**
   * Taken directly from TrampolineScheduler, with no init hook.
   */
  public static final TaskScheduler TRAMPOLINE = TrampolineScheduler.instance();

  public static final TaskScheduler NEW_THREAD = SchedulerHooks.initNewThreadScheduler(new NewThreadTask());

  public static final class ComputationTask implements Callable {
    @Override public TaskScheduler call() {
      return ComputationHolder.DEFAULT;
    }
  }

  public static final class SingleTask implements Callable {
    @Override public TaskScheduler call() {
      return SingleHolder.DEFAULT;
    }
  }

  public static final class NewThreadTask implements Callable {
    @Override public TaskScheduler call() {
      return NewThreadHolder.DEFAULT;
    }
  }

  public static final class IoTask implements Callable {
    @Override public TaskScheduler call() {
      return IoHolder.INSTANCE;
    }
  }

  public abstract static class NewThreadHolder {
    public static final TaskScheduler DEFAULT = new NewThreadScheduler();
  }

  public abstract static class IoHolder {
    public static final TaskScheduler INSTANCE = new IoScheduler();
  }

  public abstract static class ComputationHolder {
    public static final TaskScheduler DEFAULT = new ComputationScheduler();
  }

  public abstract static class SingleHolder {
    public static final TaskScheduler DEFAULT = new SingleScheduler();
  }
}
