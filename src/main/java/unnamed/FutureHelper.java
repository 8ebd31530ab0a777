/*
 * Wraps a Future in a FutureRunnable and enqueues it on the given TaskQueue.
 */
package unnamed;

import java.util.concurrent.Future;

public abstract class FutureHelper {
	public static final void attachFuture(TaskQueue queue, Future f) {
		FutureRunnable fr = new FutureRunnable(f);
		queue.enqueue(fr);
	}
}
