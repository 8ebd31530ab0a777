package com.ixvano.android.danimeapp.book.library

import com.ixvano.android.danimeapp.log.Log
import unnamed.BackgroundListener

/**
 * Refreshes the book library from the server in the background when [unnamed.BookUpdateChecker]
 * finds it due, and hands the result to [BookLibrary] and its views.
 */
class LibraryManager private constructor() : BackgroundListener {

    companion object {
        private val instance = LibraryManager()

        @JvmStatic
        fun getInstance(): LibraryManager = instance
    }

    override fun updateBookInformation() {
        Thread {
            BookLibrary2.fetchLibrary(
                successCallback = { library ->
                    BookLibrary.updateLibraryInformation(library)
                    BookLibrary.getInstance()?.refreshView()
                },
                errorCallback = { error -> Log.w("background library update failed: ${error.errorCode}") }
            )
        }.start()
    }
}
