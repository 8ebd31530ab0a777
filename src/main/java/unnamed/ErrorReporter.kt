/*
 * Reports an error to three places: an analytics event, an error-log exception and
 * ErrorLogManager's log sending for the code. Each public method takes a timestamp, a device id
 * and the network type, and feeds them with the four extra-info fields into both a Bundle and an
 * ErrorLogBuilder. It then builds the exception and sends all three, in that order. The methods
 * differ only in event and builder type, whether a cause and screen_name are added, and which
 * ErrorLogSender method records the exception.
 */
package unnamed

import android.os.Bundle
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.log.ErrorLogManager
import com.ixvano.android.danimeapp.network.Network
import com.ixvano.android.danimeapp.util.ContextUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * エラーイベントを処理し、イベント送信とエラーログ送信を行うクラス。
 */
class ErrorReporter {

    /**
     * Formats the current local time as 14 digits, year down to second, using the default locale.
     */
    private fun currentDateTime(): String =
        SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(Date())

    /**
     * Any exception from the network lookup gives null, so this lookup cannot stop a report, and
     * the null is stored as network_access_info.
     */
    private fun networkAccessInfo(): String? =
        try { Network.getInstance().networkTypeString } catch (_: Exception) { null }

    /**
     * Returns null when there is no application instance, and the result is stored under the uuid
     * key.
     */
    private fun imei(): String? =
        MyApplication.getInstance()?.let { ContextUtils.getImei(it) }

    /**
     * The caller's event type goes to both the builder and the analytics event, and no screen_name
     * is added.
     */
    fun reportAlertError(errorEventType: AlertConstants, errorCode: String, extraInfo: AlertInfo) {
        val dateTime = currentDateTime()
        val uuid = imei()
        val networkAccessInfo = networkAccessInfo()

        // The builder is created before the Bundle so that the apply block below can copy each
        // extra-info field into detail1 to detail4 as it puts it.
        val builder = ErrorLogBuilder(errorEventType, errorCode, dateTime, uuid, networkAccessInfo)

        val bundle = Bundle().apply {
            putString("error_code", errorCode)
            putString("error_datetime", dateTime)
            putString("uuid", uuid)
            putString("network_access_info", networkAccessInfo)
            val extraInfo1 = extraInfo.extraInfo1
            putString("extra_info1", extraInfo1)
            builder.detail1 = extraInfo1
            val extraInfo2 = extraInfo.extraInfo2
            putString("extra_info2", extraInfo2)
            builder.detail2 = extraInfo2
            val extraInfo3 = extraInfo.extraInfo3
            putString("extra_info3", extraInfo3)
            builder.detail3 = extraInfo3
            val extraInfo4 = extraInfo.extraInfo4
            putString("extra_info4", extraInfo4)
            builder.detail4 = extraInfo4
        }
        // The exception is built only after the apply block, so it is made after detail1 to
        // detail4 have been set.
        val errorLog = builder.toException()

        AnalyticsEventSender().log(errorEventType, bundle)
        ErrorLogSender().send(errorLog)
        // A new ErrorLogManager on the application instance is created for each report and is
        // given only the error code.
        ErrorLogManager(MyApplication.getInstance()).sendLog(errorCode)
    }

    /**
     * Tags the builder as PLAYER_ERROR but logs the analytics event as ALERT_ERROR with
     * screen_name Player. It records the exception through sendLicenseError, whose api_name is
     * onLicenseAcquired, and includes errorInfo only when it is not null.
     */
    fun reportPlayerErrorWithCause(
        errorCode: String,
        errorInfo: String?,
        cause: Throwable?,
        extraInfo: AlertInfo,
    ) {
        val dateTime = currentDateTime()
        val uuid = imei()
        val networkAccessInfo = networkAccessInfo()

        val builder =
            ErrorLogBuilder(
                AlertConstants.PLAYER_ERROR, errorCode, dateTime, uuid, networkAccessInfo)
        // cause may be null here and is assigned as given.
        builder.cause = cause

        val bundle = Bundle().apply {
            putString("screen_name", "Player")
            putString("error_code", errorCode)
            putString("error_datetime", dateTime)
            putString("uuid", uuid)
            putString("network_access_info", networkAccessInfo)
            val extraInfo1 = extraInfo.extraInfo1
            putString("extra_info1", extraInfo1)
            builder.detail1 = extraInfo1
            val extraInfo2 = extraInfo.extraInfo2
            putString("extra_info2", extraInfo2)
            builder.detail2 = extraInfo2
            val extraInfo3 = extraInfo.extraInfo3
            putString("extra_info3", extraInfo3)
            builder.detail3 = extraInfo3
            val extraInfo4 = extraInfo.extraInfo4
            putString("extra_info4", extraInfo4)
            builder.detail4 = extraInfo4
        }
        val errorLog = builder.toException()

        AnalyticsEventSender().log(AlertConstants.ALERT_ERROR, bundle)
        ErrorLogSender().sendLicenseError(errorCode, errorInfo, errorLog)
        ErrorLogManager(MyApplication.getInstance()).sendLog(errorCode)
    }

