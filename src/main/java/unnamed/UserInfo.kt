/*
 * Holds the user's d point balance, manga coin info, d account id, membership and a freshness
 * deadline, and treats the info as expired once that deadline is not after now. Login runs
 * onLogin, then fetch posts the certificate session to the user info URL, handleResponse and parse
 * turn the reply into ids, and onUserChanged saves a rebuilt UserInfo and deletes book data if the
 * account changed. A refresh runs fetchDAccount, fetchPoint, fetchCoin and then applyUserData,
 * which fills in this same instance and sets the deadline one minute ahead. Purchases move the
 * deadline to now, so the next check fetches again.
 */
package unnamed

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.ixvano.android.danimeapp.AccessPoint
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.analytics.FADispatcher
import com.ixvano.android.danimeapp.http.BookHttpClient
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.util.CookieHelper
import com.ixvano.android.danimeapp.util.JSONObjectEx
import com.ixvano.android.danimeapp.util.MemberTypeUtil
import org.json.JSONException
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Date

class UserInfo {
    interface DeleteDialogListener {
        fun showDeleteBookDataDialog()
    }

    /**
     * The three balance fields are replaced as whole objects, not mutated. onLogin resets them to
     * wrappers around null, and update or applyUserData fill them in.
     */
    private var dPoint: DpointBalance
    private var coin: MangaCoinInfo
    private var daccountID: DAccountIdInfo
    /** The account id and UUID of the user info API (see [parse]); "" until known. */
    var accountId = ""
        private set
    var uuid = ""
        private set
    /**
     * Derived from the app's current member type by resolveMemberShip whenever the balances are
     * set. It is never passed in from the server reply.
     */
    private var memberShip = MemberShip.NONMEMBER
    /**
     * Cleared by update and onStop and refreshed by refreshIfNeeded when the info has expired.
     */
    private val cache = InfoCache()
    /**
     * A deadline, not the time of fetch. For example, update at time t sets t + 60 s, so isExpired
     * is false at t + 30 s and true from t + 60 s on.
     */
    private var cachedTime: Date

    constructor(
        dPoint: DpointBalance, coin: MangaCoinInfo, daccountID: DAccountIdInfo,
        memberShip: MemberShip, cachedTime: Date, uuid: String
    ) {
        this.dPoint = dPoint
        this.coin = coin
        this.daccountID = daccountID
        this.memberShip = memberShip
        this.cachedTime = cachedTime
        this.uuid = uuid
    }

    /**
     * Every wrapper holds null and cachedTime is the construction moment, so any later isExpired
     * call sees now at or after it and a fresh blank instance is already expired.
     */
    constructor() : this(
        DpointBalance(null), MangaCoinInfo(null), DAccountIdInfo(null),
        MemberShip.NONMEMBER, Date(System.currentTimeMillis()), ""
    )

    /**
     * Represents information about the user.
     */
    constructor(accountId: String, uuid: String) : this() {
        // All other fields stay as the no-argument constructor left them, so an instance built
        // this way (as parse does) has no balances and is expired.
        this.accountId = accountId
        this.uuid = uuid
    }

    /**
     * Clears the cache first, then wraps the raw values, resolves membership and moves the
     * deadline one minute ahead. It returns this, so calls can be chained.
     */
    fun update(dPoint: Int, coin: Int, dAccountId: String): UserInfo {
        cache.clear()
        this.dPoint = DpointBalance(dPoint)
        this.coin = MangaCoinInfo(coin)
        this.daccountID = DAccountIdInfo(dAccountId)
        this.memberShip = resolveMemberShip()
        cachedTime = createExpiryTime()
        return this
    }

    /**
     * When expired, the callback later gets this same instance with updated fields, or null if the
     * d account id fetch fails. When not expired, it is called at once with this, on the calling
     * thread.
     */
    fun withUpToDateInfo(callback: (UserInfo?) -> Unit) {
        if (isExpired()) fetchDAccount { userInfo -> invokeCallback(
            callback,
            userInfo
        ) }
        else callback(this)
    }

