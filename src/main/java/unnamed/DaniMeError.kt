package unnamed

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.component.DialogBuilder
import com.ixvano.android.danimeapp.util.JSONObjectEx
import org.json.JSONException

/**
 * Represents an error identified by an [ErrorType] prefix, an [ErrorCategory]
 * location, and a numeric code.
 */
class DaniMeError {
    val type: ErrorType
    val location: ErrorCategory
    val code: Int

    var message: String?

    /**
     * @param type the prefix for this error
     * @param location the subsystem that produced the error
     * @param code the error reason integer code
     * @param errorMessage the message associated with this error; if it carries
     *                     no explicit message, falls back to an [ErrorMessageTable] lookup
     */
    constructor(
        type: ErrorType,
        location: ErrorCategory,
        code: Int,
        errorMessage: ErrorMessage
    ) {
        this.type = type
        this.location = location
        this.code = code
        // Without an explicit message, the default message is used until the table lookup below
        // finds a better one.
        this.message = errorMessage.message ?: errorMessage.defaultMessage

        // If no explicit message was supplied, look up a human-readable fallback
        if (errorMessage.message == null) {
            val messageTable = ErrorMessageTable()
            // This works here because type, location and code are already assigned, and
            // errorCode reads them.
            // A table hit replaces the default message; a miss keeps it.
            val fallback = messageTable.findMessage(errorCode)
            if (fallback != null) {
                this.message = fallback
            }
        }
    }

    /**
     * @param type the prefix for this error
     * @param location the subsystem that produced the error
     * @param cause the error reason enum which will be used as error code
     * @param resId for the message associated with this error
     */
    constructor(
        type: ErrorType,
        location: ErrorCategory,
        cause: ErrorReason,
        resId: Int
    ) : this(type, location, cause.value, ErrorMessage(resId, null))

    /**
     * @param type the prefix for this error
     * @param location the subsystem that produced the error
     * @param code the error reason integer code
     * @param resId for the message associated with this error
     */
    constructor(
        type: ErrorType,
        location: ErrorCategory,
        code: Int,
        resId: Int
    ) : this(type, location, code, ErrorMessage(resId, null))

    /**
     * @param type the prefix for this error
     * @param location the subsystem that produced the error
     * @param cause the error reason enum which will be used as error code
     * @param errorMessage the message associated with this error; if it carries
     *                     no explicit message, falls back to an [ErrorMessageTable] lookup
     */
    constructor(
        type: ErrorType,
        location: ErrorCategory,
        cause: ErrorReason,
        errorMessage: ErrorMessage
    ) : this(type, location, cause.value, errorMessage)

    /**
     * Returns the composite error code string in the format `<type><location>-<code>`.
     *
     * @return the formatted error code string
     */
    val errorCode: String
        // The leading "" forces string concatenation even if the values are numbers. For example,
        // type "X", location "10" and code 503 give "X10-503".
        get() = "" + type.value + location.value + "-" + code

    /**
     * Creates an [AlertDialog.Builder] configured to display this error.
     *
     * @param context the context used to create the dialog
     * @param listener a listener called when the dialog is dismissed, or null
     * @return an [AlertDialog.Builder] pre-configured with this error's title and message
     */
    fun createDialog(context: Context, listener: DialogInterface.OnDismissListener?): AlertDialog.Builder {
        // The OK button has no handler of its own; pressing it dismisses the dialog, which then
        // calls the dismiss listener. The message may be null.
        return DialogBuilder(context)
            .setTitle(errorCode)
            .setMessage(message)
            .setPositiveButton(R.string.button_ok, null)
            .setOnDismissListener(listener)
    }

    /**
     * Returns true when this error represents either a no-signal condition or an
     * unexpected API response.
     *
     * @return true if the error code is [ErrorReason.NoSignal] or [ErrorReason.NotExpectedObject]
     */
    val isNoSignalOrUnexpected: Boolean
        get() = code == ErrorReason.NoSignal.value
                || code == ErrorReason.NotExpectedObject.value

    /**
     * Returns true when the error originated from the DRM library's content facade
     * creation step.
     *
     * @return true if [location] is [ErrorCategory.DrmLibraryError] and the code is
     *   [ErrorReason.CreateContentFacadeError]
     */
    val isDrmLibraryCreateFacadeError: Boolean
        get() = location == ErrorCategory.DrmLibraryError
                && code == ErrorReason.CreateContentFacadeError.value

    /**
     * Returns true when the error is any of the book-download subsystem errors.
     *
     * @return true if [location] is one of the `BookDownload*` error categories
     */
    val isBookDownloadError: Boolean
        get() = when (location) {
            // Any new BookDownload category must be added here, or its errors will neither count
            // as download errors nor be retried.
            ErrorCategory.BookDownloadError,
            ErrorCategory.BookDownloadErrorInContentsCreateError,
            ErrorCategory.BookDownloadErrorInConfigFileGetError,
            ErrorCategory.BookDownloadErrorInEncryptFileGetError,
            ErrorCategory.BookDownloadErrorInBookVolumeViewerError -> true

            else -> false
        }

