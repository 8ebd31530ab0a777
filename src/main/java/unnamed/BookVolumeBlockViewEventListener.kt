package unnamed

/** What BookVolumeBlockAdapter tells its screen (BookVolumeFragment) of taps and selection. */
interface BookVolumeBlockViewEventListener {
    fun isSelectionMode(): Boolean

    fun onVolumeClicked(content: ContentInfo2)

    fun openVolume(content: ContentInfo2)

    fun setSelectAllChecked(checked: Boolean)

    fun updateSelectionState(isEmpty: Boolean, isAllInaccessible: Boolean)
}
