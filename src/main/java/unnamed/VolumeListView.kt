package unnamed

/** What the volume list adapter asks of its screen: the selection mode and the taps on a volume. */
interface VolumeListView {
    fun isSelectionMode(): Boolean
    fun onAllSelectedStateChanged(allSelected: Boolean)
    /** [noneSelected]: no row is checked; [allInaccessible]: every checked volume is inaccessible. */
    fun onSelectionStateChanged(noneSelected: Boolean, allInaccessible: Boolean)
    fun onVolumeTapped(content: ContentInfo2)
    fun onVolumeMenuRequested(content: ContentInfo2)
}
