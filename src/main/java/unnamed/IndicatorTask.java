/*
 * Runs one Task in the background while a loading indicator covers the activity window.
 * onPreExecute shows the indicator, doInBackground runs the first task's runTask, and
 * onPostExecute hides the indicator and then calls that task's postTask. The activity is held
 * weakly; once it is gone or finishing, showing and hiding are skipped.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.ViewGroup;

import com.ixvano.android.danimeapp.log.Log;

import java.lang.ref.WeakReference;

public class IndicatorTask extends AsyncTask<IndicatorTask.Task, Void, IndicatorTask.Task> {

    public interface Task {
        void runTask();

        void postTask();
    }

    public final WeakReference<Activity> activityRef;
    public LoadingIndicator indicator;

    public IndicatorTask(final Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Only tasks[0] runs and extra tasks are ignored; an empty array or a null first task yields
     * null, so finishTask then only hides the indicator.
     */
    public Task runTasks(final Task... tasks) {
        if (tasks.length > 0 && tasks[0] != null) {
            tasks[0].runTask();
            return tasks[0];
        } else {
            return null;
        }
    }

    @Override
    public Task doInBackground(Task... params) {
        return runTasks(params);
    }

    public void finishTask(Task task) {
        hideIndicator();
        if (task != null) {
            task.postTask();
        }
    }

    public final void showIndicator() {
        final Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) {
            Log.w("activity is null or finishing");
            return;
        }
        if (indicator != null) {
            Log.w("indicator has been already shown");
            return;
        }
        // The indicator is created and stored on the calling thread, so a second show call sees it
        // and returns; only the show itself is posted to the UI thread.
        indicator = IndicatorFactory.create(
                activity, (ViewGroup) activity.getWindow().getDecorView());
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                indicator.show();
            }
        });
    }

    public final void hideIndicator() {
        final Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) {
            Log.w("activity is null or finishing");
            return;
        }
        if (indicator == null) {
            Log.w("indicator has been already hidden");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                indicator.hide();
                // The field is cleared inside the posted runnable, so it stays set until the UI
                // thread has run the hide.
                indicator = null;
            }
        });
    }

    @Override
    public void onPostExecute(Task result) {
        finishTask(result);
    }

    @Override
    public void onPreExecute() {
        showIndicator();
    }
}
