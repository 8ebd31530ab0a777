/*
 * Collects the fields of an error event, five at construction plus four optional details and a
 * cause set afterwards, and converts them into an ErrorLogException.
 */
package unnamed

import com.ixvano.android.danimeapp.analytics.ErrorLogException

class ErrorLogBuilder(val errorEventType: AlertConstants,
                      val errorCode: String,
                      val errorDateTime: String,
                      val subCode: String?,
                      val subInfo: String?) {
    var detail1: String? = null
    var detail2: String? = null
    var detail3: String? = null
    var detail4: String? = null
    var cause: Throwable? = null

    fun toException(): ErrorLogException {
        // The event type is passed on as its typeName() string, and details that were never set
        // stay null.
        return ErrorLogException(errorEventType.typeName(), errorCode, errorDateTime, subCode, subInfo, detail1, detail2, detail3, detail4, cause)
    }
}
