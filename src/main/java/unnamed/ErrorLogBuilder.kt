package unnamed

import com.ixvano.android.danimeapp.analytics.ErrorLogException

/**
 * The constructor fields are required. detail1–detail4 and cause are optional and stay null unless
 * set before toException.
 */
class ErrorLogBuilder(val mErrorEventType: AlertConstants,
                      val mErrorCode: String,
                      val mErrorDataTime: String,
                      val subCode: String?,
                      val subInfo: String?) {
    var detail1: String? = null
    var detail2: String? = null
    var detail3: String? = null
    var detail4: String? = null
    var cause: Throwable? = null

    fun toException(): ErrorLogException {
        return ErrorLogException(mErrorEventType.typeName(), mErrorCode, mErrorDataTime, subCode, subInfo, detail1, detail2, detail3, detail4, cause)
    }
}
