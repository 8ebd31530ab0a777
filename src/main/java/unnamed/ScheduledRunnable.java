/*
 * Timed task that runs a wrapped Runnable and then notifies its task context through afterTask.
 */
package unnamed;

public final class ScheduledRunnable extends TimedTask {
  public final Runnable runnable;

  public ScheduledRunnable(Runnable runnable, long submissionTime, TaskContext taskContext) {
     super(submissionTime, taskContext);
    this.runnable = runnable;
  }

  @Override
  public void run() {
    try {
      runnable.run();
    }  finally {
       taskContext.afterTask();
    }
  }

  @Override
  public String toString() {
    return "Task[" + DebugStrings.classSimpleName(runnable) + '@' + DebugStrings.hexAddress(runnable) + ", "
        + submissionTime + ", "
        + taskContext + ']';
  }
}
