package unnamed

import androidx.annotation.StringRes
import com.ixvano.android.danimeapp.MyApplication

/**
 * A message from a string resource.
 *
 * Built from a domain, a category and a reason, it has an error code
 * "<domain><category>-<reason>" (for example "P110-3"), and an entry for that code in
 * [ErrorMessageTable] replaces the resource text. Built from a text, that text comes first and the
 * resource is the fallback ([DaniMeError] reads [message] and [defaultMessage]).
 */
class ErrorMessage private constructor(
    @StringRes val resId: Int,
    /** The text the caller gave; null when the resource text is to be used. */
    val message: String?,
    /** Null when built without a domain, category and reason. */
    val errorCode: String?
) {
    constructor(@StringRes resId: Int, message: String?) : this(resId, message, null)

    constructor(domain: ErrorDomain, category: ErrorCategory, reason: ErrorReason, @StringRes resId: Int) :
            this(resId, null, "${domain.value}${category.value}-${reason.value}")

    /** The text of the string resource. */
    val defaultMessage: String
        get() = getResourceString(resId)

    /** The text to show: the table's entry for the error code, else the given text, else the resource. */
    fun message(): String = errorCode?.let { ErrorMessageTable().findMessage(it) } ?: message ?: defaultMessage

    fun getText(): String = message()

    fun buildMessage(): String = message()

    fun toMessage(): String = message()

    fun build(): String = message()

    companion object {
        /** The table's entry for [errorCode], else the text of [resId]. */
        fun resolve(errorCode: String, @StringRes resId: Int): String =
            ErrorMessageTable().findMessage(errorCode) ?: getResourceString(resId)

        private fun getResourceString(@StringRes resId: Int): String =
            MyApplication.getInstance().getString(resId)
    }
}
