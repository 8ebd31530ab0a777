package unnamed;

import java.util.concurrent.BlockingQueue;

/**
 * A thread that takes tasks from a queue, one at a time, until quit() is called. A cancelled task
 * is skipped; a task that throws gets onError.
 */
public class WorkerThread extends Thread {
    public final BlockingQueue queue;
    private volatile boolean quitting;

    /** priority is the thread priority (Thread.MIN_PRIORITY..Thread.MAX_PRIORITY). */
    public WorkerThread(BlockingQueue queue, int priority) {
        this.queue = queue;
        setPriority(Math.max(MIN_PRIORITY, Math.min(MAX_PRIORITY, priority)));
        setDaemon(true);
    }

    public void quit() {
        quitting = true;
        interrupt();
    }

    @Override
    public void run() {
        while (!quitting) {
            Task2 task;
            try {
                task = (Task2) queue.take();
            } catch (InterruptedException e) {
                if (quitting) {
                    return;
                }
                continue;
            }
            if (task.isCancelled()) {
                continue;
            }
            try {
                process(task);
            } catch (Throwable e) {
                task.onError(e);
            }
        }
    }

    /** Runs one task; by default hands it to execute. */
    public void process(Task2 task) {
        execute(task);
    }

    public void execute(Task2 task) {
    }
}
