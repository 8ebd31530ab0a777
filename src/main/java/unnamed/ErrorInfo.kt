/*
 * Builds a billing error record identified by type, stage and numeric code. Its text comes from
 * ErrorMessageTable when that table has an entry for the combined code, and otherwise from the
 * string supplied. The secondary constructors resolve a string resource id first, and create
 * substitutes a shared default text for null.
 */
package unnamed

import androidx.annotation.StringRes
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R

class ErrorInfo private constructor(
    val type: BillingErrorType,
    val location: BillingErrorStage,
    val code: Int,
    message: String
) {
    private var message:String

    init {
        this.message = message
        // A table hit replaces the text passed in. If type.code renders as "X", location.code as
        // "Y" and code is 12, the lookup key is "XY-12".
        val message = ErrorMessageTable().findMessage(buildCode())
        if (message != null) {
            this.message = message
        }
    }

    constructor(type: BillingErrorType,
                location: BillingErrorStage,
                cause: ErrorCode2,
                @StringRes message: Int
                                ):
            this(type,location,cause.code,ErrorInfoFactory.getResourceString(message))

    constructor(type: BillingErrorType,
                location: BillingErrorStage,
                code: Int,
                @StringRes message: Int
    ):
            this(type,location,code,ErrorInfoFactory.getResourceString(message))

    fun buildCode():String = "${type.code}${location.code}-${code}"

    fun getMessage(): String {
        return message
    }

    companion object ErrorInfoFactory{
        /**
         * Read once from the application resources, when the companion object is first
         * initialized.
         */
        private val defaultMessage:String = MyApplication.getInstance().resources.getString(R.string.dialog_message_error_failure_has_occurred)

        fun create(type: BillingErrorType,
                   location: BillingErrorStage,
                   code: Int,
                   message : String?
        ):ErrorInfo{
            // A null message falls back to the default text, which a matching table entry can
            // still replace in init.
            return ErrorInfo(type,location,code,message?:defaultMessage)
        }

        private fun getResourceString(@StringRes id:Int):String{
            return MyApplication.getInstance().resources.getString(id)
        }
    }
}
