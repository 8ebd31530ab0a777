package unnamed

/**
 * What the volume screen (VolumeListFragment) does for its host and its edit bar: sort, delete,
 * download, and refresh after the library changes.
 */
interface VolumeListCallbacks {
    fun notifyContentsChanged()

    fun onSortMenuRequested()

    fun onDeleteRequested()

    fun onDownloadAction()

    fun onDataRefreshed()

    fun updateOwnOnlyCheckbox()
}
