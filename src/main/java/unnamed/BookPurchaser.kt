package unnamed

import com.ixvano.android.danimeapp.book.library.BookLibrary
import com.ixvano.android.danimeapp.book.library.BookLibrary2
import com.ixvano.android.danimeapp.log.Log
import java.lang.ref.WeakReference

/**
 * A book was bought on a store page (JS notifyPurchaseBook): the library is fetched again so the
 * new volume shows, and the open library screen, if any, is refreshed.
 */
class BookPurchaser {
    fun purchase(libraryRef: WeakReference<BookLibrary?>) {
        BookLibrary2.fetchLibrary(
            successCallback = { library ->
                BookLibrary.updateLibraryInformation(library)
                libraryRef.get()?.refreshView()
            },
            errorCallback = { error -> Log.w("library refresh after purchase failed. errorCode=${error.errorCode}") }
        )
    }
}
