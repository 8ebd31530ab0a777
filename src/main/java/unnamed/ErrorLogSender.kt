/*
 * Records error-log exceptions through CrashlyticsWrapper. send records the exception alone. The
 * license and player variants first set custom keys such as api_name on the shared apiLogParams
 * instance, then record through a new wrapper. sendLicenseError sets error_info only when
 * errorInfo is not null.
 */
package unnamed

import com.ixvano.android.danimeapp.analytics.ErrorLogException

/**
 * 発生したエラーをエラーログとして送信するクラス。
 */
class ErrorLogSender {

    /**
     * 指定されたエラーログを送信します。
     */
    fun send(error: ErrorLogException) {
        CrashlyticsWrapper().recordException(error)
    }

    /**
     * ライセンス取得時のエラーをカスタムキー付きで送信します。
     */
    fun sendLicenseError(errorCode: String, errorInfo: String?, error: ErrorLogException) = apiLogParams.let {
        it.setCustomStringKey("api_name", "onLicenseAcquired")
        it.setCustomStringKey("error_code", errorCode)
        errorInfo?.let { info -> it.setCustomStringKey("error_info", info) }
        CrashlyticsWrapper().recordException(error)
    }

    /**
     * プレイヤー機能に関する詳細なエラーをカスタムキー付きで送信します。
     */
    fun sendPlayerError(player: String, whatCode: Int, extraCode: Int, info: String, error: ErrorLogException) = apiLogParams.let {
        it.setCustomStringKey("api_name", "onError")
        it.setCustomStringKey("player_object", player)
        // The two codes go in as integer keys and everything else as strings.
        it.setCustomIntKey("what_code", whatCode)
        it.setCustomIntKey("extra_code", extraCode)
        it.setCustomStringKey("error_info", info)
        CrashlyticsWrapper().recordException(error)
    }

    /** 送信時に付与するカスタムキーを管理するラッパー */
    private val apiLogParams = CrashlyticsWrapper()
}
