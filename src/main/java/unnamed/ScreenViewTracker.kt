package unnamed

import android.os.Bundle
import com.ixvano.android.danimeapp.analytics.FADispatcher

/** Sends the screen-view analytics event of a screen that has no activity of its own. */
class ScreenViewTracker {
    companion object {
        fun trackScreen(screenName: String) {
            val params = Bundle()
            params.putString("screen_name", screenName)
            FADispatcher.getInstance().sendEvent(AnalyticsEvent.SCREEN_VIEW, params)
        }
    }
}
