/*
 * Builds a query string holding just the os parameter, set to android, rendered by
 * BookHttpClient.Request's toString.
 */
package unnamed

import com.ixvano.android.danimeapp.http.BookHttpClient

class BookRequestParams {

    fun buildQuery(): String {
        val client = BookHttpClient.Request()

        client.addParam(PARAM_OS_KEY, PARAM_OS_VALUE)

        return client.toString()
    }

    companion object {
        private const val PARAM_OS_KEY: String = "os"
        private const val PARAM_OS_VALUE: String = "android"
    }
}
