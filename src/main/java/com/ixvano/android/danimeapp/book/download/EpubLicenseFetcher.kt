/*
 * Loads the DRM license for the EPUB file stored under a content id. Construction requires the
 * file to be on disk and throws FileNotExist otherwise. create first moves a downloaded file from
 * its origin location and throws FileWriteError if the move fails. fetchLicense resolves the file
 * path again and passes DrmManager's result on to the given callbacks.
 */
package com.ixvano.android.danimeapp.book.download

import unnamed.DaniMeError
import unnamed.DrmManager
import unnamed.EpubFile

class EpubLicenseFetcher(private val contentId: String) {
    private val path: String?

    init {
        val file =
            EpubFile(contentId)
        // the EPUB file must already be on disk
        if (!file.isDownloaded()) {
            throw Exception("FileNotExist")
        }
        path = file.getFilePath()
    }

    fun fetchLicense(successCallback: () -> Unit, errorCallback: (DaniMeError) -> Unit) {
        val file = EpubFile(contentId)
        val path = file.getFilePath()
        val manager: DrmManager =
            DrmManager()
        manager.loadLicense(
            path,
            { invokeSuccess(successCallback) },
            { downloadError -> invokeError(errorCallback, downloadError) })
    }

    companion object {
        @Throws(Exception::class)
        fun create(originLocation: String, contentId: String): EpubLicenseFetcher {
            val file: EpubFile = EpubFile(contentId)
            if (!file.moveEpubFrom(originLocation)) {
                throw Exception("FileWriteError")
            }
            return EpubLicenseFetcher(contentId)
        }

        private fun invokeSuccess(success: () -> Unit) {
            success.invoke()
        }

        private fun invokeError(
            error: (DaniMeError) -> Unit,
            e: DaniMeError,
        ) {
            error.invoke(e)
        }
    }
}
