/*
 * Drives a slide-in navigation menu. create inflates the layout, attaches a click listener to each
 * tappable row, registers for download and badge changes, and returns a controller whose parent
 * view starts hidden. A tap goes from its click listener to a notify function. That function first
 * sends an analytics event tagged with the screen name, then calls the matching method on the
 * event listener if one is still reachable. Badge, login and account updates reach the views
 * through the post methods, which hand companion helpers to runOnMainThread with the controller
 * passed in. showMenu and hideMenu animate the menu in and out, and unregisterEventListener
 * detaches the controller from BadgeHub and the content observer.
 */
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
 * Every view lookup in this class goes through view, the inflated menu root. Each id used here
 * must exist in that layout, or the cast or !! on the lookup fails at runtime.
 */
class GlobalNavigationController constructor(private val view: View) : BadgeListener2 {

    /**
     * Bound to the main looper, so the content observer's onChange callbacks are delivered on the
     * UI thread.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())

    /**
     * Held weakly, so the menu does not keep the listener alive. A tap made before
     * registerEventListener has stored a listener, or after it has been collected, only sends the
     * analytics event.
     */
    private var eventListener: WeakReference<GlobalNavigationEvent>? = null
    /**
     * Set from the host activity's type when create runs and sent as screen_name with every click
     * event. It is null for any activity not matched in resolveScreenName.
     */
    private var screenName: String? = null

