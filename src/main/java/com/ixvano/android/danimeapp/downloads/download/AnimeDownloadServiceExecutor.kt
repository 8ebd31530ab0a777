/*
 * Starts the download service in the foreground and reports whether that worked. When the start is
 * refused, it sets every row whose status is below '200' to
 * STATUS_DOWNLOAD_CANNOT_START_SERVICE_FOR_BG. It then notifies observers of the downloads URI,
 * sends an analytics alert with error code 601 and returns false.
 */
package com.ixvano.android.danimeapp.downloads.download

import android.content.ContentValues
import android.content.Context
import android.content.Intent

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.downloads.Downloads
import com.ixvano.android.danimeapp.analytics.AnalyticsTracker

import unnamed.AlertInfo
import unnamed.ServiceStarter

class AnimeDownloadServiceExecutor {
    fun execute(context: Context, intent: Intent): Boolean {
        return if (ServiceStarter().startForegroundSafely(context, intent)) {
            true
        } else {
            // Mark all unfinished downloads as failed
            val downloadInfoValues = ContentValues().apply {
                put("status", Downloads.STATUS_DOWNLOAD_CANNOT_START_SERVICE_FOR_BG)
            }
            val downloadSelection = "(status < '200')"

            MyApplication.getInstance().applicationContext.contentResolver.also {
                it.update(
                    Downloads.CONTENT_URI,
                    downloadInfoValues,
                    downloadSelection,
                    null
                )
                // Notifies observers so that lists watching the downloads URI pick up the changed
                // statuses.
                it.notifyChange(Downloads.CONTENT_URI, null)
            }
            sendFAAlertErrorCannotStartServiceFromBG()
            false
        }
    }

    private fun sendFAAlertErrorCannotStartServiceFromBG() {
        val errCode = MyApplication.getInstance().getString(R.string.error_code_download, "601")
        AnalyticsTracker().sendAlert(AlertInfo(
                null),errCode)
    }
}
