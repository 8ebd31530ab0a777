package unnamed

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import com.ixvano.android.danimeapp.AccessPoint
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.activity.LoginResultReceiveActivity
import com.ixvano.android.danimeapp.analytics.FADispatcher
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.util.MemberTypeUtil

/**
 * The sign-in of the store, settings and overlay login screens, through the sign-in SDK
 * (unnamed.OcspSupportHelper): the SDK's RP-cookie sign-in screen gives a one-time password, with
 * which the RP cookies of the SDK's domains are set in the WebView. The SDK's screen answers the
 * LoginResultReceiveActivity it was started from, which hands the answer back here.
 */
class LoginManager {

    /** True from login until its result; StoreActivity leaves its indicator alone meanwhile. */
    var isLoginInProgress = false
        private set

    /** True when the last login ended because the sign-in service refused or could not answer. */
    var isAuthError = false
        private set

    /** True while a failed login has not been shown to the user yet (see createAuthErrorDialog). */
    var isAuthRequired = false
        private set

    /** True when the SDK cannot show its sign-in page here: the login page of the overlay login screen finishes it. */
    var isOverlayLoginRequired = false
        private set

    private var onSuccess: ((String) -> Unit)? = null
    private var onFailure: (() -> Unit)? = null
    private var overlayAllowed = false

    /**
     * Signs in for the page at requestUrl and calls onSuccess with the URL to load next, or
     * onFailure when the login does not complete.
     */
    fun login(
        requestUrl: String,
        neverReferer: Boolean,
        activity: LoginResultReceiveActivity,
        onSuccess: (String) -> Unit,
        onFailure: () -> Unit
    ) = start(requestUrl, activity, false, onSuccess, onFailure)

    /** The same sign-in, asked for from a screen other than the store (settings). */
    fun requestLogin(
        requestUrl: String,
        neverReferer: Boolean,
        activity: LoginResultReceiveActivity,
        onSuccess: (String) -> Unit,
        onFailure: () -> Unit
    ) = start(requestUrl, activity, true, onSuccess, onFailure)

    private fun start(
        requestUrl: String,
        activity: LoginResultReceiveActivity,
        overlayAllowed: Boolean,
        onSuccess: (String) -> Unit,
        onFailure: () -> Unit
    ) {
        isOverlayLoginRequired = false
        isAuthError = false
        isAuthRequired = false
        isLoginInProgress = true
        this.onSuccess = onSuccess
        this.onFailure = onFailure
        this.overlayAllowed = overlayAllowed
        current = this
        Log.i("login requested: $requestUrl")
        val urls = SdkAuthUrls().urls
        OcspSupportHelper.getInstance(activity).getOtpWithoutIdApp(activity, REQUEST_CODE,
            OcspSupportHelper.RpCookieOtpNoIdAppRequest(REDIRECT_URI, urls[R.id.url_sdk_auth_level], null, null,
                null, null, urls[R.id.url_sdk_authentication]))
    }

    /** The answer of the SDK's sign-in screen: on 0 the RP cookies of the SDK's domains go into the WebView. */
    private fun onOtpResult(result: Int) {
        Log.i("sign-in SDK result: $result")
        if (result != 0) {
            return finish(result)
        }
        val sdkUrls = SdkAuthUrls()
        OcspSupportHelper.getInstance(MyApplication.getInstance()).fetchRpCookieValue(
            sdkUrls.domainList.split(",").toTypedArray(), sdkUrls.urls[R.id.url_sdk_rpcookie_value], false
        ) { code, _ -> finish(code) }
    }

    private fun finish(result: Int) {
        Log.i("login result: $result")
        isLoginInProgress = false
        val success = onSuccess
        val failure = onFailure
        onSuccess = null
        onFailure = null
        if (result == 0) {
            success?.invoke(AccessPoint.getTopUrl())
        } else if (overlayAllowed && (result == SDK_PAGE_UNSUPPORTED || result == SDK_REDIRECT_TAKEN)) {
            isOverlayLoginRequired = true
            success?.invoke(AccessPoint.getUrl(R.id.url_login))
        } else {
            isAuthError = result != CANCELLED
            isAuthRequired = isAuthError
            if (isAuthError) {
                // The SDK's failure goes to analytics and the error log, with the SDK's detail code.
                FADispatcher.instance.logDaccountSdkError(result,
                    OcspSupportHelper.getInstance(MyApplication.getInstance()).errorCode.toString())
            }
            failure?.invoke()
        }
    }

    /** Ends the login at the sign-in service (RP-cookie logout), then the member type, and calls onComplete. */
    fun logout(onComplete: () -> Unit) {
        isAuthError = false
        isAuthRequired = false
        OcspSupportHelper.getInstance(MyApplication.getInstance()).logoutRpCookie(
            SdkAuthUrls().urls[R.id.url_sdk_rpcookie_logout]
        ) { result ->
            Log.i("logout result: $result")
            MemberTypeUtil.saveMemberType(MyApplication.getInstance(), 0)
            onComplete()
        }
    }

    /** The dialog telling that the sign-in failed; showing it clears isAuthRequired. */
    fun createAuthErrorDialog(context: Context): AlertDialog {
        isAuthRequired = false
        return AlertDialog.Builder(context)
            .setMessage(R.string.dialog_message_error_auth)
            .setPositiveButton(R.string.button_ok, null)
            .create()
    }

    companion object {
        private const val REQUEST_CODE = 0x5160
        /** The redirect the SDK's RedirectActivity claims (see AndroidManifest.xml). */
        private const val REDIRECT_URI = "https://redirect.login.example/login"
        /** SDK answers: the user left the page; no asset loader; another app takes the redirect. */
        private const val CANCELLED = -1011
        private const val SDK_PAGE_UNSUPPORTED = -17000
        private const val SDK_REDIRECT_TAKEN = -17001

        /** The manager whose login waits for the SDK's answer. */
        private var current: LoginManager? = null

        /** Logged in: the store page reported a login member type. */
        @JvmStatic
        fun isLoggedIn(context: Context): Boolean = MemberTypeUtil.isCurrentMemberTypeLoginMember(context)

        /** Hands the answer of the SDK's sign-in screen to the waiting login; false when it is not one. */
        @JvmStatic
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
            val manager = current
            if (requestCode != REQUEST_CODE || manager == null) {
                return false
            }
            current = null
            manager.onOtpResult(
                if (resultCode == Activity.RESULT_OK && data != null) data.getIntExtra("result", CANCELLED) else CANCELLED
            )
            return true
        }
    }
}
