package unnamed

/**
 * Deletes all book data of the user: the downloaded volumes, the book table and the book DRM
 * licences (Settings "delete book contents", a changed account, an app reset).
 */
class ContentCleaner {
    fun clean() {
        val store = BookContentsStore()
        store.findAll().orEmpty().forEach { record ->
            // A volume is stored by one of the two readers; the other finds nothing to delete.
            EpubContentReader().deleteContent(record.contentId)
            BookContentLoader(record.contentId).deleteContent()
        }
        store.deleteAll()
        // The book table is the library: the next library screen syncs it from the server again.
        PreferenceStore().remove(PreferenceKey.LAST_LIBRARY_UPDATE_TIME)
        BookLibraryLoader.getInstance().isLoaded = false
        DrmManager().clearAllLicenses()
    }
}
