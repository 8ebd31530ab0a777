/*
 * Turns a content summary into a download request by fetching volume navigation for the content
 * ID. A successful fetch for a finished sale is reported as an EndOfSales error; otherwise a
 * BookDownloadRequest is built from the returned content URL and the summary's ID and type. Fetch
 * errors are mapped to a message resource by error code and re-wrapped under the
 * BookDownloadErrorInBookVolumeViewerError category. Each error is tracked with the content ID
 * before errorCallback is invoked.
 */
package com.ixvano.android.danimeapp.book.download

import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.analytics.AnalyticsTracker
import unnamed.DaniMeError
import unnamed.BookVolumeViewerApi
import unnamed.ContentSummary
import unnamed.ContentType
import unnamed.ErrorCategory
import unnamed.ErrorOrigin
import unnamed.ErrorReason
import unnamed.PurchaseRequest
import unnamed.VolumeNavigation

/**
 * 書籍ダウンロードのリクエスト
 * @param contentDownloadUrl コンテンツダウンロード用Url
 * @param contentId コンテンツID
 * @param contentDataType コンテンツタイプ
 */
class BookDownloadRequest(
        val contentDownloadUrl: String,
        val contentId:String,
        val contentDataType: ContentType) {

    /**
     * Holds stateless helpers only; each call builds its own PurchaseRequest and API object.
     */
    companion object {
        /**
         * 書籍ダウンロードリクエスト送信
         * @param info コンテンツ情報
         * @param successCallback 書籍ダウンロードリクエスト送信成功時のコールバック
         * @param errorCallback 書籍ダウンロードリクエスト送信失敗時のコールバック
         */
        fun requestDownload(
                info: ContentSummary,
                successCallback: (BookDownloadRequest) -> Unit,
                errorCallback: (DaniMeError) -> Unit
        ) {
            // The request carries only the content ID; the request's ID and type are taken from
            // info, not from the response.
            val request = PurchaseRequest(info.contentId)
            val api = BookVolumeViewerApi(request)
            api.fetch(
                    successCallback = { result: VolumeNavigation ->
                        handleDownloadSuccess(info, errorCallback, successCallback, result)
                    },
                    errorCallback = { error: DaniMeError ->
                        handleDownloadError(info, errorCallback, error)
                    }
            )
        }

        /**
         * ダウンロードリクエスト成功処理
         */
        private fun handleDownloadSuccess(
                info: ContentSummary,
                errorCallback: (DaniMeError) -> Unit,
                successCallback: (BookDownloadRequest) -> Unit,
                result: VolumeNavigation
        ) {
            // 販売終了判定
            if (result.finished) {
                // A finished sale becomes an error even though the fetch succeeded, so
                // successCallback is not invoked in this case.
                val errorInfo = DaniMeError(
                        ErrorOrigin.AppInternalError,
                        ErrorCategory.BookEndOfSalesError,
                        ErrorReason.EndOfSales,
                        R.string.dialog_message_error_end_of_sales
                )
                AnalyticsTracker().trackError(errorInfo, info.contentId)
                errorCallback.invoke(errorInfo)
            } else {
                successCallback.invoke(
                        BookDownloadRequest(
                                result.contentUrl,
                                info.contentId,
                                info.contentType
                        )
                )
            }
        }

        /**
         * ダウンロードリクエスト失敗処理
         */
        private fun handleDownloadError(
                info: ContentSummary,
                errorCallback: (DaniMeError) -> Unit,
                error: DaniMeError
        ) {
            // Example: an InvalidJson code maps to the damaged-data message, and an unlisted code
            // maps to the generic download-failed message.
            val messageId = when (error.code) {
                ErrorReason.InvalidUrl.code,
                ErrorReason.EmptyData.code,
                ErrorReason.InvalidJson.code -> R.string.dialog_message_error_download_damage_data
                ErrorReason.EmptyJsonParameter.code -> R.string.dialog_message_error_empty_json_parameter
                ErrorReason.NoSignal.code -> R.string.dialog_message_error_no_signal
                ErrorReason.SessionExpired.code -> R.string.dialog_message_error_out_of_session
                else -> R.string.dialog_message_error_download_failed
            }
            // The original type and code are kept, so only the category and message change; the
            // content ID goes to analytics only, not into the error.
            val newError = DaniMeError(
                    error.type,
                    ErrorCategory.BookDownloadErrorInBookVolumeViewerError,
                    error.code,
                    messageId)
            AnalyticsTracker().trackError(newError, info.contentId)
            errorCallback.invoke(newError)
        }

    }
}
