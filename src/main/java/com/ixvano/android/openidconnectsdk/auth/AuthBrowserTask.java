package com.ixvano.android.openidconnectsdk.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.BrowserUtils;

/**
 * Checks the certificate of the URL the browser is about to open (OCSP, BrowserUtils
 * checkRevokedSsl) off the main thread and reports the result on the main thread. The task starts
 * itself once it is constructed.
 */
public class AuthBrowserTask {

    /** Receives true when the certificate is not reported revoked. */
    public interface TaskCallback {
        void onStart(boolean accessResult);
    }

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public final Context context;
    public final String url;
    public final TaskCallback callback;

    public AuthBrowserTask(Context context, String url, TaskCallback callback) {
        this.context = context.getApplicationContext();
        this.url = url;
        this.callback = callback;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // Started from the main looper, so a subclass constructor has finished before the check runs.
        mainHandler.post(() -> EXECUTOR.execute(() -> {
            final boolean result = commonDoInBackground();
            mainHandler.post(() -> commonOnPostExecute(result));
        }));
    }

    public boolean commonDoInBackground() {
        return BrowserUtils.checkRevokedSsl(context, url);
    }

    public void commonOnPostExecute(Boolean res) {
        if (callback != null) {
            callback.onStart(res);
        }
    }
}
