package unnamed

import android.app.Activity
import android.database.ContentObserver
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.activity.MyContentsActivity
import com.ixvano.android.danimeapp.activity.StoreActivity
import com.ixvano.android.danimeapp.book.library.BookLibraryActivity
import com.ixvano.android.danimeapp.book.library.volume.BookLibraryVolumeActivity
import com.ixvano.android.danimeapp.downloads.Downloads
import com.ixvano.android.danimeapp.analytics.FADispatcher
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.util.CookieHelper
import com.ixvano.android.danimeapp.util.LaunchUtils
import com.ixvano.android.danimeapp.util.MemberTypeUtil

import java.lang.ref.WeakReference

/**
 * Side navigation menu. It owns the badge views, the login and account section and the tap
 * analytics, and it forwards taps to a weakly held GlobalNavigationEvent.
 */
class GlobalNavigationController constructor(private val view: View) : BadgeListener2 {

    private val handler: Handler = Handler(Looper.getMainLooper())

    /**
     * Held weakly, so the menu does not keep the listener alive. Taps after the listener is
     * collected, or before one is registered, are still logged but reach no one.
     */
    private var eventListener: WeakReference<GlobalNavigationEvent>? = null
    private var screenName: String? = null

    /**
     * The observer is built on the main-looper handler, so onChange runs on the main thread. It
     * only schedules a download badge refresh.
     */
    private val contentObserver: ContentObserver = (object : ContentObserver(this.handler) {

        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)

            postDownloadBadgeRefresh()
        }
    })

    /**
     * The companion builds the menu (create). Its private helpers take the controller explicitly,
     * and the instance methods post into them through runOnMainThread.
     */
    companion object {
        private fun applyDownloadBadge(store: GlobalNavigationController) {
            val downloadBadgeType: DownloadBadgeType = BadgeHub.getInstance().badgeType
            val badgeCnt: Int = BadgeHub.getInstance().downloadCount
            // The count text is built here: above 99 it shows "99+", a single digit is padded with
            // one space on each side ("7" becomes " 7 "), and anything else is used as is ("42"
            // stays "42"). updateDownloadBadge shows this text only for the PROGRESS type.
            store.updateDownloadBadge(
                downloadBadgeType,
                if (badgeCnt > 99) "99+"
                else if (badgeCnt.toString().length == 1) " " + badgeCnt + " "
                else badgeCnt.toString()
            )
        }

        private fun applyLibraryBadge(store: GlobalNavigationController) {
            val libraryBadgeType: DownloadBadgeType = BadgeHub.getInstance().libraryType
            val badgeCnt: Int = BadgeHub.getInstance().libraryCount
            store.updateLibraryBadge(
                libraryBadgeType,
                if (badgeCnt > 99) "99+"
                else if (badgeCnt.toString().length == 1) " " + badgeCnt + " "
                else badgeCnt.toString()
            )
        }

        private fun onAccountLoaded(store: GlobalNavigationController, userInfo: UserInfo) {
            store.postAccountInfoUpdate(userInfo)
        }

        private fun onAccountUpdated(store: GlobalNavigationController, userInfo: UserInfo?) {
            store.postAccountInfoUpdate(userInfo)
        }

        private fun updateLoginState(store: GlobalNavigationController) {
            if (MemberTypeUtil.isCurrentMemberTypeLoginMember(
                    MyApplication.getInstance()
                )
            ) {
                // A login member type is not enough to count as logged in. The
                // certificate_session_id cookie must also be present, or the menu falls back to
                // the logged-out layout.
                val certificateSessionId: String? = CookieParser(
                    CookieHelper.getCookie("https://streaming.example")
                ).getValue("certificate_session_id")
                if (certificateSessionId == null) {
                    Log.e("Invalid CertificateSessionId")
                    store.showLoggedOutState()
                } else {
                    store.setLibraryEnabled(true)

                    // Both logged-in branches hide the login text and show logout and other-login.
                    // They differ only in whether the new-member entry is shown.
                    if (MemberTypeUtil.isCurrentMemberTypeAnimeMemberType(
                            MyApplication.getInstance())) {
                        (store.view.findViewById(R.id.global_navigation_login_text) as TextView).visibility =
                            View.GONE
                        (store.view.findViewById(R.id.global_navigation_new_member) as ConstraintLayout).visibility =
                            View.GONE
                        (store.view.findViewById(R.id.global_navigation_logout) as ConstraintLayout).visibility =
                            View.VISIBLE
                        (store.view.findViewById(R.id.global_navigation_other_login) as ConstraintLayout).visibility =
                            View.VISIBLE
                    } else {
                        (store.view.findViewById(R.id.global_navigation_login_text) as TextView).visibility =
                            View.GONE
                        (store.view.findViewById(R.id.global_navigation_new_member) as ConstraintLayout).visibility =
                            View.VISIBLE
                        (store.view.findViewById(R.id.global_navigation_logout) as ConstraintLayout).visibility =
                            View.VISIBLE
                        (store.view.findViewById(R.id.global_navigation_other_login) as ConstraintLayout).visibility =
                            View.VISIBLE
                    }
                }
            } else {
                store.showLoggedOutState()
            }
        }

        private fun storeEventListener(store: GlobalNavigationController, eventListener: GlobalNavigationEvent) {
            store.eventListener = WeakReference(eventListener)
        }

        // Greys the reload entry with fixed colours and disables the container. A disabled view
        // does not run its click listener, so notifyReloadTapped is no longer reached.
        private fun disableReloadButton(store: GlobalNavigationController) {
            (store.view.findViewById(R.id.global_navigation_reload) as ConstraintLayout)
                .setBackgroundColor(Color.rgb(248, 248, 248))
            (store.view
                .findViewById(R.id.global_navigation_reload_image) as ImageView).setColorFilter(Color.rgb(229, 229, 229))
            (store.view
                .findViewById(R.id.global_navigation_reload_text) as TextView).setTextColor(Color.rgb(162, 162, 162))
            (store.view.findViewById(R.id.global_navigation_reload) as ConstraintLayout).isEnabled = false
        }

        private fun updateScreenName(store: GlobalNavigationController, activity: Activity) {
            store.screenName = resolveScreenName(activity)
        }

        // A field is shown only when its balance or id is present. A null userInfo, or any missing
        // part of it, shows "-".
        private fun updateAccountInfo(store: GlobalNavigationController, userInfo: UserInfo?) {
            (store.view
                .findViewById(R.id.global_navigation_daccountid_text) as TextView).text =
                if (userInfo?.getDAccountID()?.accountId != null) userInfo.getDAccountID().accountId else "-"
            (store.view.findViewById(R.id.dpoint_value) as TextView).text =
                if (userInfo?.getDPoint()?.balance != null) userInfo.getDPoint().getFormattedBalance() else "-"
            (store.view.findViewById(R.id.manga_coin_value) as TextView).text =
                if (userInfo?.getCoin()?.balance != null) userInfo.getCoin().formattedBalance else "-"
        }

        // The login state update is posted before the account fetch, so the layout reflects
        // membership right away. The account values follow when the fetch calls back. URLs that
        // pass LaunchUtils.isAllowDomain use refreshIfNeeded, and all others use withUpToDateInfo.
        private fun loadAccountForUrl(store: GlobalNavigationController, url: String) {
            store.postLoginStateUpdate()

            if (LaunchUtils.isAllowDomain(url)) {
                CategoryProvider.getInstance().userInfo.refreshIfNeeded(
                    { userInfo ->
                        onAccountLoadedForUrl(store, userInfo)
                    }
                )
            } else {
                CategoryProvider.getInstance().userInfo.withUpToDateInfo {userInfo ->
                    onAccountUpdated(store, userInfo)
                }
            }
        }

        private fun onAccountLoadedForUrl(store: GlobalNavigationController, userInfo: UserInfo) {
            store.postAccountInfoUpdate(userInfo)
        }

        private fun requestDownloadBadgeRefresh(store: GlobalNavigationController) {
            store.postDownloadBadgeRefresh()
        }

        private fun requestLibraryBadgeRefresh(store: GlobalNavigationController) {
            store.postLibraryBadgeRefresh()
        }

        private fun getContentObserver(store: GlobalNavigationController): ContentObserver {
            return store.contentObserver
        }

        private fun handleNoticeClick(store: GlobalNavigationController) {
            store.logNoticeClick()
        }

        private fun handleReloadClick(store: GlobalNavigationController) {
            store.logReloadClick()
        }

        private fun handleDownloadClick(store: GlobalNavigationController) {
            store.logDownloadClick()
        }

        private fun handleLibraryClick(store: GlobalNavigationController) {
            store.logLibraryClick()
        }

        private fun handleLoginClick(store: GlobalNavigationController) {
            store.logLoginClick()
        }

        private fun handleLoginWithClick(store: GlobalNavigationController) {
            store.logLoginWithClick()
        }

        private fun handleLogoutClick(store: GlobalNavigationController) {
            store.logLogoutClick()
        }

        private fun handleSubscriptionClick(store: GlobalNavigationController) {
            store.logSubscriptionClick()
        }

        private fun handlePointClick(store: GlobalNavigationController) {
            store.logPointClick()
        }

        private fun handleRequestClick(store: GlobalNavigationController) {
            store.logRequestClick()
        }

        private fun handleCampaignClick(store: GlobalNavigationController) {
            store.logCampaignClick()
        }

        private fun handleUserSettingClick(store: GlobalNavigationController) {
            store.logUserSettingsClick()
        }

        private fun handleFaqClick(store: GlobalNavigationController) {
            store.logFaqClick()
        }

        private fun handleHowToClick(store: GlobalNavigationController) {
            store.logHowToClick()
        }

        private fun handleAppInfoClick(store: GlobalNavigationController) {
            store.logAppInformationsClick()
        }

        private fun handleSettingsClick(store: GlobalNavigationController) {
            store.logAppSettingsClick()
        }

        // Maps the hosting activity to the screen_name analytics value. Any other activity yields
        // null, which is still put into the event bundles.
        private fun resolveScreenName(activity: Activity): String? {
            return when (activity) {
                is StoreActivity -> "WebView"
                is MyContentsActivity -> "DownloadList"
                is BookLibraryActivity -> "Library_worklist"
                is BookLibraryVolumeActivity -> "Library_volumelist"
                else -> null
            }
        }

        private fun getEventListenerRef(store: GlobalNavigationController): WeakReference<GlobalNavigationEvent>? {
            return store.eventListener
        }

        // Each tap handler logs the analytics event first, then calls the listener if it is still
        // reachable. A missing listener never suppresses the log.
        fun notifyApplicationInfoTapped(store: GlobalNavigationController, view: View) {
            handleAppInfoClick(store)

            getEventListenerRef(store)?.get()?.tappedApplicationInfo()
        }

        fun notifyApplicationSettingTapped(store: GlobalNavigationController, view: View) {
            handleSettingsClick(store)

            getEventListenerRef(store)?.get()?.tappedApplicationSetting()
        }

        fun notifyCampaignTapped(store: GlobalNavigationController, view: View) {
            handleCampaignClick(store)

            getEventListenerRef(store)?.get()?.tappedCampaign()
        }

        fun notifyDownloadTapped(store: GlobalNavigationController, view: View) {
            handleDownloadClick(store)

            getEventListenerRef(store)?.get()?.tappedDownload()
        }

        fun notifyFaqTapped(store: GlobalNavigationController, view: View) {
            handleFaqClick(store)

            getEventListenerRef(store)?.get()?.tappedFAQ()
        }

        fun notifyInformationTapped(store: GlobalNavigationController, view: View) {
            handleNoticeClick(store)

            getEventListenerRef(store)?.get()?.tappedInformation()
        }

        fun notifyLibraryTapped(store: GlobalNavigationController, view: View) {
            handleLibraryClick(store)

            getEventListenerRef(store)?.get()?.tappedLibrary()
        }

        fun notifyLoginTapped(store: GlobalNavigationController, view: View) {
            handleLoginClick(store)

            getEventListenerRef(store)?.get()?.tappedLogin()
        }

        fun notifyLogoutTapped(store: GlobalNavigationController, view: View) {
            handleLogoutClick(store)

            getEventListenerRef(store)?.get()?.tappedLogout()
        }

        fun notifyNewMemberTapped(store: GlobalNavigationController, view: View) {
            handleSubscriptionClick(store)

            getEventListenerRef(store)?.get()?.tappedNewMember()
        }

        fun notifyOtherLoginTapped(store: GlobalNavigationController, view: View) {
            handleLoginWithClick(store)

            getEventListenerRef(store)?.get()?.tappedOtherLogin()
        }

        fun notifyPointTapped(store: GlobalNavigationController, view: View) {
            handlePointClick(store)

            getEventListenerRef(store)?.get()?.tappedPointAndCoin()
        }

        fun notifyReloadTapped(store: GlobalNavigationController, view: View) {
            handleReloadClick(store)

            getEventListenerRef(store)?.get()?.tappedReload()
        }

        fun notifyRequestTapped(store: GlobalNavigationController, view: View) {
            handleRequestClick(store)

            getEventListenerRef(store)?.get()?.tappedRequest()
        }

        fun notifyTutorialTapped(store: GlobalNavigationController, view: View) {
            handleHowToClick(store)

            getEventListenerRef(store)?.get()?.tappedTutorial()
        }

        fun notifyUserSettingTapped(store: GlobalNavigationController, view: View) {
            handleUserSettingClick(store)

            getEventListenerRef(store)?.get()?.tappedUserSetting()
        }

        // Taps on the blank area only log. The menu stays open.
        fun onBlankViewTapped(view: View) {
            Log.v("not action view")
        }

        fun onBackgroundTapped(
            store: GlobalNavigationController,
            view: ViewGroup,
            view2: View) {
            store.hideMenu(view)
        }

        // Builds the menu into inflateParentView, wires every entry to its notify handler,
        // registers the download observer and the BadgeHub listener, then returns the controller
        // with the parent hidden.
        fun create(
            inflateParentView: ViewGroup,
            activity: Activity): GlobalNavigationController {
            val layoutInflater: LayoutInflater = activity.getLayoutInflater()
            val globalNavigationLayout: View = inflateView(
                layoutInflater,
                R.layout.global_navigation,
                inflateParentView
            )
            val store: GlobalNavigationController = GlobalNavigationController(globalNavigationLayout)

            // The screen name is resolved before any listener is attached, so every analytics
            // event from this menu carries it. It stays null for activities resolveScreenName does
            // not list.
            updateScreenName(store, activity)
            (globalNavigationLayout.findViewById(R.id.global_navigation_login_text) as TextView).setOnClickListener {
                notifyLoginTapped(store, it)
            }
            (globalNavigationLayout
                .findViewById(R.id.global_navigation_new_member) as ConstraintLayout).setOnClickListener {
                notifyNewMemberTapped(store, it)
            }

            // A background tap closes the menu using the parent passed to inflate.
            globalNavigationLayout.findViewById<View>(R.id.global_navigation_background_view)!!.setOnClickListener {
                onBackgroundTapped(store, inflateParentView, it)
            }
            globalNavigationLayout.findViewById<View>(R.id.global_navigation_blank_view)!!.setOnClickListener {
                onBlankViewTapped(it)
            }

            (globalNavigationLayout
                .findViewById(R.id.global_navigation_pointandcoin) as ConstraintLayout).setOnClickListener {
                notifyPointTapped(store, it)
            }
            (globalNavigationLayout
                .findViewById(R.id.global_navigation_download) as ConstraintLayout).setOnClickListener {
                notifyDownloadTapped(store, it)
            }
            (globalNavigationLayout
                .findViewById(R.id.global_navigation_library) as ConstraintLayout).setOnClickListener {
                notifyLibraryTapped(store, it)
            }
            (globalNavigationLayout
                .findViewById(R.id.global_navigation_info) as ConstraintLayout).setOnClickListener {
                notifyInformationTapped(store, it)
            }
            (globalNavigationLayout
                .findViewById(R.id.global_navigation_reload) as ConstraintLayout).setOnClickListener {
                notifyReloadTapped(store, it)
            }
            (globalNavigationLayout
                .findViewById(R.id.global_navigation_application_setting) as ConstraintLayout).setOnClickListener {
                notifyApplicationSettingTapped(store, it)
            }
            (globalNavigationLayout
                .findViewById(R.id.global_navigation_application_info) as ConstraintLayout).setOnClickListener {
                notifyApplicationInfoTapped(store, it)
            }
            (globalNavigationLayout
                .findViewById(R.id.global_navigation_faq) as ConstraintLayout).setOnClickListener {
                notifyFaqTapped(store, it)
            }
            (globalNavigationLayout
                .findViewById(R.id.global_navigation_tutorial) as ConstraintLayout).setOnClickListener {
                notifyTutorialTapped(store, it)
            }
            (globalNavigationLayout
                .findViewById(R.id.global_navigation_request) as ConstraintLayout).setOnClickListener {
                notifyRequestTapped(store, it)
            }
            (globalNavigationLayout
                .findViewById(R.id.global_navigation_campaign) as ConstraintLayout).setOnClickListener {
                notifyCampaignTapped(store, it)
            }
            (globalNavigationLayout
                .findViewById(R.id.global_navigation_usersetting) as ConstraintLayout).setOnClickListener {
                notifyUserSettingTapped(store, it)
            }

            (globalNavigationLayout
                .findViewById(R.id.global_navigation_logout) as ConstraintLayout).setOnClickListener {
                notifyLogoutTapped(store, it)
            }
            (globalNavigationLayout
                    .findViewById(R.id.global_navigation_other_login) as ConstraintLayout).setOnClickListener {
                notifyOtherLoginTapped(store, it)
            }

            // notifyForDescendants is true, so changes to any URI below Downloads.CONTENT_URI also
            // refresh the download badge.
            activity.getContentResolver().registerContentObserver(
                Downloads.CONTENT_URI,
                true, getContentObserver(store)
            )
            // Both badges are filled once at inflate time. After that they change only through the
            // content observer and the BadgeHub callbacks.
            store.postDownloadBadgeRefresh()
            BadgeHub.getInstance().addListener(store)
            store.postLibraryBadgeRefresh()
            // The menu starts hidden. showMenu makes the parent visible, and hideMenu hides it
            // again at the end of its animation.
            inflateParentView.visibility = View.INVISIBLE

            return store
        }
    }

    /**
     * The reload button is never re-enabled anywhere in this class.
     */
    fun postDisableReloadButton() {
        runOnMainThread { disableReloadButton(this) }
    }

    /**
     * The enabled flag is set on the container, the image and the text, so each one's
     * state-dependent look follows. The text is bold only while enabled.
     */
    fun setLibraryEnabled(isEnabled: Boolean) {
        val globalNavigationLibrary: ConstraintLayout =
            this.view.findViewById(R.id.global_navigation_library) as ConstraintLayout
        val globalNavigationLibraryText: TextView =
            this.view.findViewById(R.id.global_navigation_library_text) as TextView
        val globalNavigationLibraryImage: ImageView =
            this.view.findViewById(R.id.global_navigation_library_image) as ImageView

        globalNavigationLibraryText.setTypeface(if (isEnabled) Typeface.DEFAULT_BOLD else Typeface.DEFAULT)
        globalNavigationLibrary.isEnabled = (isEnabled)
        globalNavigationLibraryImage.isEnabled = (isEnabled)
        globalNavigationLibraryText.isEnabled = (isEnabled)
    }

    fun getDownloadBadgeState(): String {
        val downloadBadgeType: DownloadBadgeType = BadgeHub.getInstance().badgeType
        // Analytics code for the badge: PROGRESS is "2", FAILURE is "3", UNUSE is "1", and any
        // other type is "0". getLibraryBadgeState uses the same mapping, so change both together.
        if (downloadBadgeType == DownloadBadgeType.PROGRESS) {
            return "2"
        }
        if (downloadBadgeType == DownloadBadgeType.FAILURE) {
            return "3"
        }
        if (downloadBadgeType == DownloadBadgeType.UNUSE) {
            return "1"
        }
        return "0"
    }

    fun getLibraryBadgeState(): String {
        val downloadBadgeType: DownloadBadgeType = BadgeHub.getInstance().libraryType
        if (downloadBadgeType == DownloadBadgeType.PROGRESS) {
            return "2"
        }

        if (downloadBadgeType == DownloadBadgeType.FAILURE) {
            return "3"
        }

        if (downloadBadgeType == DownloadBadgeType.UNUSE) {
            return "1"
        }

        return "0"
    }

    /**
     * Logged-out layout: the library is disabled, login and new-member are shown, logout and
     * other-login are hidden, and all account values are reset to "-".
     */
    fun showLoggedOutState() {
        setLibraryEnabled(false)

        (this.view.findViewById(R.id.global_navigation_login_text) as TextView).visibility = View.VISIBLE
        (this.view.findViewById(R.id.global_navigation_new_member) as ConstraintLayout).visibility = View.VISIBLE
        (this.view.findViewById(R.id.global_navigation_logout) as ConstraintLayout).visibility = View.GONE
        (this.view.findViewById(R.id.global_navigation_other_login) as ConstraintLayout).visibility = View.GONE
        (this.view.findViewById(R.id.global_navigation_daccountid_text) as TextView).text = "-"
        (this.view.findViewById(R.id.dpoint_value) as TextView).text = "-"
        (this.view.findViewById(R.id.manga_coin_value) as TextView).text = "-"
    }

    /**
     * Detaches from BadgeHub and the download content observer. The stored event listener
     * reference is left as it is.
     */
    fun unregisterEventListener() {
        BadgeHub.getInstance().removeListener(this)
        this.view.context.contentResolver.unregisterContentObserver(this.contentObserver)
    }

    /**
     * The reference is stored on the main thread, through the same runOnMainThread path as the
     * other posted updates.
     */
    fun registerEventListener(globalNavigationEvent: GlobalNavigationEvent) {
        runOnMainThread { storeEventListener(this, globalNavigationEvent) }
    }

    fun showMenu(parentView: ViewGroup) {
        // The parent must be visible before the animations start, because inflate and hideMenu
        // leave it INVISIBLE.
        parentView.visibility = View.VISIBLE

        var animation: Animation
        val globalNavigationScrollView: ScrollView =
            this.view.findViewById(R.id.global_navigation_scroll_view) as ScrollView

        // Slides in from the right by the view's own width over 180 ms. If the view has not been
        // laid out yet, its width is 0 and the slide has no distance.
        animation = TranslateAnimation(
            globalNavigationScrollView.getWidth().toFloat(),
            0f, 0f, 0f)
        animation.setDuration(180)
        globalNavigationScrollView.startAnimation(animation)

        val globalNavigationBlankView: View = this.view.findViewById(R.id.global_navigation_blank_view)!!
        animation = TranslateAnimation(
            globalNavigationBlankView.getWidth().toFloat(),
            0f, 0f, 0f)
        animation.setDuration(180)
        globalNavigationBlankView.startAnimation(animation)

        val backgroundLayout: View = this.view.findViewById(R.id.global_navigation_background_view)!!
        // The background fades in over the same 180 ms as the slides.
        val alphaAnimation: Animation = AlphaAnimation(0f, 1f)
        alphaAnimation.setDuration(180)
        backgroundLayout.startAnimation(alphaAnimation)
    }

    fun postAccountInfoUpdate(account: UserInfo?) {
        runOnMainThread { updateAccountInfo(this, account) }
    }

    fun postLoginStateUpdate() {
        runOnMainThread { updateLoginState(this) }
    }

    fun postDownloadBadgeRefresh() {
        runOnMainThread { applyDownloadBadge(this) }
    }

    fun postLibraryBadgeRefresh() {
        runOnMainThread { applyLibraryBadge(this) }
    }

    /**
     * BadgeHub callbacks may arrive on any thread, so the refresh is routed through
     * runOnMainThread before it touches views.
     */
    override fun refreshLibraryBadge() {
        runOnMainThread { requestLibraryBadgeRefresh(this) }
    }

    override fun refreshDownloadBadge() {
        runOnMainThread { requestDownloadBadgeRefresh(this) }
    }

    /**
     * The default empty URL is passed on to LaunchUtils.isAllowDomain unchanged.
     */
    fun postLoadAccountForUrl(url: String = "") {
        runOnMainThread { loadAccountForUrl(this, url) }
    }

    fun updateDownloadBadge(type: DownloadBadgeType, text: String) {
        val globalNavigationDownload: ConstraintLayout =
            this.view.findViewById(R.id.global_navigation_download) as ConstraintLayout

        // Exactly one badge view is visible for PROGRESS (count), FAILURE (failure icon) and UNUSE
        // (unplay icon). Any other type hides all three. INVISIBLE keeps the badge's space in the
        // layout, unlike GONE.
        if (type == DownloadBadgeType.PROGRESS) {
            (globalNavigationDownload.findViewById(R.id.badge_download_unplay) as ImageView).setVisibility(View.INVISIBLE)
            (globalNavigationDownload.findViewById(R.id.badge_download_failure) as ImageView).setVisibility(View.INVISIBLE)

            (globalNavigationDownload.findViewById(R.id.badge_download_count) as TextView).visibility =
                View.VISIBLE
            (globalNavigationDownload.findViewById(R.id.badge_download_count) as TextView).text = text
        } else {
            (globalNavigationDownload.findViewById(R.id.badge_download_count) as TextView).visibility = View.INVISIBLE

            if (type == DownloadBadgeType.FAILURE) {
                (globalNavigationDownload.findViewById(R.id.badge_download_unplay) as ImageView).setVisibility(View.INVISIBLE)
                (globalNavigationDownload.findViewById(R.id.badge_download_failure) as ImageView).setVisibility(View.VISIBLE)
            } else {
                (globalNavigationDownload.findViewById(R.id.badge_download_failure) as ImageView).setVisibility(View.INVISIBLE)

                if (type == DownloadBadgeType.UNUSE) {
                    (globalNavigationDownload.findViewById(R.id.badge_download_unplay) as ImageView).setVisibility(View.VISIBLE)
                } else {
                    (globalNavigationDownload.findViewById(R.id.badge_download_unplay) as ImageView).setVisibility(View.INVISIBLE)
                }
            }
        }
    }

    fun updateLibraryBadge(type: DownloadBadgeType, text: String) {
        val globalNavigationLibrary: View = this.view.findViewById(R.id.global_navigation_library)!!

        // Same rule as updateDownloadBadge, applied to the library badge views: one view for
        // PROGRESS, FAILURE or UNUSE, none otherwise.
        if (type == DownloadBadgeType.PROGRESS) {
            globalNavigationLibrary.findViewById<View>(R.id.badge_book_download_unread)!!.setVisibility(View.INVISIBLE)
            globalNavigationLibrary.findViewById<View>(R.id.badge_book_download_failure)!!.setVisibility(View.INVISIBLE)

            (globalNavigationLibrary.findViewById(R.id.badge_book_download_count) as TextView).visibility =
                View.VISIBLE
            (globalNavigationLibrary.findViewById(R.id.badge_book_download_count) as TextView).text = text
        } else {
            (globalNavigationLibrary.findViewById(R.id.badge_book_download_count) as TextView).visibility =
                View.INVISIBLE

            if (type == DownloadBadgeType.FAILURE) {
                globalNavigationLibrary.findViewById<View>(R.id.badge_book_download_unread)!!.setVisibility(View.INVISIBLE)
                globalNavigationLibrary.findViewById<View>(R.id.badge_book_download_failure)!!.setVisibility(View.VISIBLE)
            } else {
                globalNavigationLibrary.findViewById<View>(R.id.badge_book_download_failure)!!.setVisibility(View.INVISIBLE)

                if (type == DownloadBadgeType.UNUSE) {
                    globalNavigationLibrary.findViewById<View>(R.id.badge_book_download_unread)!!.setVisibility(View.VISIBLE)
                } else {
                    globalNavigationLibrary.findViewById<View>(R.id.badge_book_download_unread)!!.setVisibility(View.INVISIBLE)
                }
            }
        }
    }

    /**
     * Not posted: the callback itself posts the account update to the main thread.
     */
    fun requestAccountInfo() {
        CategoryProvider.getInstance().userInfo.refreshIfNeeded(
            { userInfo ->
                onAccountLoaded(this, userInfo)
            }
        )
    }

    fun loadAccountWithDefaultUrl() {
        postLoadAccountForUrl()
    }

    fun hideMenu(parentView: ViewGroup) {
        var animation: Animation
        val globalNavigationScrollView: ScrollView =
            this.view.findViewById(R.id.global_navigation_scroll_view) as ScrollView

        // Mirror of showMenu: slides out to the right by the view's width while the background
        // fades out.
        animation = TranslateAnimation(
            0f, globalNavigationScrollView.getWidth().toFloat(), 0f, 0f)
        animation.setDuration(230)
        // Only the scroll view animation has the listener. Because all three animations use the
        // same 230 ms duration, the parent becomes INVISIBLE when the whole slide-out ends. If the
        // durations change, the parent could vanish before the other animations finish.
        animation.setAnimationListener(HideAfterAnimationListener(parentView))
        globalNavigationScrollView.startAnimation(animation)

        val globalNavigationBlankView: View = this.view.findViewById(R.id.global_navigation_blank_view)!!
        animation = TranslateAnimation(
            0f, globalNavigationBlankView.getWidth().toFloat(), 0f, 0f)
        animation.setDuration(230)
        globalNavigationBlankView.startAnimation(animation)

        val backgroundLayout: View = this.view.findViewById(R.id.global_navigation_background_view)!!
        val alphaAnimation: Animation = AlphaAnimation(1f, 0f)
        alphaAnimation.setDuration(230)
        backgroundLayout.startAnimation(alphaAnimation)
    }

    fun logAppInformationsClick() {
        val appInformationsBundle = Bundle()
        appInformationsBundle.putString("screen_name", this.screenName)
        FADispatcher.getInstance().sendEvent(AnalyticsEvent.CLICK_MENU_APP_INFORMATIONS, appInformationsBundle)
    }

    fun logAppSettingsClick() {
        val appSettingsBundle = Bundle()
        appSettingsBundle.putString("screen_name", this.screenName)
        FADispatcher.getInstance().sendEvent(AnalyticsEvent.CLICK_MENU_APP_SETTINGS, appSettingsBundle)
    }

    fun logCampaignClick() {
        val campaignBundle = Bundle()
        campaignBundle.putString("screen_name", this.screenName)
        FADispatcher.getInstance().sendEvent(AnalyticsEvent.CLICK_MENU_CAMPAIGN, campaignBundle)
    }

    /**
     * Download and library taps also send the current badge_state. The other menu events send only
     * screen_name.
     */
    fun logDownloadClick() {
        val downloadBundle = Bundle()
        downloadBundle.putString("screen_name", this.screenName)
        downloadBundle.putString("badge_state", getDownloadBadgeState())
        FADispatcher.getInstance().sendEvent(AnalyticsEvent.CLICK_MENU_DOWNLOAD, downloadBundle)
    }

    fun logFaqClick() {
        val faqBundle = Bundle()
        faqBundle.putString("screen_name", this.screenName)
        FADispatcher.getInstance().sendEvent(AnalyticsEvent.CLICK_MENU_FAQ, faqBundle)
    }

    fun logHowToClick() {
        val howToBundle = Bundle()
        howToBundle.putString("screen_name", this.screenName)
        FADispatcher.getInstance().sendEvent(AnalyticsEvent.CLICK_MENU_HOW_TO, howToBundle)
    }

    fun logLibraryClick() {
        val libraryBundle = Bundle()
        libraryBundle.putString("screen_name", this.screenName)
        libraryBundle.putString("badge_state", getLibraryBadgeState())
        FADispatcher.getInstance().sendEvent(AnalyticsEvent.CLICK_MENU_LIBRARY, libraryBundle)
    }

    fun logLoginClick() {
        val loginBundle = Bundle()
        loginBundle.putString("screen_name", this.screenName)
        FADispatcher.getInstance().sendEvent(AnalyticsEvent.CLICK_MENU_LOGIN, loginBundle)
    }

    fun logLoginWithClick() {
        val loginWithBundle = Bundle()
        loginWithBundle.putString("screen_name", this.screenName)
        FADispatcher.getInstance().sendEvent(AnalyticsEvent.CLICK_MENU_LOGIN_WITH, loginWithBundle)
    }

    fun logLogoutClick() {
        val logoutBundle = Bundle()
        logoutBundle.putString("screen_name", this.screenName)
        FADispatcher.getInstance().sendEvent(AnalyticsEvent.CLICK_MENU_LOGOUT, logoutBundle)
    }

    fun logNoticeClick() {
        val noticeBundle = Bundle()
        noticeBundle.putString("screen_name", this.screenName)
        FADispatcher.getInstance().sendEvent(AnalyticsEvent.CLICK_MENU_NOTICE, noticeBundle)
    }

    fun logPointClick() {
        val pointBundle = Bundle()
        pointBundle.putString("screen_name", this.screenName)
        FADispatcher.getInstance().sendEvent(AnalyticsEvent.CLICK_MENU_POINT, pointBundle)
    }

    fun logReloadClick() {
        val reloadBundle = Bundle()
        reloadBundle.putString("screen_name", this.screenName)
        FADispatcher.getInstance().sendEvent(AnalyticsEvent.CLICK_MENU_RELOAD, reloadBundle)
    }

    fun logRequestClick() {
        val requestBundle = Bundle()
        requestBundle.putString("screen_name", this.screenName)
        FADispatcher.getInstance().sendEvent(AnalyticsEvent.CLICK_MENU_REQUEST, requestBundle)
    }

    fun logSubscriptionClick() {
        val subscriptioinBundle = Bundle()
        subscriptioinBundle.putString("screen_name", this.screenName)
        FADispatcher.getInstance().sendEvent(AnalyticsEvent.CLICK_MENU_SUBSCRIPTION, subscriptioinBundle)
    }

    fun logUserSettingsClick() {
        val userSettingsBundle = Bundle()
        userSettingsBundle.putString("screen_name", this.screenName)
        FADispatcher.getInstance().sendEvent(AnalyticsEvent.CLICK_MENU_USER_SETTINGS, userSettingsBundle)
    }

    /**
     * Sets the parent INVISIBLE once the slide-out finishes, returning it to the state inflate
     * leaves it in.
     */
    private class HideAfterAnimationListener(private val parentView: ViewGroup) :
        Animation.AnimationListener {

        override fun onAnimationEnd(animation: Animation) {
            parentView.visibility = View.INVISIBLE
        }

        override fun onAnimationRepeat(animation: Animation) {}

        override fun onAnimationStart(animation: Animation) {}
    }
}
