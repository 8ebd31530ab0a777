/*
 * Logs one named event with its parameter bundle through the Firebase Analytics instance of the
 * application.
 */
package unnamed

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.ixvano.android.danimeapp.MyApplication

/**
 * Sends one event to Firebase Analytics.
 */
class AnalyticsSender {
    fun send(eventName: String, param: Bundle) {
        FirebaseAnalytics.getInstance(MyApplication.getInstance()).logEvent(eventName, param)
    }
}
