package unnamed

import com.ixvano.android.danimeapp.book.library.LibraryInformation

/**
 * Applies each non-empty entry of the library's title map to its [BookContentsDetail].
 */
class TitleMapRestorer {

    fun restore() {
        val repository = TitleRepository()
        repository.loadFromDatabase()
        val library = LibraryInformation(repository)
        for (entry in library.titleMap.entries) {
            // Entries with an empty title ID or an empty value are skipped.
            if (entry.key == "" || entry.value == "") continue
            BookContentsDetail(entry.value).applyTitleId(entry.key)
        }
    }
}
