package unnamed

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.activity.LoginResultReceiveActivity
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.util.MemberTypeUtil

/**
 * The sign-in back end of the store, settings and overlay login screens (stand-in).
 *
 * The d-account sign-in service that the ID SDK talks to (unnamed.OcspSupportHelper,
 * com.ixvano.android.openidconnectsdk) cannot be reached here and is not rebuilt: a login ends as
 * a failed authentication (isAuthError, the caller's failure callback), so the app stays signed
 * out. Logout ends the login state the app keeps: the member type the store page reported.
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

    /** True when the login page must be shown in the overlay login screen to finish the login. */
    var isOverlayLoginRequired = false
        private set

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
    ) {
        isOverlayLoginRequired = false
        isLoginInProgress = true
        Log.i("login requested: $requestUrl (sign-in service not available)")
        Handler(Looper.getMainLooper()).post {
            isLoginInProgress = false
            isAuthError = true
            isAuthRequired = true
            onFailure()
        }
    }

    /** The same sign-in, asked for from a screen other than the store (settings). */
    fun requestLogin(
        requestUrl: String,
        neverReferer: Boolean,
        activity: LoginResultReceiveActivity,
        onSuccess: (String) -> Unit,
        onFailure: () -> Unit
    ) = login(requestUrl, neverReferer, activity, onSuccess, onFailure)

    /** Ends the login and calls onComplete. */
    fun logout(onComplete: () -> Unit) {
        isAuthError = false
        isAuthRequired = false
        MemberTypeUtil.saveMemberType(MyApplication.getInstance(), 0)
        onComplete()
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
        /** Logged in: the store page reported a login member type. */
        @JvmStatic
        fun isLoggedIn(context: Context): Boolean = MemberTypeUtil.isCurrentMemberTypeLoginMember(context)
    }
}
