package unnamed

/** The viewer footer's buttons, as BookFooterController reports them. */
interface FooterListener {
    fun onOrientationClick()
    fun onFontClick()
    fun onPreviousClick()
    fun onNextClick()
    fun onSettingClick()
}
