package unnamed

import com.google.firebase.perf.FirebasePerformance
import com.ixvano.android.danimeapp.log.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * The running Firebase Performance traces, one per identifier. A trace started with
 * keepInBackground = false is dropped, unsent, when the app goes to the background.
 */
object PerformanceMonitor {

    private val traces = ConcurrentHashMap<Identifier, PerformanceTrace>()

    fun startTrace(name: String, keepInBackground: Boolean, params: AnalyticsParams, id: Identifier) {
        val trace = FirebasePerformance.getInstance().newTrace(name)
        Log.v("App -> FirebasePerformance API : trace.start name=$name")
        trace.start()
        traces[id] = PerformanceTrace(trace, keepInBackground, params)
    }

    fun stopTrace(id: Identifier) {
        traces.remove(id)?.stop()
    }

    /** Drops the trace without stopping it, so nothing is reported. */
    fun cancelTrace(id: Identifier) {
        traces.remove(id)
    }

    fun cancelBackgroundTraces() {
        traces.entries.removeIf { !it.value.enabled }
    }
}
