/*
 * Wipes the app's local state: cached images, download rows, licenses, download network state,
 * running services, stored files, the two databases, badges, the cast session and notifications.
 * Everything lives in the companion, and each helper gets its context from the MyApplication
 * singleton, so callers need no Context of their own. resetAll runs every step in a fixed
 * sequence, and the other three helpers can also be called alone.
 */
package unnamed

import android.app.NotificationManager
import android.content.Context
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.cast.CastUtils
import com.ixvano.android.danimeapp.component.AnimeBadgeManager
import com.ixvano.android.danimeapp.downloads.DownloadNetworkManager
import com.ixvano.android.danimeapp.downloads.Downloads
import com.ixvano.android.danimeapp.drm.LicenseManager
import com.ixvano.android.danimeapp.util.ContextUtils

abstract class AppDataCleaner {
    companion object {
        fun cancelNotifications() {
            val application = MyApplication.getInstance()
            val notificationManager = application
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancelAll()
        }

        fun deleteDownloads() {
            val contentResolver = MyApplication.getInstance().getContentResolver()
            contentResolver.delete(Downloads.CONTENT_URI, null, null)
        }

        fun deleteFilesAndDatabases() {
            val context = MyApplication.getInstance().getApplicationContext()
            ContextUtils.deleteAllFiles(context)
            // The two database names are fixed here, so any other database the app creates is not
            // removed by this call.
            context.deleteDatabase("contents.db")
            context.deleteDatabase("downloads.db")
        }

        fun resetAll() {
            val context: Context = MyApplication.getInstance().getApplicationContext()
            ImageLoader.getInstance().deleteAll(context)
            // Download rows are deleted through the content resolver before
            // deleteFilesAndDatabases removes downloads.db, and services are stopped before the
            // files are deleted.
            deleteDownloads()
            LicenseManager.getInstance(context).clear()
            DownloadNetworkManager.Companion.clear()
            ServiceStopper.stopServices()
            deleteFilesAndDatabases()
            AnimeBadgeManager.reset(context)
            CastUtils.stopCast()
            cancelNotifications()
        }
    }
}
