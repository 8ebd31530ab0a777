package unnamed;

import java.util.concurrent.Callable;

public abstract class SchedulerHooks {
  /**
   * Callable로부터 Scheduler를 만들 때 적용하는 함수입니다.
   */
  public static volatile Function<Callable<Scheduler>, Scheduler> initHook;

  /**
   * Scheduler를 감쌀 때 적용하는 함수입니다.
   */
  public static volatile Function<Scheduler, Scheduler> schedulerHook;

  /**
   * initHook이 없으면 {@code scheduler}를 호출한 결과를, 있으면 initHook을 적용한 결과를 반환합니다.
   */
  public static Scheduler createScheduler(Callable<Scheduler> scheduler) {
    // Null is rejected before any hook runs.
    if (scheduler == null) {
      throw new NullPointerException("scheduler == null");
    }
    // The volatile field is read once, so a concurrent change cannot make it null between the
    // check and the call.
    Function<Callable<Scheduler>, Scheduler> f = initHook;
    if (f == null) {
      return callScheduler(scheduler);
    }
    return applySchedulerHook(f, scheduler);
  }

  /**
   * {@code f}를 {@code c}에 적용하고, 결과가 null이면 NullPointerException가 발생합니다.
   */
  public static Scheduler applySchedulerHook(
      final Function<Callable<Scheduler>, Scheduler> f,
      Callable<Scheduler> c) {
    Scheduler scheduler = (Scheduler) applyFunction(f, c);
    if (scheduler == null) {
      throw new NullPointerException("Scheduler Callable returned null");
    }
    return scheduler;
  }

  /**
   * {@code c}를 호출한 결과를 반환하며, 결과가 null이면 NullPointerException가 발생합니다.
   */
  public static Scheduler callScheduler(
      final Callable<Scheduler> c) {
    try {
      Scheduler scheduler = c.call();

      if (scheduler == null) {
        throw new NullPointerException("Scheduler Callable returned null");
      }

      return scheduler;
    } catch (Throwable e) {
      // Every failure from call(), checked exceptions and the null check above included, is
      // rethrown through Exceptions.propagate.
      throw Exceptions.propagate(e);
    }
  }

  /**
   * schedulerHook이 없으면 {@code s}를 그대로, 있으면 schedulerHook을 적용한 결과를 반환합니다.
   */
  public static Scheduler wrapScheduler(final Scheduler s) {
    if (s == null) {
      throw new NullPointerException("scheduler == null");
    }
    // Read once into a local, as in createScheduler.
    Function<Scheduler, Scheduler> f = schedulerHook;
    if (f == null) {
      return s;
    }
    return (Scheduler) applyFunction(f, s);
  }

  /**
   * Calls the associated hook function.
   * @param f the hook function
   * @param x the argument to the function
   * @param <T> the first value type
   * @param <R> the result value type
   * @return the returned value
   */
  public static <T, R> R applyFunction(
      final Function<T, R> f,
      final T x) {
    try {
      // Any Throwable from the hook, checked ones included, goes through Exceptions.propagate.
      return f.apply(x);
    } catch (Throwable e) {
      throw Exceptions.propagate(e);
    }
  }
}
