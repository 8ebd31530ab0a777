package unnamed

import android.os.Bundle

class AnalyticsTracker2() {
    fun logEvent(eventName: AnalyticsEvent, bundle: Bundle) {
        // A new sender is made for every event, named by the event's key.
        AnalyticsSender().send(
            eventName = eventName.key(),
            param = bundle
        )
    }
}
