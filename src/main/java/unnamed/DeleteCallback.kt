package unnamed

/**
 * The volume list screen, as its presenter tells it whether the series has volumes left and its
 * fragment enters or leaves edit mode (the series setting button is off while editing), and its
 * fragment hands on taps and filter changes.
 */
interface DeleteCallback {
    fun showBookView()
    fun showNoBookView()
    fun enableSeriesSettingButton()
    fun disableSeriesSettingButton()
    /** A volume was tapped outside edit mode: it opens (or its detail when not purchased). */
    fun onBookContentClicked(content: ContentInfo2)
    /** A volume's menu (long press) opens its detail modal. */
    fun openBookDetail(content: ContentInfo2)
    fun refreshBookList()
    /** The own-only filter changed: the list is shown again with the volumes it leaves. */
    fun onOwnOnlyToggled()
}