    /**
     * Returns without calling updateCallback when the current member type is not a logged-in one.
     * When expired, it clears and refreshes but does not call updateCallback either; only the
     * still-fresh path calls it.
     */
    fun refreshIfNeeded(updateCallback: (UserInfo) -> Unit) {
        if (!MemberTypeUtil.isCurrentMemberTypeLoginMember(MyApplication.getInstance())) {

            return
        }

        if (isExpired()) {
            Log.v("needsUpdate. createFromWeb")
            // clearLocalCache only asks GlobalNavigationNotifier to show the global navigation and
            // leaves the fields untouched.
            clearLocalCache()
            cache.refresh()
        } else {
            updateCallback(this)
        }
    }

    /**
     * For a non-login member type, it clears BadgeHub, stores a blank UserInfo and stops.
     * Otherwise it resets the balances and asks the server for the user's ids. On success
     * onUserChanged runs with this instance, and on failure onUserInfoError runs.
     */
    fun onLogin(
        memberType: Int, bookDataResetDelegate: WeakReference<DeleteDialogListener>,
        onLoginUserListener: WeakReference<Lifecycle>
    ) {
        if (!MemberTypeUtil.isLoginMemberType(memberType)) {
            Log.v("Not login")
            BadgeHub.getInstance().clear()
            val blankUserInfo =
                UserInfo()
            val accountManager =
                AccountManager.getInstance()
            accountManager.saveUserInfo(blankUserInfo)
            return
        }
        // Resetting before the request means any read during the wait sees no balances, and
        // isExpired is already true because cachedTime is now.
        daccountID = DAccountIdInfo(null)
        dPoint = DpointBalance(null)
        coin = MangaCoinInfo(null)
        cachedTime = Date(System.currentTimeMillis())
        //ログイン処理

        val certificateSessionId = CookieParser(CookieHelper.getCookie("https://videoshop.example"))
            .getValue("certificate_session_id") ?: ""
        // certificateSessionId falls back to "" when the cookie lacks the value, and the request
        // is sent anyway.
        fetch(
            AccessPoint.getUrl(R.id.url_user_info), certificateSessionId,
            { remoteUserInfo -> onUserChanged(this, onLoginUserListener, bookDataResetDelegate, remoteUserInfo) },
            { error -> onUserInfoError(this, error) }
        )
    }

    /** The store screen has stopped: the cached account summary is dropped. */
    fun onStop() {
        cache.clear()
    }

    /**
     * Runs ContentCleaner on the calling thread. deleteDataWithDialog calls it on the main thread,
     * and onUserInfoError calls it from the error callback.
     */
    fun deleteBookData() {
        ContentCleaner().clean()
    }

    fun getCoin(): MangaCoinInfo {
        return coin
    }

    fun getDPoint(): DpointBalance {
        return dPoint
    }

    fun getDAccountID(): DAccountIdInfo {
        return daccountID
    }

    /**
     * First step of the refresh chain. The success value is forced with !!, so a null success
     * result throws instead of reaching fetchPoint.
     */
    fun fetchDAccount(callback: (UserInfo?) -> Unit) {
        DAccountIdInfo.fetch(
            { daccountIdInfo: DAccountIdInfo? -> fetchPoint(this, callback, daccountIdInfo!!) },
            { error -> onDAccountIdError(callback, error) }
        )
    }

    /**
     * Returns the same value as uuid.
     */
    val uUID: String
        get() = uuid

    /**
     * Reads the app's current member type, not the fields. The result is NOLOGIN when not a
     * logged-in member, MEMBER when logged in with an anime member type, and NONMEMBER when logged
     * in without one.
     */
    fun resolveMemberShip(): MemberShip {
        return if (MemberTypeUtil.isCurrentMemberTypeLoginMember(MyApplication.getInstance())) if (MemberTypeUtil.isCurrentMemberTypeAnimeMemberType(
                MyApplication.getInstance()
            )
        ) MemberShip.MEMBER else MemberShip.NONMEMBER else MemberShip.NOLOGIN
    }

