/*
 * Runs log maintenance on LogThread: it removes stored log files, resends stored files through
 * LogSender, and sends the current in-memory log with an error code. sendLog suspends LogStacker
 * so no new lines are stacked while the end line is added and the upload runs, then resumes it. A
 * class-wide counter, changed only under the class lock, caps the upload threads running at once
 * at PROCESS_LIMIT.
 */
package com.ixvano.android.danimeapp.log;

import android.content.Context;

/**
 * Manages sending, resending and removing of error logs.
 */
public class ErrorLogManager {

    private static final int PROCESS_LIMIT = 5;
    /**
     * Number of upload threads started by sendLog that have not finished; read and changed only
     * while holding the ErrorLogManager class lock.
     */
    private static int sProcessCount = 0;

    private final Context mContext;

    /**
     * Constructor.
     *
     * @param context Context
     */
    public ErrorLogManager(Context context) {
        mContext = context;
    }

    /**
     * Remove been stored files.
     */
    public void removeFiles() {
        LogThread.Companion.dispatch(new Runnable() {
            @Override
            public void run() {
                LogFileHelper.removeAllLog(mContext);
            }
        });
    }

    /**
     * Resend been stored files.
     */
    public void resend() {
        LogThread.Companion.dispatch(new Runnable() {
            @Override
            public void run() {
                new LogSender(mContext).sendFiles();
            }
        });
    }

    /**
     * Send error log.
     *
     * @param errorCode Error Code
     */
    public void sendLog(final String errorCode) {
        LogThread.Companion.dispatch(new Runnable() {
            @Override
            public void run() {
                // Suspend before adding the end line so lines stacked by other callers can't land
                // after it; appendEndLine writes directly, so it still gets in while suspended.
                LogStacker.getInstance().stop();
                LogStacker.getInstance().appendEndLine(errorCode);
                synchronized (ErrorLogManager.class) {
                    // With five uploads running, this call resumes stacking and returns; its end
                    // line stays in the buffer and goes out with the next send.
                    if (sProcessCount >= PROCESS_LIMIT) {
                        LogStacker.getInstance().start();
                        Log.v("error log process limit over. limit=" + PROCESS_LIMIT + ", c=" + sProcessCount);
                        return;
                    }
                    sProcessCount++;
                }
                // Send on a separate thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        new LogSender(mContext).send();
                        // Resume only after send has read and cleared the buffer, so the uploaded
                        // log ends with the error code line.
                        LogStacker.getInstance().start();
                        synchronized (ErrorLogManager.class) {
                            sProcessCount--;
                        }
                    }
                }).start();
            }
        });
    }
}
