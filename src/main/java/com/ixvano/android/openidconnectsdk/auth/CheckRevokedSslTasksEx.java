/*
 * Runs the parent task's background check on its own single-thread executor and gives up once
 * timeoutSeconds have passed. commonDoInBackground records a timeout in the shared timedOut flag.
 * commonOnPostExecute later passes the boolean result and that flag to the callback, but only when
 * the callback implements CheckResultListener.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.content.Context;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import unnamed.AppLogger;

public class CheckRevokedSslTasksEx extends AuthBrowserTask {
    public final int timeoutSeconds;
    /**
     * Set only when the wait times out in commonDoInBackground, and read in commonOnPostExecute;
     * nothing in this class clears it.
     */
    public boolean timedOut = false;

    public CheckRevokedSslTasksEx(
            Context applicationContext,
            String targetUrl,
            TaskCallback callback,
            int timeoutSeconds
    ) {
        super(applicationContext, targetUrl, callback);
        AppLogger.logConstructor("CheckRevokedSslTasksEx", "CheckRevokedSslTasksEx", this,
                applicationContext, targetUrl, callback, timeoutSeconds);

        this.timeoutSeconds = timeoutSeconds;
    }

    // Runs the parent check on a worker thread and gives up after timeoutSeconds
    @Override
    public boolean commonDoInBackground() {
        AppLogger.logMethodStart("CheckRevokedSslTasksEx", "commonDoInBackground", this);
        // Stays false after a timeout or an exception. timedOut marks the timeout case, but an
        // exception looks the same as a plain false result.
        boolean res = false;

        ExecutorService executor = Executors.newSingleThreadExecutor();

        FutureTask<Boolean> future = new FutureTask<>(
                new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        // The qualified super call reaches the parent implementation; a plain
                        // commonDoInBackground() call here would recurse into this override.
                        return CheckRevokedSslTasksEx.super.commonDoInBackground();
                    }
                }

        );

        executor.execute(future);

        try {
            // Blocks for at most timeoutSeconds; with zero or a negative value, get times out at
            // once unless the task has already finished.
            res = future.get(timeoutSeconds, TimeUnit.SECONDS);

        } catch (final TimeoutException e) {
            // Interrupts the worker thread; whether the parent check actually stops depends on it
            // responding to interruption.
            future.cancel(true);
            AppLogger.logWarning("CheckRevokedSslTasksEx", "commonDoInBackground",
                    new Object[]{"Timeout : " + e.getLocalizedMessage()});
            timedOut = true;

        } catch (Exception e) {
            AppLogger.logMethodError("CheckRevokedSslTasksEx", "commonDoInBackground",
                    e.getLocalizedMessage());

        } finally {
            // Does not wait for the worker, so the calling thread returns promptly even after a
            // timeout.
            executor.shutdown();
        }

        AppLogger.logMethodEndWithResult("CheckRevokedSslTasksEx", "commonDoInBackground", this, res);
        return res;
    }

    @Override
    public void commonOnPostExecute(Boolean res) {
        AppLogger.logMethodStart("CheckRevokedSslTasksEx", "commonOnPostExecute", this);
        if (callback instanceof CheckResultListener) {
            ((CheckResultListener) callback).onResult(res, timedOut);
        }
        AppLogger.logMethodEnd("CheckRevokedSslTasksEx", "commonOnPostExecute", this);
    }


    public interface CheckResultListener extends TaskCallback {

        /**
         * An empty default, so listeners only need to implement onResult.
         */
        @Override
        default void onStart(boolean accessResult) {
        }

        void onResult(boolean checkResult, boolean timedOut);
    }

}
