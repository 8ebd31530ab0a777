package unnamed

import androidx.annotation.StringRes

/**
 * The message of a cast, licence or settings error: the [ErrorMessageTable] entry for its error code
 * "<domain><category>-<reason>", else the text of the string resource.
 */
class ErrorMessage2(domain: ErrorDomain, category: ErrorCategory3, reason: ErrorReason2, @StringRes resId: Int) {
    val errorCode: String = "${domain.value}${category.value}-${reason.value}"

    private val text: String = ErrorMessage.resolve(errorCode, resId)

    fun getMessage(): String = text

    fun toMessage(): String = text

    /** The same text, for callers that fill its format arguments themselves. */
    fun getMessageFormat(): String = text
}
