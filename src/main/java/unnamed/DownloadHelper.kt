/*
 * Opens an HTTP connection for a download, with 30-second timeouts, a user agent and any stored
 * cookie. Before the download starts, it checks whether device storage can hold the content.
 * hasEnoughStorage takes the size from getContentLength, adds a margin and asks DeviceStorage for
 * that many bytes under the contents directory.
 */
package unnamed

import android.text.TextUtils
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.downloads.DeviceStorage
import com.ixvano.android.danimeapp.util.ContextUtils
import com.ixvano.android.danimeapp.util.CookieHelper
import java.net.HttpURLConnection
import java.net.URL

class DownloadHelper {

    companion object {
    }

    fun hasEnoughStorage(connection: HttpURLConnection?): Boolean {
        // Example: a Content-Length of 50000000 asks for 50000000 + 104857600 = 154857600 bytes. A
        // negative length is clamped to 0, so only the margin is requested.
        val contentLength = connection?.let { getContentLength(it) }
        val basePath = ContextUtils.getContentsDir(MyApplication.getInstance()).toString()
        // content size plus a 100MB margin; unknown connection counts as enough
        return contentLength?.coerceAtLeast(0)?.toLong()?.plus(100 * 1024 * 1024)
            ?.let { sizeOfContent ->
                DeviceStorage.availableFor(
                    sizeOfContent,
                    basePath
                )
            } ?: true
    }

    fun getContentLength(connection: HttpURLConnection): Int {
        // A missing header, a non-numeric value or a value beyond the Int range each falls back to
        // 10485760 bytes.
        val contentLength = connection.getHeaderField("Content-Length") ?: return 10 * 1024 * 1024
        return contentLength.toIntOrNull() ?: 10 * 1024 * 1024
    }

    fun openConnection(downloadURL: String): HttpURLConnection? {
        val url = URL(downloadURL)
        // With no user agent the method returns null before any connection is opened.
        val userAgent = ContextUtils.getUserAgent(downloadURL) ?: return null
        val instrument = FirebasePerfUrlConnection.instrument(url.openConnection())
        val connection = instrument as HttpURLConnection
        connection.connectTimeout = 30000
        connection.readTimeout = 30000
        connection.setRequestProperty("User-Agent", userAgent)
        // The Cookie header is set only when a non-empty cookie exists for this URL.
        CookieHelper.getCookie(url.toString()).let {
            if (!TextUtils.isEmpty(it))
                connection.setRequestProperty("Cookie", it)
        }
        return connection
    }
}
