/*
 * Constructing one reports the failed content and its error to BookDownloadManager2.
 */
package com.ixvano.android.danimeapp.book.download

import unnamed.DaniMeError

class DownloadErrorEvent(val contentId: String, val requestError: DaniMeError) {
    init {
        BookDownloadManager2.getInstance()
            .onDownloadFailed(this)
    }
}
