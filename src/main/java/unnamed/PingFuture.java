/*
 * Tracks the outcome of one ping and hands it to callbacks, each run on the executor it was
 * registered with. Callbacks added before the ping finishes wait in an insertion-ordered map.
 * Whichever of complete() or failed() runs first marks the ping finished under the lock, detaches
 * that map, and then dispatches every waiting callback outside the lock. Callbacks added later are
 * dispatched at once with the stored outcome. A null result after completion means success, with
 * the round-trip time read from the stopwatch.
 */
package unnamed;

import com.google.common.base.Stopwatch;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Holds ping callbacks and runs each of them once the ping completes or fails. */
public class PingFuture {
  public static final Logger logger = Logger.getLogger(PingFuture.class.getName());
  public final long timeoutNanos;
  public final Stopwatch stopwatch;
  /**
   * Set only once, by whichever of complete() or failed() wins. Once it is set, listeners is null
   * and no callback is queued.
   */
  public boolean completed;
  public long completedNanos;
  /**
   * Stays null on success, so addCallback can tell the two outcomes apart.
   */
  public GrpcStatus result;
  /**
   * Maps each callback to its executor, and dispatch follows registration order. Adding the same
   * callback again replaces its executor instead of queuing it twice.
   */
  public Map listeners = new LinkedHashMap();

  public PingFuture(long timeoutNanos, Stopwatch stopwatch) {
    this.timeoutNanos = timeoutNanos;
    this.stopwatch = stopwatch;
  }

  public static Runnable successTask(
      final StreamTransport.PingCallback callback, final long roundTripNanos) {
    return new Runnable() {
      @Override
      public void run() {
        callback.onSuccess(roundTripNanos);
      }
    };
  }

  public static Runnable failureTask(
      final StreamTransport.PingCallback callback, final GrpcStatus failure) {
    return new Runnable() {
      @Override
      public void run() {
        callback.onFailure(failure);
      }
    };
  }

  /** Runs the task on the executor, logging instead of throwing when it is rejected. */
  public static void execute(Executor executor, Runnable runnable) {
    try {
      executor.execute(runnable);
    } catch (Throwable e) {
      logger.log(Level.SEVERE, "Failed to execute PingCallback", e);
    }
  }

  public static void notifyFailed(
      StreamTransport.PingCallback callback, Executor executor, GrpcStatus failure) {
    execute(executor, failureTask(callback, failure));
  }

  /** Registers a callback, or runs it at once when the ping has already finished. */
  public void addCallback(StreamTransport.PingCallback callback, Executor executor) {
    Runnable runnable;
    synchronized (this) {
      if (!completed) {
        listeners.put(callback, executor);
        return;
      }
      GrpcStatus failure = this.result;
      runnable =
          failure != null ? failureTask(callback, failure) : successTask(callback, completedNanos);
    }
    // Dispatched after leaving the synchronized block, so the executor never runs while this
    // object's monitor is held.
    execute(executor, runnable);
  }

  /** Completes the ping successfully; returns false when it had already finished. */
  public boolean complete() {
    long elapsed;
    Map callbacks;
    synchronized (this) {
      if (completed) {
        return false;
      }
      completed = true;
      // The elapsed time at completion is the round-trip time given to every callback, now and
      // later.
      elapsed = completedNanos = stopwatch.elapsed(TimeUnit.NANOSECONDS);
      callbacks = this.listeners;
      // Detaching the map under the lock gives the loop below sole use of it, while late callers
      // take the completed branch.
      this.listeners = null;
    }
    for (Map.Entry entry : (Set<Map.Entry>) callbacks.entrySet()) {
      execute(
          (Executor) entry.getValue(),
          successTask((StreamTransport.PingCallback) entry.getKey(), elapsed));
    }
    return true;
  }

  /** Fails the ping unless it has already finished. */
  public void failed(GrpcStatus failure) {
    Map callbacks;
    synchronized (this) {
      if (completed) {
        return;
      }
      completed = true;
      this.result = failure;
      callbacks = this.listeners;
      this.listeners = null;
    }
    for (Map.Entry entry : (Set<Map.Entry>) callbacks.entrySet()) {
      notifyFailed(
          (StreamTransport.PingCallback) entry.getKey(), (Executor) entry.getValue(), failure);
    }
  }

  public long getTimeoutNanos() {
    return timeoutNanos;
  }
}
