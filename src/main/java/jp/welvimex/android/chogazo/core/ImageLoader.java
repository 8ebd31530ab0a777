package jp.welvimex.android.chogazo.core;

import android.os.Handler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs load tasks (reading page image sizes) on a background thread; each task hands its result
 * to its callback on the handler it was made with, unless it was cancelled.
 */
public class ImageLoader {
    public interface LoadResultCallback {
        void onResult(Object result);
    }

    public abstract static class LoadTask implements Runnable {
        private final Handler handler;
        private final LoadResultCallback callback;
        private volatile boolean cancelled;

        protected LoadTask(Handler handler, LoadResultCallback callback) {
            this.handler = handler;
            this.callback = callback;
        }

        /** Does the work on the loader's thread; calls setResult with what it got. */
        protected abstract void execute();

        protected final void setResult(final Object result) {
            if (!cancelled) {
                handler.post(() -> {
                    if (!cancelled) {
                        callback.onResult(result);
                    }
                });
            }
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public final void run() {
            if (!cancelled) {
                execute();
            }
        }
    }

    private ExecutorService executor = Executors.newSingleThreadExecutor();

    public void enqueue(LoadTask task) {
        executor.execute(task);
    }

    /** Drops every task not yet run; a task already running is not delivered if it was cancelled. */
    public void cancelAll() {
        executor.shutdownNow();
        executor = Executors.newSingleThreadExecutor();
    }
}
