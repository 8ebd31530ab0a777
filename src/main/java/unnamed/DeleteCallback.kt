package unnamed

/**
 * The volume list screen, as its presenter tells it whether the series has volumes left and its
 * fragment enters or leaves edit mode (the series setting button is off while editing).
 */
interface DeleteCallback {
    fun showBookView()
    fun showNoBookView()
    fun enableSeriesSettingButton()
    fun disableSeriesSettingButton()
}
