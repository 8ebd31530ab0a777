package unnamed

/**
 * The taps of the global navigation menu ([GlobalNavigationController]), handled by the screen
 * that shows the menu.
 */
interface GlobalNavigationEvent {
    fun tappedApplicationInfo()
    fun tappedApplicationSetting()
    fun tappedCampaign()
    fun tappedDownload()
    fun tappedFAQ()
    fun tappedInformation()
    fun tappedLibrary()
    fun tappedLogin()
    fun tappedLogout()
    fun tappedNewMember()
    fun tappedOtherLogin()
    fun tappedPointAndCoin()
    fun tappedReload()
    fun tappedRequest()
    fun tappedTutorial()
    fun tappedUserSetting()
}
