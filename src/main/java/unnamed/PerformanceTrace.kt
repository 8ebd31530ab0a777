/*
 * Wraps a Firebase Performance trace and copies the given attributes onto it at construction. Each
 * attribute write and the stop call are logged before they are passed on.
 */
package unnamed

import com.google.firebase.perf.metrics.Trace
import com.ixvano.android.danimeapp.log.Log

class PerformanceTrace(
    private val trace: Trace,
    val enabled: Boolean,
    private val attribute: AnalyticsParams
) {
    init {
        attribute.params.forEach { param ->
            putAttribute(param.key, param.value as String)
        }
    }

    fun putAttribute(attributeName: String, attributeValue: String) {
        Log.v("App -> FirebasePerformance API : trace.putAttribute attribute=" +
            "$attributeName, value=$attributeValue"
        )
        trace.putAttribute(attributeName, attributeValue)
    }

    fun stop() {
        Log.v("App -> FirebasePerformance API : trace.stop")
        trace.stop()
    }
}