    /**
     * Works like reportPlayerErrorWithCause, but with no cause and a plain send without custom
     * keys.
     */
    fun reportPlayerError(errorCode: String, extraInfo: AlertInfo) {
        val dateTime = currentDateTime()
        val uuid = imei()
        val networkAccessInfo = networkAccessInfo()

        val builder =
            ErrorLogBuilder(
                AlertConstants.PLAYER_ERROR, errorCode, dateTime, uuid, networkAccessInfo)

        val bundle = Bundle().apply {
            putString("screen_name", "Player")
            putString("error_code", errorCode)
            putString("error_datetime", dateTime)
            putString("uuid", uuid)
            putString("network_access_info", networkAccessInfo)
            val extraInfo1 = extraInfo.extraInfo1
            putString("extra_info1", extraInfo1)
            builder.detail1 = extraInfo1
            val extraInfo2 = extraInfo.extraInfo2
            putString("extra_info2", extraInfo2)
            builder.detail2 = extraInfo2
            val extraInfo3 = extraInfo.extraInfo3
            putString("extra_info3", extraInfo3)
            builder.detail3 = extraInfo3
            val extraInfo4 = extraInfo.extraInfo4
            putString("extra_info4", extraInfo4)
            builder.detail4 = extraInfo4
        }
        val errorLog = builder.toException()

        AnalyticsEventSender().log(AlertConstants.ALERT_ERROR, bundle)
        ErrorLogSender().send(errorLog)
        ErrorLogManager(MyApplication.getInstance()).sendLog(errorCode)
    }

    /**
     * Uses the same shape again with a required cause, and records the exception with the player
     * object, the what and extra codes and errorInfo as custom keys.
     */
    fun reportPlayerErrorDetail(
        errorCode: String,
        playerObject: String,
        whatCode: Int,
        extraCode: Int,
        errorInfo: String,
        cause: Throwable,
        extraInfo: AlertInfo,
    ) {
        val dateTime = currentDateTime()
        val uuid = imei()
        val networkAccessInfo = networkAccessInfo()

        val builder =
            ErrorLogBuilder(
                AlertConstants.PLAYER_ERROR, errorCode, dateTime, uuid, networkAccessInfo)
        builder.cause = cause

        val bundle = Bundle().apply {
            putString("screen_name", "Player")
            putString("error_code", errorCode)
            putString("error_datetime", dateTime)
            putString("uuid", uuid)
            putString("network_access_info", networkAccessInfo)
            val extraInfo1 = extraInfo.extraInfo1
            putString("extra_info1", extraInfo1)
            builder.detail1 = extraInfo1
            val extraInfo2 = extraInfo.extraInfo2
            putString("extra_info2", extraInfo2)
            builder.detail2 = extraInfo2
            val extraInfo3 = extraInfo.extraInfo3
            putString("extra_info3", extraInfo3)
            builder.detail3 = extraInfo3
            val extraInfo4 = extraInfo.extraInfo4
            putString("extra_info4", extraInfo4)
            builder.detail4 = extraInfo4
        }
        val errorLog = builder.toException()

        AnalyticsEventSender().log(AlertConstants.ALERT_ERROR, bundle)
        ErrorLogSender().sendPlayerError(playerObject, whatCode, extraCode, errorInfo, errorLog)
        ErrorLogManager(MyApplication.getInstance()).sendLog(errorCode)
    }

}
