/*
 * Routes analytics events and error reports. Each sending or logging method first calls
 * MainThreadDispatcher.dispatch(). It then either forwards an event bundle to a new
 * AnalyticsTracker or packs its arguments into an AlertInfo for a new ErrorReporter. Alert errors
 * are assembled with the nested builder into an AlertErrorLogException, and logAlertError unpacks
 * its fields again. The shared instance lives in the companion, and its setter is private.
 */
package com.ixvano.android.danimeapp.analytics

import android.os.Bundle
import unnamed.AlertConstants
import unnamed.AlertInfo
import unnamed.AnalyticsEvent
import unnamed.ErrorReporter
import unnamed.MainThreadDispatcher

class FADispatcher {
    companion object {
        /**
         * A value holder for an alert's type, code and up to four extras, which logAlertError
         * takes apart; nothing here throws it.
         */
        class AlertErrorLogException(
            val errorEventType: AlertConstants,
            val errorCode: String,
            val extraInfo1: String?,
            val extraInfo2: String?,
            val extraInfo3: String?,
            val extraInfo4: String?
        ) : Exception()

        /**
         * Only extras 1 and 2 have setters, so extras 3 and 4 are null in every exception this
         * builder returns.
         */
        class AlertErrorLogBuilder(
            private val mErrorEventType: AlertConstants,
            private val mErrorCode: String
        ) {
            private var extraInfo1: String? = null
            private var extraInfo2: String? = null
            private var extraInfo3: String? = null
            private var extraInfo4: String? = null

            fun setExtraInfo1(extraInfo1: String?) {
                this.extraInfo1 = extraInfo1
            }

            fun setExtraInfo2(extraInfo2: String?) {
                this.extraInfo2 = extraInfo2
            }

            fun build(): AlertErrorLogException {
                return AlertErrorLogException(
                    mErrorEventType,
                    mErrorCode,
                    extraInfo1,
                    extraInfo2,
                    extraInfo3,
                    extraInfo4
                )
            }
        }

        /**
         * Renaming the JVM getter to getShared avoids a signature clash with the getInstance
         * function below, which would otherwise compile to the same name.
         */
        @get:JvmName("getShared")
        var instance: FADispatcher = FADispatcher()
            private set

        /** The shared instance, as Kotlin and Java callers ask for it. */
        @JvmStatic
        fun getInstance(): FADispatcher = instance

    }

    fun sendEvent(eventName: AnalyticsEvent, bundle: Bundle) {
        MainThreadDispatcher.dispatch()
        dispatchEvent(eventName, bundle)
    }

    /**
     * Copies extras 1 to 4, in order, into an AlertInfo and reports them under the exception's own
     * alert type and code.
     */
    fun logAlertError(error: AlertErrorLogException) {
        MainThreadDispatcher.dispatch()
        sendErrorLog(
            alertType = error.errorEventType,
            errorCode = error.errorCode,
            errorExtraInfo = error.run {
                AlertInfo(
                    extraInfo1,
                    extraInfo2,
                    extraInfo3,
                    extraInfo4
                )
            }
        )
    }

    private fun sendErrorLog(
        alertType: AlertConstants,
        errorCode: String,
        errorExtraInfo: AlertInfo
    ) {
        // Builds a new ErrorReporter for every report; this class keeps no reporter between calls.
        ErrorReporter().reportAlertError(alertType, errorCode, errorExtraInfo)
    }

    /**
     * Reports under CAST_ERROR with the device info as extra 1 and the remaining extras null.
     */
    fun logCastError(deviceInfo: String, errorCode: String) {
        MainThreadDispatcher.dispatch()
        val info = AlertInfo(
            extraInfo1 = deviceInfo,
            extraInfo2 = null,
            extraInfo3 = null,
            extraInfo4 = null
        )
        sendErrorLog(AlertConstants.CAST_ERROR, errorCode, info)
    }

    fun logDaccountSdkError(
        code: Int,
        detailCode: String,
    ) {
        MainThreadDispatcher.dispatch()
        // The SDK code is prefixed with P: code -999 becomes "P-999", and code 12 becomes "P12".
        val errorCode = "P${code}"
        val info = AlertInfo(
            // only code -999 reports its detail code, all others report "0"
            extraInfo1 = run {
                when (code) {
                    -999 ->
                        detailCode

                    else -> "0"
                }
            },
            extraInfo2 = null,
            extraInfo3 = null,
            extraInfo4 = null
        )
        sendErrorLog(AlertConstants.DACCOUNT_SDK_ERROR, errorCode, info)
    }

    fun logError(
        errorCode: String,
        message: String?,
        tr: Throwable?,
        errorExtraInfo: AlertInfo,
    ) {
        MainThreadDispatcher.dispatch()
        // This path skips sendErrorLog and hands the message and throwable, either possibly null,
        // straight to the player-error report.
        ErrorReporter().reportPlayerErrorWithCause(errorCode, message, tr, errorExtraInfo)
    }

    private fun dispatchEvent(eventName: AnalyticsEvent, bundle: Bundle) {
        // Builds a new AnalyticsTracker for each event.
        AnalyticsTracker().logEvent(eventName, bundle)
    }

    fun logErrorWithExtra(
        errorCode: String,
        errorExtraInfo: AlertInfo
    ) {
        MainThreadDispatcher.dispatch()
        ErrorReporter()
            .reportPlayerError(errorCode, errorExtraInfo)
    }

    fun logPlayerError(
        errorCode: String,
        player: String,
        majorCode: Int,
        minorCode: Int,
        info: String,
        throwable: Throwable,
        errorExtraInfo: AlertInfo,
    ) {
        MainThreadDispatcher.dispatch()
        // Forwards player, major and minor codes, info and throwable unchanged.
        ErrorReporter()
            .reportPlayerErrorDetail(errorCode, player, majorCode, minorCode, info, throwable, errorExtraInfo)
    }

    fun logSslError(errorCode: String, url: String?, errorMessage: String?) {
        MainThreadDispatcher.dispatch()
        // The URL becomes extra 1 and the SSL message extra 2; either may be null, and the report
        // goes under SSL_ERROR.
        val info = AlertInfo(
            extraInfo1 = url,
            extraInfo2 = errorMessage,
            extraInfo3 = null,
            extraInfo4 = null
        )
        sendErrorLog(AlertConstants.SSL_ERROR, errorCode, info)
    }
}
