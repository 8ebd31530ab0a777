/*
 * Exposes the page-operation flag from ReaderSettings and logs a screen event for the settings
 * screen under the fixed class name BookViewerSettingsActivity.
 */
package unnamed

import com.ixvano.android.danimeapp.analytics.AnalyticsTracker

class ViewerSettingsTracker(private val pageOperation: ReaderSettings) {

    fun isPageOperationEnabled(): Boolean {
        return this.pageOperation.isPageOperationEnabled()
    }

    fun logSettingsEvent(screenName: String, contentId: String) {
        var screenClass = "BookViewerSettingsActivity"
        AnalyticsTracker().logScreenEvent(contentId, screenName, screenClass)
    }
}