    fun clearLocalCache() {
        GlobalNavigationNotifier.requestShowGlobalNavigation()
    }

    /**
     * Called at time t, it returns t plus one minute, which becomes cachedTime.
     */
    fun createExpiryTime(): Date {
        val calendar = Calendar.getInstance()
        calendar.time = Date()
        calendar.add(Calendar.MINUTE, 1)
        return calendar.time
    }

    /**
     * Equal times count as expired, because after is false when cachedTime equals now.
     */
    fun isExpired(): Boolean {
        val now = Date()
        return !cachedTime.after(now)
    }

    /** A book was bought: the balances are stale, so the info counts as expired. */
    fun onPurchaseBook() {
        // Now is enough, since every later isExpired call sees a time at or after it.
        cachedTime = Date(System.currentTimeMillis())
    }

    /** Coins were bought: the balances are stale, so the info counts as expired. */
    fun onPurchaseCoin() {
        cachedTime = Date(System.currentTimeMillis())
    }

    companion object {

        /**
         * Calls onError for an empty body, a body that parse rejects, a non-OK response or any
         * exception, and logs each error first. Otherwise it calls onSuccess. onSuccess runs
         * inside the try, so an exception thrown from it is caught here and reported through
         * onError as InvalidJson.
         */
        fun handleResponse(
            onError: (DaniMeError) -> Unit,
            onSuccess: (UserInfo) -> Unit,
            response: BookHttpClient.Response
        ) {
            try {
                if (response.isOK) {
                    val bodyText = response.bodyText

                    if (TextUtils.isEmpty(bodyText)) {
                        val error = DaniMeError(
                            ErrorType.ServerError,
                            ErrorCategory.UserInfoError,
                            ErrorReason.EmptyData,
                            R.string.dialog_message_error_empty_data
                        )
                        // 空データの場合の エラーメッセージ 表示
                        logError(error)
                        onError(error)
                    } else {
                        val body = JSONObjectEx(bodyText)
                        val userInfo = parse(body)

                        if (userInfo == null) {
                            // パースできるJSONがない場合の エラーメッセージ 表示
                            val error = DaniMeError(
                                ErrorType.ServerError,
                                ErrorCategory.UserInfoError,
                                ErrorReason.EmptyJsonParameter,
                                R.string.dialog_message_error_empty_json_parameter
                            )
                            logError(error)
                            onError(error)
                        } else {
                            // ここが正常終了のケース。
                            onSuccess(userInfo)
                        }
                    }
                } else {
                    // A non-OK response with an error body is classified by its status code. One
                    // without an error body is reported as a device-side NoSignal error.
                    val error: DaniMeError = if (response.errorBody != null) {
                        DaniMeError.create(
                            ErrorType.fromStatusCode(response.statusCode),
                            ErrorCategory.UserInfoError,
                            response.statusCode,
                            response.errorBodyText
                        )
                    } else {
                        DaniMeError(
                            ErrorType.ErrorCausedByDevice,
                            ErrorCategory.UserInfoError,
                            ErrorReason.NoSignal,
                            R.string.dialog_message_error_no_signal
                        )
                    }
                    logError(error)
                    onError(error)
                }
            } catch (e: com.ixvano.android.danimeapp.StoreException) {
                // 致命的なエラー
                val error: DaniMeError = DaniMeError(
                    ErrorType.ServerError,
                    ErrorCategory.UserInfoError,
                    ErrorReason.InvalidJson,
                    R.string.dialog_message_error_invalid_json
                )
                logError(error)
                onError(error)
            } catch (e: JSONException) {
                // 致命的なエラー
                val error: DaniMeError = DaniMeError(
                    ErrorType.ServerError,
                    ErrorCategory.UserInfoError,
                    ErrorReason.InvalidJson,
                    R.string.dialog_message_error_invalid_json
                )
                logError(error)
                onError(error)
            } catch (e: Exception) {
                // 予期せぬエラー
                val error: DaniMeError = DaniMeError(
                    ErrorType.ServerError,
                    ErrorCategory.UserInfoError,
                    ErrorReason.InvalidJson,
                    R.string.dialog_message_error_invalid_json
                )
                logError(error)
                onError(error)
            }
        }

        /**
         * Parses an [UserInfo] from a JSON body.
         *
         * @param body the JSON body to parse.
         * @return an [UserInfo] instance, or null if the [UserInfo] could not be parsed.
         */
        fun parse(body: JSONObjectEx): UserInfo? {
            // A missing "user_info" object gives null. For example, a "user_info" object with
            // accountid "a1" and an empty uuid also gives null and logs "empty uuid".
            val userInfoObj = body.optJSONObject("user_info")
            if (userInfoObj == null) {
                return null
            }
            val userInfoReader = JsonFieldReader(userInfoObj)
            val accountId = userInfoReader.getString("accountid")
            val uuid = userInfoReader.getString("uuid")
            if (accountId.isEmpty()) {
                Log.e("empty accountid")
                return null
            }
            if (uuid.isEmpty()) {
                Log.e("empty uuid")
                return null
            }
            // The result carries only the two ids. Its balances are null wrappers and it is
            // already expired.
            return UserInfo(accountId, uuid)
        }

        /**
         * Fetches an [UserInfo] instance from an url.
         *
         * @param url             the url to fetch the user information from.
         * @param request         the value wrapped into the JSON request body.
         * @param successCallback the callback function for success
         * @param errorCallback   the callback function for error.
         */
        fun fetch(
            url: String?,
            request: String,
            successCallback: (UserInfo) -> Unit,
            errorCallback: (DaniMeError) -> Unit
        ) {
            // A null URL is reported as InvalidUrl through errorCallback, and no request is made.
            if (url == null) {
                val error = DaniMeError(
                    ErrorType.AppInternalError,
                    ErrorCategory.UserInfoError,
                    ErrorReason.InvalidUrl,
                    R.string.dialog_message_error_invalid_url
                )
                logError(error)
                errorCallback(error)
                return
            }
            val context = MyApplication.getInstance()
            val client = BookHttpClient(context)
            // The request string is not sent raw. The body is the JSON produced by
            // CertificateSession2.
            val session = CertificateSession2(request)

            // Uses setTimeout(30000) and POST. The response is passed to handleResponse from
            // requestThread's callback.
            client.setTimeout(30000)
            client.setMethod(BookHttpClient.METHOD_POST)

            client.requestThread(url, session.toJson(), "application/json", {
                    response -> handleResponse(errorCallback, successCallback, response)
            })
        }

        /**
         * Every error path in handleResponse and fetch calls this before its error callback,
         * tagging the alert with ALERT_ERROR_BOOK and the error's code.
         */
        fun logError(error: DaniMeError) {
            val builder = FADispatcher.Companion.AlertErrorLogBuilder(
                AlertConstants.ALERT_ERROR_BOOK,
                error.errorCode
            )
            FADispatcher.getInstance().logAlertError(builder.build())
        }

        private fun invokeCallback(callback: (UserInfo?) -> Unit, userInfo: UserInfo?) {
            callback(userInfo)
        }

        // 取得したUUIDで保存し直し、ユーザーが変わっていればデータ削除ダイアログを出す
        private fun onUserChanged(
            userInfo: UserInfo,
            onLoginUserListener: WeakReference<Lifecycle>,
            bookDataResetDelegate: WeakReference<DeleteDialogListener>,
            info: UserInfo
        ) {
            // Balances and cachedTime come from the current instance, which onLogin has just
            // reset. Only uuid is taken from the server result, so the saved instance's accountId
            // stays "".
            val newUserInfo = UserInfo(
                DpointBalance(userInfo.dPoint.balance), MangaCoinInfo(userInfo.coin.amount),
                DAccountIdInfo(userInfo.daccountID.accountId), userInfo.resolveMemberShip(),
                userInfo.cachedTime, info.uuid
            )
            AccountManager.getInstance().saveUserInfo(newUserInfo)
            // The change check must run before saveAccountHash below so that it compares against
            // the previously saved hash. The deletion is posted to the main looper, so it runs
            // after this method returns and after the new hash is saved.
            if (AccountIdentifier().isAccountChanged(info.accountId)) {
                Handler(Looper.getMainLooper()).post {
                    deleteDataWithDialog(onLoginUserListener, userInfo, bookDataResetDelegate)
                }
            } else {
                // When the account is unchanged, onLoginCompleted is called directly on the
                // current thread. It is skipped if the listener has been collected.
                onLoginUserListener.get()?.onLoginCompleted()
            }
            AccountIdentifier().saveAccountHash(info.accountId)
        }

        /**
         * Order is start notice, synchronous deletion, dialog, then completion. Each listener call
         * is skipped if its reference has been cleared.
         */
        private fun deleteDataWithDialog(
            onLoginUserListener: WeakReference<Lifecycle>,
            userInfo: UserInfo,
            bookDataResetDelegate: WeakReference<DeleteDialogListener>
        ) {
            Log.v("User changed. Delete data with dialog.")
            onLoginUserListener.get()?.onDeleteDataStarted()
            userInfo.deleteBookData()
            bookDataResetDelegate.get()?.showDeleteBookDataDialog()
            onLoginUserListener.get()?.onLoginCompleted()
        }

        /**
         * Only HTTP errors delete book data. No login listener is called on this path.
         */
        private fun onUserInfoError(userInfo: UserInfo, error: DaniMeError) {
            Log.e("UserInfo.getRemoteUserInfo failed. " + error.errorCode)
            if (error.isHttpError) {
                userInfo.deleteBookData()
            }
            return
        }

        //DAccountIDから取得したアカウントIDからDPoint取得
        private fun fetchPoint(
            userInfo: UserInfo,
            callback: (UserInfo?) -> Unit,
            daId: DAccountIdInfo
        ) {
            DpointBalance.fetchDpoint { pointInfo: DpointBalance? ->
                fetchCoin(userInfo, daId, callback, pointInfo!!)
            }

        }

        private fun fetchCoin(
            userInfo: UserInfo,
            daId: DAccountIdInfo,
            callback: (UserInfo?) -> Unit,
            pointInfo: DpointBalance
        ) {
            // Third step. The coin result goes with the earlier point and d account id results
            // into applyUserData.
            MangaCoinInfo.fetch { coinInfo: MangaCoinInfo -> applyUserData(userInfo, pointInfo, daId,
                callback, coinInfo) }
        }

        /**
         * Writes into the same instance the chain started from, so the callback receives the
         * caller's original object, updated and valid for one more minute.
         */
        private fun applyUserData(
            userInfo: UserInfo, pointInfo: DpointBalance,
            daID: DAccountIdInfo, callback: (UserInfo?) -> Unit, coinInfo: MangaCoinInfo
        ) {
            userInfo.dPoint = pointInfo
            userInfo.coin = coinInfo
            userInfo.daccountID = daID
            userInfo.memberShip = userInfo.resolveMemberShip()
            userInfo.cachedTime = userInfo.createExpiryTime()
            Log.v("membership = " + userInfo.memberShip.label)
            callback(userInfo)
        }

        /**
         * The error detail is dropped and callback gets null. Point and coin are not fetched in
         * this case.
         */
        private fun onDAccountIdError(
            callback: (UserInfo?) -> Unit,
            error: DaniMeError
        ) {
            Log.v("DAccountID get failed.")
            callback(null)
        }
    }
}
