/*
 * Process-wide singleton that asks the library listener to refresh book information once an hour
 * has passed since startInterval. checkUpdateNeeded marks an update as needed when the hour is up,
 * but runs it only when the registered view is the top store view. runBackgroundUpdate clears that
 * flag before calling the listener. The view and the listener are held only weakly.
 */
package unnamed

import com.ixvano.android.danimeapp.book.library.LibraryManager
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.presentation.store.StoreContract
import java.lang.ref.WeakReference

class BookUpdateChecker {

    private var viewRef: WeakReference<StoreContract.ContractView>? = null
    private var backgroundListenerRef = WeakReference<BackgroundListener>(LibraryManager.getInstance())
    private var intervalTimer: IntervalTimer? = null
    private var updateNeeded = false

    companion object {
        private var instance = BookUpdateChecker()
        @JvmStatic
        fun getInstance(): BookUpdateChecker = instance
    }

    fun startInterval() {
        intervalTimer = IntervalTimer()
    }

    fun checkUpdateNeeded() {
        val timer = intervalTimer ?: return
        if (timer.isIntervalPassed()) {
            updateNeeded = true
            // Without a view the timer is kept so the check can run again later
            val view = viewRef?.get() ?: return
            if (view.isTopStoreView())
                runBackgroundUpdate()
            else
                Log.v("not top store view")
        }
        else
            Log.v("not passingInterval")
        // Reached whether or not the hour had passed, so each started interval gets one check;
        // later checks do nothing until startInterval or restartInterval runs.
        intervalTimer = null
    }

    fun setView(view: StoreContract.ContractView) {
        this.viewRef = WeakReference(view)
    }

    fun runBackgroundUpdate() {
        // Clearing the flag first means repeated calls trigger at most one update per flagged
        // interval.
        if (updateNeeded) {
            updateNeeded = false
            backgroundListenerRef.get()?.updateBookInformation() ?: Log.v("backgroundListener is null")
        } else {
            Log.v("not need update book information")
        }
    }

    fun restartInterval() {
        startInterval()
    }

    private inner class IntervalTimer {
        val startTime: Long = System.currentTimeMillis() / 1000 // Unix Time (Sec)
        val intervalSeconds = 3600 // 1H (Sec)

        fun isIntervalPassed(): Boolean {
            val current = System.currentTimeMillis() / 1000
            // The comparison is strict, so with startTime 1000 the interval counts as passed from
            // second 4601.
            return (current > startTime + intervalSeconds)
        }
    }
}
