package unnamed

import com.ixvano.android.danimeapp.book.library.BookLibrary2

/**
 * Applies each non-empty entry of the library's title map to its [BookContentsDetail].
 */
class TitleMapRestorer {

    fun restore() {
        val repository = TitleRepository()
        repository.loadFromDatabase()
        val library = BookLibrary2(repository)
        for (entry in library.getTitleMap().entries) {
            // Entries with an empty title ID or an empty value are skipped.
            if (entry.key == "" || entry.value == "") continue
            BookContentsDetail(entry.value).applyTitleId(entry.key)
        }
    }
}
