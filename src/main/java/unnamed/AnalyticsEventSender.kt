package unnamed

import android.os.Bundle

class AnalyticsEventSender{

    fun log(eventType: AlertConstants, bundle: Bundle) {
        // Each call creates a new FirebaseSender and sends under eventType's event name.
        FirebaseSender().send(eventType.eventName(), bundle)
    }
}