    /**
     * Returns true when the error is both a book-download error and has one of the
     * causes listed in [isRecoverableServerError].
     *
     * @see isBookDownloadError
     * @see isRecoverableServerError
     */
    fun isRetryable(): Boolean {
        // Both conditions must hold; a recoverable code from outside the download categories is
        // not retryable.
        return isBookDownloadError && isRecoverableServerError
    }

    /**
     * Returns true when the error code is one of database invalidity, unauthorized,
     * internal server error, service unavailable, storage full, file write error,
     * empty certificate session ID, session expired, or
     * `BookDownloadCannotStartServiceForBG`.
     */
    val isRecoverableServerError: Boolean
        get() = code == ErrorReason.InvalidDatabase.value
                || code == ErrorReason.Unauthorized.value
                || code == ErrorReason.InternalServerError.value
                || code == ErrorReason.ServiceUnavailable.value
                || code == ErrorReason.StorageFull.value
                || code == ErrorReason.FileWriteError.value
                || code == ErrorReason.EmptyCertificateSessionId.value
                || code == ErrorReason.SessionExpired.value
                || code == ErrorReason.BookDownloadCannotStartServiceForBG.value

    /**
     * @return true if the error code is [ErrorReason.EmptyCdnUrl]
     */
    val isEmptyCdnUrl: Boolean
        get() {
            return code == ErrorReason.EmptyCdnUrl.value
        }

    /**
     * @return true if the error code is [ErrorReason.EmptyCertificateSessionId]
     */
    val isEmptyCertificateSessionId: Boolean
        get() {
            return code == ErrorReason.EmptyCertificateSessionId.value
        }

    /**
     * Returns true when the DRM library reported an empty-data condition.
     *
     * @return true if [location] is [ErrorCategory.DrmLibraryError] and the code is
     *   [ErrorReason.EmptyData]
     */
    val isDrmEmptyData: Boolean
        get() = location == ErrorCategory.DrmLibraryError
                && code == ErrorReason.EmptyData.value

    /**
     * @return true if the error code is [ErrorReason.EndOfSales]
     */
    val isEndOfSales: Boolean
        get() {
            return code == ErrorReason.EndOfSales.value
        }

    /**
     * @return true if the error code is [ErrorReason.FileWriteError]
     */
    fun isFileWriteError(): Boolean {
        return code == ErrorReason.FileWriteError.value
    }

    /**
     * Returns true when the error corresponds to an HTTP client (4xx) or server (5xx)
     * status code.
     *
     * @return true if the error is in the HTTP 400–599 range
     */
    val isHttpError: Boolean
        get() = (400 <= code && code < 500) || (500 <= code && code < 600)

    /**
     * @return true if the error code is [ErrorReason.InvalidLicense]
     */
    val isInvalidLicense: Boolean
        get() {
            return code == ErrorReason.InvalidLicense.value
        }

    /**
     * @return true if the error code is [ErrorReason.RogueDevice]
     */
    val isRogueDevice: Boolean
        get() {
            return code == ErrorReason.RogueDevice.value
        }

    /**
     * @return true if the error code is [ErrorReason.SessionExpired]
     */
    val isSessionExpired: Boolean
        get() {
            return code == ErrorReason.SessionExpired.value
        }

    /**
     * @return true if the error code is [ErrorReason.NoSignal]
     */
    val isNoSignal: Boolean
        get() {
            return code == ErrorReason.NoSignal.value
        }

    /**
     * @return true if the error code is [ErrorReason.StorageFull]
     */
    val isStorageFull: Boolean
        get() {
            return code == ErrorReason.StorageFull.value
        }

    companion object {
        private val DEFAULT_MESSAGE: String

        /**
         * This runs on the first use of DaniMeError. MyApplication.getInstance() must already
         * return the application by then. The text is read once and then kept.
         */
        init {
            val context = MyApplication.getInstance()
            val resources = context.getResources()
            DEFAULT_MESSAGE = resources.getString(R.string.dialog_message_error_failure_has_occurred)
        }

        /**
         * Returns the generic fallback message.
         *
         * @return the default error message string from the application resources
         */
        fun getDefaultMessage(): String {
            return DEFAULT_MESSAGE
        }

        /**
         * Constructs a [DaniMeError] by parsing a JSON string for a `"message"` field.
         *
         * If the JSON is invalid or the field is absent, the fallback message from
         * [getDefaultMessage] is used.
         *
         * @param type the prefix for the error
         * @param location the subsystem that produced the error
         * @param code the error code
         * @param data a JSON string that may contain a `"message"` field
         * @return a new [DaniMeError]
         */
        fun create(
            type: ErrorType,
            location: ErrorCategory,
            code: Int,
            data: String
        ): DaniMeError {

            // The default message stays in place when the data is not valid JSON or has no
            // "message" field.
            var message = getDefaultMessage()

            try {
                val json = JSONObjectEx(data)

                val param = json.getValueToString("message")
                if (param != null) {
                    message = param
                }
            } catch (e: JSONException) {
            }

            // The caller's code is passed through unchanged; only the message comes from the JSON.
            return DaniMeError(
                type,
                location,
                code,
                ErrorMessage(R.string.dialog_message_error_failure_has_occurred, message)
            )
        }
    }
}
