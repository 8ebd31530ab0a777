/*
 * Builds a tracker from a configured URL at construction, then reports the Firebase Analytics app
 * instance id through it as event 324. A malformed URL only logs a warning and leaves the tracker
 * null. reportInstanceId then returns without sending.
 */
package unnamed;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixvano.android.danimeapp.AccessPoint;
import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.log.Log;

import java.net.MalformedURLException;

public class DcmTrackerManager {
  public final Context mContext;
  // Dcm Analysis tracker
  public DcmTracker mDcmTracker;

  public DcmTrackerManager(Context context) {
    mContext = context;
    // The shared static debug flag is switched off before any tracker is built.
    DcmTracker.debugMode = false;
    try {
      final String url = AccessPoint.getUrl(R.id.url_da);
      mDcmTracker = new DcmTracker(url);
      mDcmTracker.setMode("gafour");
    } catch (final MalformedURLException e) {
      Log.w("DcmTracker construct failed. trackerUrl is wrong. error = " + e.getMessage());
    }
  }

  public void reportInstanceId() {
    if (mDcmTracker == null) {
      Log.w("mDcmTracker is null");
      return;
    }

    final String appUrl = "https://" + mContext.getPackageName();
    FirebaseAnalytics.getInstance(mContext).getAppInstanceId().addOnCompleteListener(new OnCompleteListener<String>() {
      @Override
      public void onComplete(Task<String> task) {
        // A failed id lookup sends nothing, and the send happens only when the task completes.
        if (task.isSuccessful()) {
          final String instanceId = task.getResult();
          mDcmTracker.sendEvent(mContext, 324, appUrl, instanceId);
        }
      }
    });
  }
}
