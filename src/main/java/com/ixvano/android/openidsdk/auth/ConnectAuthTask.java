/*
 * An AsyncTask base whose inner receiver forwards each broadcast intent into the blocking queue
 * returned by getResultQueue.
 */
package com.ixvano.android.openidsdk.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.BlockingQueue;

import android.os.AsyncTask;
import unnamed.DebugLog;

public abstract  class ConnectAuthTask extends AsyncTask {

    public class CustomTabResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                DebugLog.log("called.");
                // put blocks until the queue has room; if interrupted, the intent is dropped
                // silently.
                ConnectAuthTask.getResultQueue(null).put(intent);
            } catch (InterruptedException ignored) {
            }
        }
    }
    public static BlockingQueue<Intent> getResultQueue(ConnectAuthTask task) {

        throw null;
    }

}
