package com.ixvano.android.danimeapp.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * Ends the app: started by MyApplication.finishApplication() with CLEAR_TASK, it closes the task
 * and the process, so that the next start loads the settings anew.
 */
public class ExitActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishAndRemoveTask();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
