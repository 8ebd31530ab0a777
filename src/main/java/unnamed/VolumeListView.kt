package unnamed

/** What BookVolumeListAdapter tells its screen (BookVolumeListFragment) of taps and selection. */
interface VolumeListView {
    fun isSelectionMode(): Boolean

    fun onVolumeTapped(content: ContentInfo2)

    fun onVolumeMenuRequested(content: ContentInfo2)

    fun onAllSelectedStateChanged(allSelected: Boolean)

    fun onSelectionStateChanged(noneSelected: Boolean, allInaccessible: Boolean)
}
