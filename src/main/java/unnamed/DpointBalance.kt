/*
 * Fetches a point balance from the configured URL and always passes the caller exactly one
 * DpointBalance, whose balance is null on error.
 */
package unnamed

import com.ixvano.android.danimeapp.AccessPoint
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.log.Log

class DpointBalance(
    val balance: Int? = null
) {
    companion object {
        fun fetchDpoint(callback: (DpointBalance) -> Unit) {
            val url = AccessPoint.getUrl(R.id.url_dpoint_info)
            DPoint.fetchPoint(url, { dpoint -> handleDpointResponse(callback, dpoint) }, { error -> handleDpointError(callback, error) })
        }

        private fun handleDpointResponse(callback: (DpointBalance) -> Unit, dpoint: DPoint?) {
            // A null DPoint also yields a null balance.
            callback(DpointBalance(dpoint?.value))
        }

        private fun handleDpointError(callback: (DpointBalance) -> Unit, error: DaniMeError) {
            Log.w("[/rest/WS100110] failed to get dpoint. errorCode=${error.errorCode}")
            // A failure is logged and reported as an empty balance, not passed on as an error.
            callback(DpointBalance())
        }

    }

    fun getFormattedBalance(): String {
        // Uses the default locale's grouping; for example 1234567 gives "1,234,567" under an
        // English locale, and a null balance gives "".
        return balance?.let { String.format("%,d", it) } ?: ""
    }
}
