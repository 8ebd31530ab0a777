package unnamed

/** What the volume grid adapter asks of its screen: the selection mode and the taps on a volume. */
interface BookVolumeBlockViewEventListener {
    fun isSelectionMode(): Boolean
    fun onVolumeClicked(content: ContentInfo2)
    fun setSelectAllChecked(checked: Boolean)
    /** [isEmpty]: no row is checked; [allInaccessible]: every checked volume is inaccessible. */
    fun updateSelectionState(isEmpty: Boolean, allInaccessible: Boolean)
    fun openVolume(content: ContentInfo2)
}
