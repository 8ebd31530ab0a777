/*
 * Builds the purchase request body for one volume. The contentId is sent as volume_id, and
 * d_point, coin and trial are always sent as 0. The string comes from
 * BookHttpClient.Request.toString.
 */
package unnamed

import com.ixvano.android.danimeapp.http.BookHttpClient

/**
 * 指定した巻のリクエスト内容を構築する
 */
class PurchaseRequest(
    val contentId: String,
) {

    companion object {
        private const val PARAM_VOLUME_ID = "volume_id"
        private const val PARAM_D_POINT = "d_point"
        private const val PARAM_COIN = "coin"
        private const val PARAM_TRIAL = "trial"
        private const val DEFAULT_D_POINT = 0
        private const val DEFAULT_COIN = 0
        private const val DEFAULT_TRIAL = 0
    }

    fun buildRequestBody(): String {
        val body = BookHttpClient.Request().apply {
            addParam(PARAM_VOLUME_ID, contentId)
            addParam(PARAM_D_POINT, DEFAULT_D_POINT)
            addParam(PARAM_COIN, DEFAULT_COIN)
            addParam(PARAM_TRIAL, DEFAULT_TRIAL)
        }
        return body.toString()
    }

}
