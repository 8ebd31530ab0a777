/*
 * An exception that carries error-log fields. Its message joins the event name, code and time,
 * then appends each non-null extra, the uuid and the network info as labelled pairs. Its stack
 * trace starts with a synthetic frame built from the event name and code.
 */
package com.ixvano.android.danimeapp.analytics

class ErrorLogException(
    private val eventName: String,
    private val errorCode: String,
    private val errorDateTime: String,
    private val uuid: String?,
    private val networkAccessInfo: String?,
    private val extraInfo1: String?,
    private val extraInfo2: String?,
    private val extraInfo3: String?,
    private val extraInfo4: String?,
    originThrowable: Throwable?
) : Exception() {

    override val message: String
        get() = buildString {
            append(eventName)
            append(" error_code:")
            append(errorCode)
            append(" error_datetime:")
            append(errorDateTime)

            extraInfo1?.let { append(" extra_info1:").append(it) }
            extraInfo2?.let { append(" extra_info2:").append(it) }
            extraInfo3?.let { append(" extra_info3:").append(it) }
            extraInfo4?.let { append(" extra_info4:").append(it) }

            uuid?.let { append(" uuid:").append(it) }
            networkAccessInfo?.let { append(" network_access_info:").append(it) }

        }

    init {
        // The origin throwable supplies only its frames here; it is not passed to Exception(), so
        // it is not set as the cause.
        val baseStackTrace = originThrowable?.stackTrace ?: stackTrace
        stackTrace = buildList {
            add(StackTraceElement(ErrorLogException::class.java.name, "$eventName.$errorCode", errorCode, 0))
            addAll(baseStackTrace)
        }.toTypedArray()
    }
}
