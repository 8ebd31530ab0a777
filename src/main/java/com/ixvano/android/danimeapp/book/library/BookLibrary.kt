/*
 * Keeps one shared library object that owns a BookLibrary2 and passes content changes on to up to
 * three weakly held listeners. Callers first call initialize and then set the listener reference
 * fields. Each notify method hands its update to updateBook and, only when that returns true,
 * gives the book id to each listener that is still reachable. notifyAllItems does the same for
 * every id that clearDownloadStatus returns. A session state and a series filter are kept
 * alongside, and the lifecycle hooks clear the session or redraw the view.
 */
package com.ixvano.android.danimeapp.book.library

import java.lang.ref.WeakReference
import unnamed.BookContentUpdate
import unnamed.BookItemCallback
import unnamed.BookLibraryState
import unnamed.BookSeries
import unnamed.BookViewListener
import unnamed.Lifecycle
import unnamed.TextListener

/**
 * Building one directly doesn't make it the shared instance; initialize builds it and stores it
 * through setInstance.
 */
class BookLibrary(
    var libraryInformation: BookLibrary2
) : Lifecycle {

    companion object {
        /**
         * Stays null until initialize or setInstance runs, so getInstance can return null and
         * callers must use safe calls.
         */
        private var instance: BookLibrary? = null

        fun getInstance() = instance

        fun setInstance(bookLibrary: BookLibrary?) {
            instance = bookLibrary
        }

        fun initialize(bookLibraryInformation: BookLibrary2) {
            setInstance(BookLibrary(bookLibraryInformation))
        }

        /**
         * Does nothing while no instance exists, so information passed before initialize is
         * dropped.
         */
        fun updateLibraryInformation(bookLibraryInformation: BookLibrary2) {
            getInstance()?.libraryInformation = bookLibraryInformation
        }
    }

    /**
     * Listeners are held weakly so they can be collected without unregistering; every call goes
     * through get(), so a collected listener is skipped without error.
     */
    var viewListenerRef: WeakReference<BookViewListener>? = null
    var itemCallbackRef: WeakReference<BookItemCallback>? = null
    var dataCallbackRef: WeakReference<TextListener>? = null

    // Can be cleared, but only set to a non-null state.
    var session: BookLibraryState? = null
        private set

    fun updateSession(instance: BookLibraryState) {
        session = instance
    }

    fun clearSession() {
        session = null
    }

    fun refreshView() {
        viewListenerRef?.get()?.onDataChanged()
    }

    var filter: BookSeries? = null

    fun clearFilter() {
        filter = null
    }

    /**
     * For each id, the item callback is told first, then the text listener, then the view; an
     * empty result notifies no one.
     */
    fun notifyAllItems() {
        libraryInformation.clearDownloadStatus().forEach {
            itemCallbackRef?.get()?.onContentUpdated(it)
            dataCallbackRef?.get()?.onTextReceived(it)
            viewListenerRef?.get()?.onContentChanged(it)
        }
    }

    fun showMessage(message: String) {
        viewListenerRef?.get()?.showToast(message)
    }

    /**
     * Listeners hear of the change only when updateBook returns true. Insertions use
     * onContentInserted (items) / onContentRemoved (series view), the other notify methods the
     * update calls.
     */
    fun notifyInserted(updateData: BookContentUpdate) {
        if (libraryInformation.updateBook(updateData)) {
            itemCallbackRef?.get()?.onContentInserted(updateData.bookId())
            dataCallbackRef?.get()?.onTextReceived(updateData.bookId())
            viewListenerRef?.get()?.onContentRemoved(updateData.bookId())
        }
    }

    fun notifyRemoved(updateData: BookContentUpdate) {
        if (libraryInformation.updateBook(updateData)) {
            itemCallbackRef?.get()?.onContentUpdated(updateData.bookId())
            dataCallbackRef?.get()?.onTextReceived(updateData.bookId())
            viewListenerRef?.get()?.onContentChanged(updateData.bookId())
        }
    }

    fun notifyModified(updateData: BookContentUpdate) {
        if (libraryInformation.updateBook(updateData)) {
            itemCallbackRef?.get()?.onContentUpdated(updateData.bookId())
            dataCallbackRef?.get()?.onTextReceived(updateData.bookId())
            viewListenerRef?.get()?.onContentChanged(updateData.bookId())
        }
    }

    fun notifyReplaced(updateData: BookContentUpdate) {
        if (libraryInformation.updateBook(updateData)) {
            itemCallbackRef?.get()?.onContentUpdated(updateData.bookId())
            dataCallbackRef?.get()?.onTextReceived(updateData.bookId())
            viewListenerRef?.get()?.onContentChanged(updateData.bookId())
        }
    }

    /**
     * Only the item callback and the view hear of a move; the text listener isn't called here.
     */
    fun notifyMoved(updateData: BookContentUpdate) {
        if (libraryInformation.updateBook(updateData)) {
            itemCallbackRef?.get()?.onContentUpdated(updateData.bookId())
            viewListenerRef?.get()?.onContentChanged(updateData.bookId())
        }
    }

    fun notifyDeleted(updateData: BookContentUpdate) {
        if (libraryInformation.updateBook(updateData)) {
            itemCallbackRef?.get()?.onContentUpdated(updateData.bookId())
            dataCallbackRef?.get()?.onTextReceived(updateData.bookId())
            viewListenerRef?.get()?.onContentChanged(updateData.bookId())
        }
    }

    fun notifyLoaded(updateData: BookContentUpdate) {
        if (libraryInformation.updateBook(updateData)) {
            itemCallbackRef?.get()?.onContentUpdated(updateData.bookId())
            dataCallbackRef?.get()?.onTextReceived(updateData.bookId())
            viewListenerRef?.get()?.onContentChanged(updateData.bookId())
        }
    }

    // Login (UserInfo.onLogin): a changed user's book data is being deleted, so the saved screen
    // state goes; once the login completes the library view is redrawn.
    override fun onDeleteDataStarted() {
        clearSession()
    }

    /**
     * Calls onDataChanged on the view listener only if it hasn't been collected.
     */
    override fun onLoginCompleted() {
        refreshView()
    }
}
