package unnamed

import android.os.Bundle

class AnalyticsEventSender{

    fun log(eventType: AlertConstants, bundle: Bundle) {
        // Each call creates a new AnalyticsSender and sends under eventType's event name.
        AnalyticsSender().send(eventType.eventName(), bundle)
    }
}
