/*
 * Forwards one BookContentUpdate to the BookLibrary singleton, one notify method per dispatch
 * call, fixed as written: for example, dispatchFetch calls notifyDeleted. When getInstance returns
 * null, each call does nothing.
 */
package com.ixvano.android.danimeapp.book.library

import unnamed.BookContentUpdate

class UpdateDispatcher (private val updateData: BookContentUpdate) {

    fun dispatchInvokeSuccess() {
        BookLibrary.getInstance()?.notifyLoaded(updateData)
    }

    fun dispatchFetch() {
        BookLibrary.getInstance()?.notifyDeleted(updateData)
    }

    fun dispatchUpdateEntries() {
        BookLibrary.getInstance()?.notifyMoved(updateData)
    }

    fun dispatchInitDatabase() {
        BookLibrary.getInstance()?.notifyReplaced(updateData)
    }

    fun dispatchSyncLibrary() {
        BookLibrary.getInstance()?.notifyModified(updateData)
    }

    fun dispatchLoadOrCreate() {
        BookLibrary.getInstance()?.notifyInserted(updateData)
    }

    fun dispatchPassError() {
        BookLibrary.getInstance()?.notifyRemoved(updateData)
    }
}
