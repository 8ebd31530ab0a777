package unnamed

/**
 * The screens that host the global navigation menu (StoreActivity, MyContentsActivity): what each
 * menu entry asks of them. GlobalNavigationController holds one as its GlobalNavigationEvent.
 */
interface ActivityCallbacks {
    fun tappedLogin()
    fun tappedOtherLogin()
    fun tappedLogout()
    fun tappedNewMember()
    fun tappedCampaign()
    fun tappedPointAndCoin()
    fun tappedLibrary()
    fun tappedDownload()
    fun tappedInformation()
    fun tappedTutorial()
    fun tappedFAQ()
    fun tappedRequest()
    fun tappedUserSetting()
    fun tappedReload()
    fun tappedApplicationSetting()
    fun tappedApplicationInfo()
}

/** The menu's name for the screen it reports taps to. */
typealias GlobalNavigationEvent = ActivityCallbacks
