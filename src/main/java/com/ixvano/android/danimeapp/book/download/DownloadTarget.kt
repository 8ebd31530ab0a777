/*
 * Constructing one tells BookDownloadManager2 that this content finished downloading.
 */
package com.ixvano.android.danimeapp.book.download

class DownloadTarget(val contentId: String) {
    init {
        BookDownloadManager2.getInstance().onDownloadComplete(this)
    }
}