    /**
     * create registers this on Downloads.CONTENT_URI, including descendant URIs. Any change there
     * re-reads the download badge from BadgeHub and does not use the change itself.
     */
    private val contentObserver: ContentObserver = (object : ContentObserver(this.handler) {

        // selfChange is ignored, so every notification leads to the same badge refresh.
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
        // Reads type and count from BadgeHub when it runs and formats the count. Anything above 99
        // becomes "99+". A one-character count is padded with a space on each side, so 5 gives " 5
        // " and 0 gives " 0 ". Anything else is shown as is, so 42 gives "42" and 99 gives "99".
        private fun applyDownloadBadge(controller: GlobalNavigationController) {
            val downloadBadgeType: DownloadBadgeType = BadgeHub.getInstance().badgeType
            val badgeCnt: Int = BadgeHub.getInstance().downloadCount
            controller.updateDownloadBadge(
                downloadBadgeType,
                if (badgeCnt > 99) "99+"
                else if (badgeCnt.toString().length == 1) " " + badgeCnt + " "
                else badgeCnt.toString()
            )
        }

        // Same formatting as the download badge, applied to BadgeHub's library type and count. For
        // example, 100 gives "99+" and 7 gives " 7 ".
        private fun applyLibraryBadge(controller: GlobalNavigationController) {
            val libraryBadgeType: DownloadBadgeType = BadgeHub.getInstance().libraryType
            val badgeCnt: Int = BadgeHub.getInstance().libraryCount
            controller.updateLibraryBadge(
                libraryBadgeType,
                if (badgeCnt > 99) "99+"
                else if (badgeCnt.toString().length == 1) " " + badgeCnt + " "
                else badgeCnt.toString()
            )
        }

        // Touches no views itself. The result goes through postAccountInfoUpdate, so it reaches
        // runOnMainThread like every other view change.
        private fun onAccountLoaded(controller: GlobalNavigationController, userInfo: UserInfo) {
            controller.postAccountInfoUpdate(userInfo)
        }

        // Accepts a null UserInfo, which updateAccountInfo renders as "-" in every field.
        private fun onAccountUpdated(controller: GlobalNavigationController, userInfo: UserInfo?) {
            controller.postAccountInfoUpdate(userInfo)
        }

        // Picks one of three menu states. The menu is logged out when the login-member check fails
        // or the cookie has no certificate_session_id. If the session is valid and the member is
        // the anime member type, the new-member row is hidden. Otherwise the new-member row is
        // shown. Both logged-in states hide the login text, show logout and other-login, and
        // enable the library row.
        private fun updateLoginState(controller: GlobalNavigationController) {
            if (MemberTypeUtil.isCurrentMemberTypeLoginMember(
                    MyApplication.getInstance()
                )
            ) {
                // Reads certificate_session_id from the cookie string for the streaming host. A
                // null value is logged as invalid and falls back to the logged-out layout, even
                // though the member-type check passed.
                val certificateSessionId: String? = CookieParser(
                    CookieHelper.getCookie("https://streaming.example")
                ).getValue("certificate_session_id")
                if (certificateSessionId == null) {
                    Log.e("Invalid CertificateSessionId")
                    controller.showLoggedOutState()
                } else {
                    // The library row is enabled only on this path. Both other outcomes go through
                    // showLoggedOutState, which disables it.
                    controller.setLibraryEnabled(true)

                    if (MemberTypeUtil.isCurrentMemberTypeAnimeMemberType(
                            MyApplication.getInstance())) {
                        (controller.view.findViewById(R.id.global_navigation_login_text) as TextView).visibility =
                            View.GONE
                        (controller.view.findViewById(R.id.global_navigation_new_member) as ConstraintLayout).visibility =
                            View.GONE
                        (controller.view.findViewById(R.id.global_navigation_logout) as ConstraintLayout).visibility =
                            View.VISIBLE
                        (controller.view.findViewById(R.id.global_navigation_other_login) as ConstraintLayout).visibility =
                            View.VISIBLE
                    } else {
                        (controller.view.findViewById(R.id.global_navigation_login_text) as TextView).visibility =
                            View.GONE
                        (controller.view.findViewById(R.id.global_navigation_new_member) as ConstraintLayout).visibility =
                            View.VISIBLE
                        (controller.view.findViewById(R.id.global_navigation_logout) as ConstraintLayout).visibility =
                            View.VISIBLE
                        (controller.view.findViewById(R.id.global_navigation_other_login) as ConstraintLayout).visibility =
                            View.VISIBLE
                    }
                }
            } else {
                // Non-login members get the same layout as an invalid session.
                controller.showLoggedOutState()
            }
        }

        // Reached only through registerEventListener, inside runOnMainThread. A later call
        // replaces the previously stored listener.
        private fun storeEventListener(controller: GlobalNavigationController, eventListener: GlobalNavigationEvent) {
            controller.eventListener = WeakReference(eventListener)
        }

        // Recolours the reload row, its image and its text, then disables the row so its click
        // listener no longer fires. No method in this class enables it again.
        private fun disableReloadButton(controller: GlobalNavigationController) {
            (controller.view.findViewById(R.id.global_navigation_reload) as ConstraintLayout)
                .setBackgroundColor(Color.rgb(248, 248, 248))
            (controller.view
                .findViewById(R.id.global_navigation_reload_image) as ImageView).setColorFilter(Color.rgb(229, 229, 229))
            (controller.view
                .findViewById(R.id.global_navigation_reload_text) as TextView).setTextColor(Color.rgb(162, 162, 162))
            (controller.view.findViewById(R.id.global_navigation_reload) as ConstraintLayout).isEnabled = false
        }

        // Called only from create, so screenName reflects the activity the menu was created in.
        private fun updateScreenName(controller: GlobalNavigationController, activity: Activity) {
            controller.screenName = resolveScreenName(activity)
        }

        // Each field falls back to "-" when userInfo or the checked nested value is null. For
        // point and coin, the null check looks at the raw balance, but the text written is the
        // formatted balance.
        private fun updateAccountInfo(controller: GlobalNavigationController, userInfo: UserInfo?) {
            (controller.view
                .findViewById(R.id.global_navigation_daccountid_text) as TextView).text =
                if (userInfo?.getDAccountID()?.accountId != null) userInfo.getDAccountID().accountId else "-"
            (controller.view.findViewById(R.id.dpoint_value) as TextView).text =
                if (userInfo?.getDPoint()?.balance != null) userInfo.getDPoint().getFormattedBalance() else "-"
            (controller.view.findViewById(R.id.manga_coin_value) as TextView).text =
                if (userInfo?.getCoin()?.balance != null) userInfo.getCoin().formattedBalance else "-"
        }

        // Queues the login-state update first, then fetches account info. For a URL that
        // LaunchUtils.isAllowDomain accepts, refreshIfNeeded is used; otherwise withUpToDateInfo
        // is used. Both callbacks end in postAccountInfoUpdate.
        private fun loadAccountForUrl(controller: GlobalNavigationController, url: String) {
            controller.postLoginStateUpdate()

            if (LaunchUtils.isAllowDomain(url)) {
                CategoryProvider.getInstance().userInfo.refreshIfNeeded(
                    { userInfo ->
                        onAccountLoadedForUrl(controller, userInfo)
                    }
                )
            } else {
                CategoryProvider.getInstance().userInfo.withUpToDateInfo {userInfo ->
                    onAccountUpdated(controller, userInfo)
                }
            }
        }

        // Used by the allowed-domain branch of loadAccountForUrl. Its effect matches
        // onAccountLoaded.
        private fun onAccountLoadedForUrl(controller: GlobalNavigationController, userInfo: UserInfo) {
            controller.postAccountInfoUpdate(userInfo)
        }

        // Reached from refreshDownloadBadge, which already runs it inside runOnMainThread. The
        // badge work therefore passes through runOnMainThread twice before the views change.
        private fun requestDownloadBadgeRefresh(controller: GlobalNavigationController) {
            controller.postDownloadBadgeRefresh()
        }

        private fun requestLibraryBadgeRefresh(controller: GlobalNavigationController) {
            controller.postLibraryBadgeRefresh()
        }

        // Gives create the observer to register. unregisterEventListener reads the field directly.
        private fun getContentObserver(controller: GlobalNavigationController): ContentObserver {
            return controller.contentObserver
        }

        // Each handle function forwards to the controller's log method for the same row. The
        // notify functions call these before looking up the listener, so the event is sent even
        // when no listener is reachable.
        private fun handleNoticeClick(controller: GlobalNavigationController) {
            controller.logNoticeClick()
        }

        private fun handleReloadClick(controller: GlobalNavigationController) {
            controller.logReloadClick()
        }

        private fun handleDownloadClick(controller: GlobalNavigationController) {
            controller.logDownloadClick()
        }

        private fun handleLibraryClick(controller: GlobalNavigationController) {
            controller.logLibraryClick()
        }

        private fun handleLoginClick(controller: GlobalNavigationController) {
            controller.logLoginClick()
        }

        private fun handleLoginWithClick(controller: GlobalNavigationController) {
            controller.logLoginWithClick()
        }

        private fun handleLogoutClick(controller: GlobalNavigationController) {
            controller.logLogoutClick()
        }

        private fun handleSubscriptionClick(controller: GlobalNavigationController) {
            controller.logSubscriptionClick()
        }

        private fun handlePointClick(controller: GlobalNavigationController) {
            controller.logPointClick()
        }

        private fun handleRequestClick(controller: GlobalNavigationController) {
            controller.logRequestClick()
        }

        private fun handleCampaignClick(controller: GlobalNavigationController) {
            controller.logCampaignClick()
        }

        private fun handleUserSettingClick(controller: GlobalNavigationController) {
            controller.logUserSettingsClick()
        }

        private fun handleFaqClick(controller: GlobalNavigationController) {
            controller.logFaqClick()
        }

        private fun handleHowToClick(controller: GlobalNavigationController) {
            controller.logHowToClick()
        }

        private fun handleAppInfoClick(controller: GlobalNavigationController) {
            controller.logAppInformationsClick()
        }

        private fun handleSettingsClick(controller: GlobalNavigationController) {
            controller.logAppSettingsClick()
        }

        // The checks use is, so subclasses of these activities get the same name. Any other
        // activity gives null.
        private fun resolveScreenName(activity: Activity): String? {
            return when (activity) {
                is StoreActivity -> "WebView"
                is MyContentsActivity -> "DownloadList"
                is BookLibraryActivity -> "Library_worklist"
                is BookLibraryVolumeActivity -> "Library_volumelist"
                else -> null
            }
        }

        private fun getEventListenerRef(controller: GlobalNavigationController): WeakReference<GlobalNavigationEvent>? {
            return controller.eventListener
        }

        // Every notify function follows the same order. It logs the tap with screen_name (plus
        // badge_state for download and library), then calls one listener method. The view argument
        // is the tapped view passed in by its click listener.
        fun notifyApplicationInfoTapped(controller: GlobalNavigationController, view: View) {
            handleAppInfoClick(controller)

            // get() returns null both when no listener was stored and when it has been collected.
            // In either case the listener call is skipped.
            getEventListenerRef(controller)?.get()?.tappedApplicationInfo()
        }

        fun notifyApplicationSettingTapped(controller: GlobalNavigationController, view: View) {
            handleSettingsClick(controller)

            getEventListenerRef(controller)?.get()?.tappedApplicationSetting()
        }

        fun notifyCampaignTapped(controller: GlobalNavigationController, view: View) {
            handleCampaignClick(controller)

            getEventListenerRef(controller)?.get()?.tappedCampaign()
        }

        // The badge_state logged here is read from BadgeHub at tap time, not from the badge views.
        fun notifyDownloadTapped(controller: GlobalNavigationController, view: View) {
            handleDownloadClick(controller)

            getEventListenerRef(controller)?.get()?.tappedDownload()
        }

        fun notifyFaqTapped(controller: GlobalNavigationController, view: View) {
            handleFaqClick(controller)

            getEventListenerRef(controller)?.get()?.tappedFAQ()
        }

        fun notifyInformationTapped(controller: GlobalNavigationController, view: View) {
            handleNoticeClick(controller)

            getEventListenerRef(controller)?.get()?.tappedInformation()
        }

        fun notifyLibraryTapped(controller: GlobalNavigationController, view: View) {
            handleLibraryClick(controller)

            getEventListenerRef(controller)?.get()?.tappedLibrary()
        }

        fun notifyLoginTapped(controller: GlobalNavigationController, view: View) {
            handleLoginClick(controller)

            getEventListenerRef(controller)?.get()?.tappedLogin()
        }

        fun notifyLogoutTapped(controller: GlobalNavigationController, view: View) {
            handleLogoutClick(controller)

            getEventListenerRef(controller)?.get()?.tappedLogout()
        }

        fun notifyNewMemberTapped(controller: GlobalNavigationController, view: View) {
            handleSubscriptionClick(controller)

            getEventListenerRef(controller)?.get()?.tappedNewMember()
        }

        fun notifyOtherLoginTapped(controller: GlobalNavigationController, view: View) {
            handleLoginWithClick(controller)

            getEventListenerRef(controller)?.get()?.tappedOtherLogin()
        }

        fun notifyPointTapped(controller: GlobalNavigationController, view: View) {
            handlePointClick(controller)

            getEventListenerRef(controller)?.get()?.tappedPointAndCoin()
        }

        fun notifyReloadTapped(controller: GlobalNavigationController, view: View) {
            handleReloadClick(controller)

            getEventListenerRef(controller)?.get()?.tappedReload()
        }

        fun notifyRequestTapped(controller: GlobalNavigationController, view: View) {
            handleRequestClick(controller)

            getEventListenerRef(controller)?.get()?.tappedRequest()
        }

        fun notifyTutorialTapped(controller: GlobalNavigationController, view: View) {
            handleHowToClick(controller)

            getEventListenerRef(controller)?.get()?.tappedTutorial()
        }

        fun notifyUserSettingTapped(controller: GlobalNavigationController, view: View) {
            handleUserSettingClick(controller)

            getEventListenerRef(controller)?.get()?.tappedUserSetting()
        }

        // Only logs. Unlike the background listener, it never calls hideMenu.
        fun onBlankViewTapped(view: View) {
            Log.v("not action view")
        }

        // parentView is the group that create inflated into and that showMenu made visible.
        // hideMenu sets it back to INVISIBLE when the slide-out ends.
        fun onBackgroundTapped(
            controller: GlobalNavigationController,
            parentView: ViewGroup,
            tappedView: View) {
            controller.hideMenu(parentView)
        }

        // The group passed here is captured by the background listener, so it should be the same
        // one later passed to showMenu and hideMenu. The returned controller is already registered
        // with BadgeHub and the content resolver; unregisterEventListener undoes both.
        fun create(
            inflateParentView: ViewGroup,
            activity: Activity): GlobalNavigationController {
            val layoutInflater: LayoutInflater = activity.getLayoutInflater()
            val globalNavigationLayout: View = inflateView(
                layoutInflater,
                R.layout.global_navigation,
                inflateParentView
            )
            // Built before any listener is attached, because every click lambda below captures it.
            val controller: GlobalNavigationController = GlobalNavigationController(globalNavigationLayout)

            // Resolved before the listeners are attached, so the first logged tap already carries
            // the screen name.
            updateScreenName(controller, activity)
            (globalNavigationLayout.findViewById(R.id.global_navigation_login_text) as TextView).setOnClickListener {
                notifyLoginTapped(controller, it)
            }
            (globalNavigationLayout
                .findViewById(R.id.global_navigation_new_member) as ConstraintLayout).setOnClickListener {
                notifyNewMemberTapped(controller, it)
            }

            // These two lookups use !!, so a missing id throws a NullPointerException here. The
            // other rows fail on their cast instead.
            globalNavigationLayout.findViewById<View>(R.id.global_navigation_background_view)!!.setOnClickListener {
                onBackgroundTapped(controller, inflateParentView, it)
            }
            globalNavigationLayout.findViewById<View>(R.id.global_navigation_blank_view)!!.setOnClickListener {
                onBlankViewTapped(it)
            }

            (globalNavigationLayout
                .findViewById(R.id.global_navigation_pointandcoin) as ConstraintLayout).setOnClickListener {
                notifyPointTapped(controller, it)
            }
            (globalNavigationLayout
                .findViewById(R.id.global_navigation_download) as ConstraintLayout).setOnClickListener {
                notifyDownloadTapped(controller, it)
            }
            (globalNavigationLayout
                .findViewById(R.id.global_navigation_library) as ConstraintLayout).setOnClickListener {
                notifyLibraryTapped(controller, it)
            }
            (globalNavigationLayout
                .findViewById(R.id.global_navigation_info) as ConstraintLayout).setOnClickListener {
                notifyInformationTapped(controller, it)
            }
            (globalNavigationLayout
                .findViewById(R.id.global_navigation_reload) as ConstraintLayout).setOnClickListener {
                notifyReloadTapped(controller, it)
            }
            (globalNavigationLayout
                .findViewById(R.id.global_navigation_application_setting) as ConstraintLayout).setOnClickListener {
                notifyApplicationSettingTapped(controller, it)
            }
            (globalNavigationLayout
                .findViewById(R.id.global_navigation_application_info) as ConstraintLayout).setOnClickListener {
                notifyApplicationInfoTapped(controller, it)
            }
            (globalNavigationLayout
                .findViewById(R.id.global_navigation_faq) as ConstraintLayout).setOnClickListener {
                notifyFaqTapped(controller, it)
            }
            (globalNavigationLayout
                .findViewById(R.id.global_navigation_tutorial) as ConstraintLayout).setOnClickListener {
                notifyTutorialTapped(controller, it)
            }
            (globalNavigationLayout
                .findViewById(R.id.global_navigation_request) as ConstraintLayout).setOnClickListener {
                notifyRequestTapped(controller, it)
            }
            (globalNavigationLayout
                .findViewById(R.id.global_navigation_campaign) as ConstraintLayout).setOnClickListener {
                notifyCampaignTapped(controller, it)
            }
            (globalNavigationLayout
                .findViewById(R.id.global_navigation_usersetting) as ConstraintLayout).setOnClickListener {
                notifyUserSettingTapped(controller, it)
            }

            (globalNavigationLayout
                .findViewById(R.id.global_navigation_logout) as ConstraintLayout).setOnClickListener {
                notifyLogoutTapped(controller, it)
            }
            (globalNavigationLayout
                    .findViewById(R.id.global_navigation_other_login) as ConstraintLayout).setOnClickListener {
                notifyOtherLoginTapped(controller, it)
            }

            // notifyForDescendants is true, so changes under any child URI of
            // Downloads.CONTENT_URI also trigger the observer. The matching unregister goes
            // through the view's context in unregisterEventListener.
            activity.getContentResolver().registerContentObserver(
                Downloads.CONTENT_URI,
                true, getContentObserver(controller)
            )
            // Both badges are filled once here, so they show BadgeHub's current values before any
            // observer or BadgeHub callback arrives.
            controller.postDownloadBadgeRefresh()
            // From here on, BadgeHub can call refreshDownloadBadge and refreshLibraryBadge, until
            // unregisterEventListener calls removeListener.
            BadgeHub.getInstance().addListener(controller)
            controller.postLibraryBadgeRefresh()
            // The menu starts hidden. showMenu makes it visible, and HideAfterAnimationListener
            // returns it to INVISIBLE after hideMenu. INVISIBLE, unlike GONE, still lays out the
            // children, so showMenu can read their widths.
            inflateParentView.visibility = View.INVISIBLE

            return controller
        }
    }

    /**
     * Routed through runOnMainThread like the other post methods, and not applied directly.
     */
    fun postDisableReloadButton() {
        runOnMainThread { disableReloadButton(this) }
    }

    /**
     * Changes views immediately with no posting, so it must run on the UI thread; here it is
     * called from updateLoginState and showLoggedOutState. A disabled container does not fire its
     * click listener. The label also switches between bold and normal weight.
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

    /**
     * Encodes BadgeHub's download type for analytics: PROGRESS gives "2", FAILURE gives "3", UNUSE
     * gives "1", and any other type gives "0". It reads BadgeHub at call time, not the views.
     */
    fun getDownloadBadgeState(): String {
        val downloadBadgeType: DownloadBadgeType = BadgeHub.getInstance().badgeType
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
     * Same codes as getDownloadBadgeState, taken from BadgeHub's library type. For example,
     * FAILURE gives "3".
     */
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
     * Applied immediately, unlike the post methods. It disables the library row, shows login text
     * and new-member, hides logout and other-login, and resets the three account fields to "-".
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
        // The content resolver comes from the view's context, not from the activity passed to
        // create.
        BadgeHub.getInstance().removeListener(this)
        this.view.context.contentResolver.unregisterContentObserver(this.contentObserver)
    }

    /**
     * The stored reference is weak, so the caller must hold its own strong reference for taps to
     * reach it.
     */
    fun registerEventListener(globalNavigationEvent: GlobalNavigationEvent) {
        runOnMainThread { storeEventListener(this, globalNavigationEvent) }
    }

    /**
     * Makes the parent visible first so the animations can be seen. It then slides the scroll view
     * and blank view in from the right by their own widths and fades the background in, each over
     * 180 ms. A view whose width is still 0 gets a zero-distance slide, leaving only the fade.
     */
    fun showMenu(parentView: ViewGroup) {
        parentView.visibility = View.VISIBLE

        var animation: Animation
        val globalNavigationScrollView: ScrollView =
            this.view.findViewById(R.id.global_navigation_scroll_view) as ScrollView

        // The slide runs from x = width to x = 0. A 360-pixel-wide scroll view starts 360 pixels
        // to the right and ends in place.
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
        val alphaAnimation: Animation = AlphaAnimation(0f, 1f)
        alphaAnimation.setDuration(180)
        backgroundLayout.startAnimation(alphaAnimation)
    }

    /**
     * Accepts null, which clears all three account fields to "-".
     */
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
     * BadgeHub callback. It goes through runOnMainThread here and again in postLibraryBadgeRefresh
     * before applyLibraryBadge reads the counts.
     */
    override fun refreshLibraryBadge() {
        runOnMainThread { requestLibraryBadgeRefresh(this) }
    }

    override fun refreshDownloadBadge() {
        runOnMainThread { requestDownloadBadgeRefresh(this) }
    }

    /**
     * With no argument, the URL is the parameter default. Which branch loadAccountForUrl takes
     * then depends only on LaunchUtils.isAllowDomain.
     */
    fun postLoadAccountForUrl(url: String = "") {
        runOnMainThread { loadAccountForUrl(this, url) }
    }

    /**
     * Writes to the views directly; applyDownloadBadge calls it after runOnMainThread. The count
     * text is only written for PROGRESS, so the hidden count view keeps its last text in the other
     * states.
     */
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

    /**
     * Mirrors updateDownloadBadge for the library row. PROGRESS shows the count, FAILURE shows the
     * failure icon, UNUSE shows the unread icon, and any other type shows none. Most lookups here
     * use !!, so a missing id throws a NullPointerException rather than a cast failure.
     */
    fun updateLibraryBadge(type: DownloadBadgeType, text: String) {
        val globalNavigationLibrary: View = this.view.findViewById(R.id.global_navigation_library)!!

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
     * Not posted itself; the callback goes through onAccountLoaded to postAccountInfoUpdate.
     * Unlike loadAccountForUrl, it leaves the login layout unchanged.
     */
    fun requestAccountInfo() {
        CategoryProvider.getInstance().userInfo.refreshIfNeeded(
            { userInfo ->
                onAccountLoaded(this, userInfo)
            }
        )
    }

    /**
     * Same as calling postLoadAccountForUrl with its default URL.
     */
    fun loadAccountWithDefaultUrl() {
        postLoadAccountForUrl()
    }

    /**
     * The reverse of showMenu, over 230 ms: each view slides from 0 to its own width and the
     * background fades out. Only the scroll view's slide carries HideAfterAnimationListener, so
     * the parent stays visible until that slide ends.
     */
    fun hideMenu(parentView: ViewGroup) {
        var animation: Animation
        val globalNavigationScrollView: ScrollView =
            this.view.findViewById(R.id.global_navigation_scroll_view) as ScrollView

        animation = TranslateAnimation(
            0f, globalNavigationScrollView.getWidth().toFloat(), 0f, 0f)
        animation.setDuration(230)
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

    /**
     * Each log method builds a fresh Bundle with screen_name, which may be null, and sends one
     * event through FADispatcher. Only the download and library methods also add badge_state.
     */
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
     * badge_state comes from getDownloadBadgeState, for example "3" when BadgeHub reports FAILURE.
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

    /**
     * Sent for taps on the tutorial row.
     */
    fun logHowToClick() {
        val howToBundle = Bundle()
        howToBundle.putString("screen_name", this.screenName)
        FADispatcher.getInstance().sendEvent(AnalyticsEvent.CLICK_MENU_HOW_TO, howToBundle)
    }

    /**
     * badge_state comes from getLibraryBadgeState, for example "2" while BadgeHub reports
     * PROGRESS.
     */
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

    /**
     * Sent for taps on the other-login row.
     */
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

    /**
     * Sent for taps on the info row.
     */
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

    /**
     * Sent for taps on the new-member row.
     */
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
     * Attached only to the scroll view's slide-out in hideMenu. It sets the parent to INVISIBLE,
     * the same state create leaves it in, so the next showMenu can make it visible again.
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
