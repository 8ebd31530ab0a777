package unnamed

import android.os.Handler
import android.os.Looper
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.util.MemberTypeUtil
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Date

class UserInfo {
    interface DeleteDialogListener {
        fun showDeleteBookDataDialog()
    }

    private var dPoint: DpointBalance
    private var coin: MangaCoinInfo
    private var daccountID: DAccountIdInfo
    private var uuid = ""
    private var memberShip = MemberShip.NONMEMBER
    private val cache = InfoCache()
    /**
     * An expiry moment: the info counts as fresh only while this lies strictly in the future.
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
     * Empty values with cachedTime set to now, so a new default instance is already expired.
     */
    constructor() : this(
        DpointBalance(null), MangaCoinInfo(null), DAccountIdInfo(null),
        MemberShip.NONMEMBER, Date(System.currentTimeMillis()), ""
    )

    fun update(dPoint: Int, coin: Int, dAccountId: String): UserInfo {
        cache.clear()
        this.dPoint = DpointBalance(dPoint)
        this.coin = MangaCoinInfo(coin)
        this.daccountID = DAccountIdInfo(dAccountId)
        this.memberShip = resolveMemberShip()
        // Fresh values are good for one minute from now.
        cachedTime = createExpiryTime()
        return this
    }

    fun withUpToDateInfo(callback: (UserInfo?) -> Unit) {
        // When expired, the callback runs only after the whole fetch chain and may receive null;
        // otherwise it runs at once with this.
        if (isExpired()) fetchDAccount { userInfo -> invokeCallback(
            callback,
            userInfo
        ) }
        else callback(this)
    }

    fun refreshIfNeeded(updateCallback: (UserInfo?) -> Unit) {
        // Non-login members get no callback at all.
        if (!MemberTypeUtil.isCurrentMemberTypeLoginMember(MyApplication.getInstance())) {

            return
        }

        // When expired, updateCallback is not called from here; only the cache refresh is started.
        if (isExpired()) {
            Log.v("needsUpdate. createFromWeb")
            clearLocalCache()
            cache.refresh()
        } else {
            updateCallback(this)
        }
    }

    fun onLogin(
        memberType: Int, bookDataResetDelegate: WeakReference<DeleteDialogListener>,
        onLoginUserListener: WeakReference<Lifecycle>
    ) {
        // For non-login member types, badges are cleared and a blank UserInfo is saved in place of
        // the current one.
        if (!MemberTypeUtil.isLoginMemberType(memberType)) {
            Log.v("Not login")
            BadgeHub.getInstance().clear()
            val dpointBalance =
                UserInfo()
            val accountManager =
                AccountManager.getInstance()
            accountManager.saveUserInfo(dpointBalance)
            return
        }
        // Emptying the values and setting cachedTime to now leaves this instance expired until
        // fresh data is applied.
        daccountID = DAccountIdInfo(null)
        dPoint = DpointBalance(null)
        coin = MangaCoinInfo(null)
        cachedTime = Date(System.currentTimeMillis())
        //ログイン処理

        LoginRequest().execute(
            { remoteUserInfo -> onUserChanged(this, onLoginUserListener, bookDataResetDelegate, remoteUserInfo) },
            { error -> onUserInfoError(this, error) }
        )
    }

    fun clearCache() {
        cache.clear()
    }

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

    fun fetchDAccount(callback: (UserInfo?) -> Unit) {
        // The steps run in order: account ID, then point, then coin, each starting from the
        // previous callback.
        DAccountIdInfo.fetch(
            { daccountIdInfo: DAccountIdInfo? -> fetchPoint(this, callback, daccountIdInfo!!) },
            { error -> onDAccountIdError(callback, error) }
        )
    }

    val uUID: String
        get() = uuid

    fun resolveMemberShip(): MemberShip {
        // Logged-in anime members give MEMBER, other logged-in members give NONMEMBER, and anyone
        // not logged in gives NOLOGIN.
        return if (MemberTypeUtil.isCurrentMemberTypeLoginMember(MyApplication.getInstance())) if (MemberTypeUtil.isCurrentMemberTypeAnimeMemberType(
                MyApplication.getInstance()
            )
        ) MemberShip.MEMBER else MemberShip.NONMEMBER else MemberShip.NOLOGIN
    }

    fun clearLocalCache() {
        GlobalNavigationNotifier.requestShowGlobalNavigation()
    }

