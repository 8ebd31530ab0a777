// Stand-in for the DCM analytics SDK's tracker (not served): it checks the tracker URL and logs
// each event instead of sending it to the analytics server.
package unnamed;

import android.content.Context;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

public class DcmTracker {
    public static boolean debugMode;

    private final URL mTrackerUrl;
    private String mMode;

    public DcmTracker(String trackerUrl) throws MalformedURLException {
        mTrackerUrl = new URL(trackerUrl);
    }

    public void setMode(String mode) {
        mMode = mode;
    }

    public void sendEvent(Context context, int eventId, String url, String value) {
        Log.i("DcmTracker", "event " + eventId + " (" + mMode + ") to " + mTrackerUrl + ": " + url + " " + value);
    }
}
