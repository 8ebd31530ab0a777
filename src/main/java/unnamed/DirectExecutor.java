/*
 * Runs each submitted task at once on the caller's thread, through one shared instance.
 */
package unnamed;

import java.util.concurrent.Executor;

public final class DirectExecutor implements Executor {

  public static final DirectExecutor INSTANCE = new DirectExecutor();

  @Override
  public void execute(Runnable command) {
    command.run();
  }
}