    /**
     * For a refresh at time t, the info goes stale at t + 60 s.
     */
    fun createExpiryTime(): Date {
        val calendar = Calendar.getInstance()
        calendar.time = Date()
        calendar.add(Calendar.MINUTE, 1)
        return calendar.time
    }

    fun isExpired(): Boolean {
        val now = Date()
        // A cachedTime equal to now already counts as expired, because after() is strict.
        return !cachedTime.after(now)
    }

    fun resetCacheTime() {
        cachedTime = Date(System.currentTimeMillis())
    }

    fun touchCacheTime() {
        cachedTime = Date(System.currentTimeMillis())
    }

    companion object {
        private fun invokeCallback(callback: (UserInfo?) -> Unit, userInfo: UserInfo?) {
            callback(userInfo)
        }

        // 取得したUUIDで保存し直し、ユーザーが変わっていればデータ削除ダイアログを出す
        private fun onUserChanged(
            userInfo: UserInfo,
            onLoginUserListener: WeakReference<Lifecycle>,
            bookDataResetDelegate: WeakReference<DeleteDialogListener>,
            info: RemoteUserInfo
        ) {
            // The saved copy carries the server's UUID; this object's own uuid field stays
            // unchanged.
            val newUserInfo = UserInfo(
                DpointBalance(userInfo.dPoint.point), MangaCoinInfo(userInfo.coin.amount),
                DAccountIdInfo(userInfo.daccountID.id), userInfo.resolveMemberShip(),
                userInfo.cachedTime, info.uuid
            )
            AccountManager.getInstance().saveUserInfo(newUserInfo)
            if (UserChangeChecker().isUserChanged(info.userId)) {
                // On a user change, deletion and the dialog run on the main thread, and login
                // completion is signalled only after them.
                Handler(Looper.getMainLooper()).post {
                    deleteDataWithDialog(onLoginUserListener, userInfo, bookDataResetDelegate)
                }
            } else {
                onLoginUserListener.get()?.onLoginCompleted()
            }
            // The user ID is saved after the comparison, so each check compares against the
            // previous login.
            UserChangeChecker().saveUser(info.userId)
        }

        private fun deleteDataWithDialog(
            onLoginUserListener: WeakReference<Lifecycle>,
            userInfo: UserInfo,
            bookDataResetDelegate: WeakReference<DeleteDialogListener>
        ) {
            Log.v("User changed. Delete data with dialog.")
            // Order: announce deletion, delete the data, show the dialog, then report login
            // completed.
            onLoginUserListener.get()?.onDeleteDataStarted()
            userInfo.deleteBookData()
            bookDataResetDelegate.get()?.showDeleteBookDataDialog()
            onLoginUserListener.get()?.onLoginCompleted()
        }

        private fun onUserInfoError(userInfo: UserInfo, error: DaniMeError) {
            Log.e("UserInfo.getRemoteUserInfo failed. " + error.getErrorCode())
            // Only HTTP errors delete book data; any other error is just logged.
            if (error.isHttpError()) {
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
            DpointBalance.fetch { pointInfo: DpointBalance? ->
                fetchCoin(userInfo, daId, callback, pointInfo!!)
            }

        }

        private fun fetchCoin(
            userInfo: UserInfo,
            daId: DAccountIdInfo,
            callback: (UserInfo?) -> Unit,
            pointInfo: DpointBalance
        ) {
            MangaCoinInfo.fetch { coinInfo: MangaCoinInfo -> applyUserData(userInfo, pointInfo, daId,
                callback, coinInfo) }
        }

        private fun applyUserData(
            userInfo: UserInfo, pointInfo: DpointBalance,
            daID: DAccountIdInfo, callback: (UserInfo?) -> Unit, coinInfo: MangaCoinInfo
        ) {
            userInfo.dPoint = pointInfo
            userInfo.coin = coinInfo
            userInfo.daccountID = daID
            userInfo.memberShip = userInfo.resolveMemberShip()
            // Expiry is set before the callback, so a callback that checks isExpired sees fresh
            // data.
            userInfo.cachedTime = userInfo.createExpiryTime()
            Log.v("membership = " + userInfo.memberShip.label)
            callback(userInfo)
        }

        private fun onDAccountIdError(
            callback: (UserInfo?) -> Unit,
            it: DaniMeError
        ) {
            Log.v("DAccountID get failed.")
            // A failed account ID ends the chain with null, so point and coin are never fetched.
            callback(null)
        }
    }
}
