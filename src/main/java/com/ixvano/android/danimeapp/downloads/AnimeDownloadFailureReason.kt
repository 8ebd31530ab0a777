/*
 * Turns each download failure into two outputs, a built message string and a StoreException.
 * message chooses an ErrorReason and a string resource per case, then passes both with the fixed
 * download domain and category to ErrorMessage.build. toStoreException maps the same cases to
 * StoreException codes on its own. The two mappings are separate: message lists every constant, so
 * a new constant will not compile until it is handled there, while toStoreException has an else
 * branch that gives a new constant ERROR_NETWORK_DISABLED without any error.
 */
package com.ixvano.android.danimeapp.downloads

import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.StoreException
import unnamed.ErrorCategory
import unnamed.ErrorDomain
import unnamed.ErrorMessage
import unnamed.ErrorReason

enum class AnimeDownloadFailureReason {
    NOT_ENOUGH_CAPACITY,
    MAX_DOWNLOAD_LIMIT,
    GET_VIDEO_PLAY_INFO_FAILED,
    ALREADY_DOWNLOADING,
    SD_CARD_NOT_MOUNTED,
    INVALID_JSON,
    SIMULTANEOUS_PLAYBACK;

    val message: String
        get() {
            var errorReason: ErrorReason
            // NOT_ENOUGH_CAPACITY and SD_CARD_NOT_MOUNTED keep this default and share
            // InsufficientStorageError, so they build the same message.
            var messageResId = R.string.toast_message_enough_sdcard

            // There is no else branch, so errorReason is assigned on every path and the compiler
            // flags any unhandled constant.
            when(this) {
                NOT_ENOUGH_CAPACITY -> {
                    errorReason = ErrorReason.InsufficientStorageError
                }
                MAX_DOWNLOAD_LIMIT -> {
                    errorReason = ErrorReason.DownloadLimitError
                    messageResId = R.string.toast_message_error_download_over
                }
                ALREADY_DOWNLOADING -> {
                    errorReason = ErrorReason.DownloadInProgressError
                    messageResId = R.string.toast_error_already_downloaded
                }
                SD_CARD_NOT_MOUNTED -> {
                    errorReason = ErrorReason.InsufficientStorageError
                }
                INVALID_JSON -> {
                    errorReason = ErrorReason.DownloadFailureError
                    messageResId = R.string.toast_message_error_format
                }
                // Same reason and resource as INVALID_JSON, so the two failures give the same
                // message.
                GET_VIDEO_PLAY_INFO_FAILED -> {
                    errorReason = ErrorReason.DownloadFailureError
                    messageResId = R.string.toast_message_error_format
                }
                SIMULTANEOUS_PLAYBACK -> {
                    errorReason = ErrorReason.SimultaneousPlaybackError
                    messageResId = R.string.toast_message_download_simultaneous_playback_error
                }
            }

            return ErrorMessage(ErrorDomain.DownloadError, ErrorCategory.DownloadError, errorReason, messageResId).build()
        }

    fun toStoreException(): StoreException {
        // The else branch covers GET_VIDEO_PLAY_INFO_FAILED and SIMULTANEOUS_PLAYBACK, and both
        // get ERROR_NETWORK_DISABLED.
        return when(this) {
            NOT_ENOUGH_CAPACITY -> StoreException(StoreException.ERROR_SDCARD_FULL)
            MAX_DOWNLOAD_LIMIT -> StoreException(StoreException.ERROR_DOWNLOAD_OVER)
            ALREADY_DOWNLOADING -> StoreException(StoreException.ERROR_ALREADY_DOWNLOADED)
            SD_CARD_NOT_MOUNTED -> StoreException(StoreException.ERROR_SDCARD_FULL)
            INVALID_JSON -> StoreException(StoreException.ERROR_PARSE_DOWNLOAD)
            else -> StoreException(StoreException.ERROR_NETWORK_DISABLED)
        }
    }
}
