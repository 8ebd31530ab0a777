package unnamed

import android.app.Application
import android.net.Uri
import com.appsflyer.AppsFlyerLib
import com.appsflyer.deeplink.DeepLinkResult
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.log.Log

/**
 * The AppsFlyer SDK: in-app events, and the OneLink deep link that a launch by a OneLink URL
 * resolves to (an empty Uri when there is none).
 */
class DeepLinkHandler(private val application: Application) {

    private var resolved: Uri? = null
    private var waiting: ((Uri) -> Unit)? = null

    fun initOneLink() {
        val appsFlyer = AppsFlyerLib.getInstance()
        appsFlyer.init(application.getString(R.string.appsflyer_dev_key), null, application)
        appsFlyer.subscribeForDeepLink({ result ->
            val value = if (result.status == DeepLinkResult.Status.FOUND) result.deepLink?.deepLinkValue else null
            Log.v("OneLink status=" + result.status + " value=" + value)
            onResolved(if (value.isNullOrEmpty()) Uri.EMPTY else Uri.parse(value))
        }, DEEP_LINK_TIMEOUT_MS)
    }

    fun start() {
        AppsFlyerLib.getInstance().start(application)
    }

    /** Hands the resolved deep link on, now or once the SDK has resolved it. */
    @Synchronized
    fun fetchDeepLink(callback: (Uri) -> Unit) {
        val uri = resolved
        if (uri != null) {
            resolved = null
            callback(uri)
        } else {
            waiting = callback
        }
    }

    @Synchronized
    private fun onResolved(uri: Uri) {
        val callback = waiting
        if (callback != null) {
            waiting = null
            callback(uri)
        } else {
            resolved = uri
        }
    }

    fun sendEvent(eventName: String, values: Map<String, Any>?) {
        AppsFlyerLib.getInstance().logEvent(application, eventName, values)
    }

    private companion object {
        const val DEEP_LINK_TIMEOUT_MS = 3000L
    }
}
