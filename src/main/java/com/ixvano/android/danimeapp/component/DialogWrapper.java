/*
 * Shows a wrapped Dialog on an Activity at once when the application reports that activity as
 * shown; otherwise it registers a visibility observer that shows the dialog once the activity
 * becomes active.
 */
package com.ixvano.android.danimeapp.component;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;

import com.ixvano.android.danimeapp.MyApplication;
import com.ixvano.android.danimeapp.log.Log;

/**
 * Activityが表示されている時にDialogを表示する
 */
public class DialogWrapper {
    private final Dialog mDialog;

    public DialogWrapper(Dialog dialog) {
        mDialog = dialog;
    }

    public void showDialogOn(Activity activity) {
        MyApplication myApplication = MyApplication.getInstance();
        boolean isShowing = myApplication.isShowing(activity);

        if (isShowing) {
            Log.v("activity is shown, show dialog now");
            mDialog.show();
            return;
        }

        Log.v("activity is not shown, reserve showing dialog until activity is shown");
        // Created up front on the main looper, so the dialog is shown on the UI thread whichever
        // thread calls onActive.
        final Handler handler = new Handler(Looper.getMainLooper());
        myApplication.addVisibilityObserver(activity,
                new MyApplication.VisibilityObserver() {
                    @Override
                    public void onActive() {
                        Log.v("show reserved dialog");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mDialog.show();
                            }
                        });
                    }
                });
    }
}
