package unnamed

/** The volume list that BookLibrary (held weakly) tells of volume changes: BookVolumeFragment. */
interface BookItemCallback {
    fun onContentInserted(contentId: String)

    fun onContentUpdated(contentId: String)
}
