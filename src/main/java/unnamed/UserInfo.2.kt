package unnamed

import android.text.TextUtils
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.analytics.FADispatcher
import com.ixvano.android.danimeapp.http.BookHttpClient
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.util.JSONObjectEx
import org.json.JSONException

/**
 * Represents information about the user.
 */
class UserInfo(val accountId: String, val uuid: String) {

    companion object {

        fun handleResponse(
            onError: (DaniMeError) -> Unit,
            onSuccess: (UserInfo) -> Unit,
            response: BookHttpClient.Response
        ) {
            // Every path logs the error before calling onError. An exception thrown by onSuccess
            // is caught below, so onError can also run after onSuccess has been called.
            try {
                if (response.isOK) {
                    val bodyText = response.bodyText

                    // TextUtils.isEmpty is true for both null and "", so either one counts as
                    // empty data.
                    if (TextUtils.isEmpty(bodyText)) {
                        val error = DaniMeError(
                            ErrorType.ServerError,
                            ErrorCategory.UserInfoError,
                            ErrorReason.EmptyData,
                            R.string.dialog_message_error_empty_data
                        )
                        // 空データの場合の エラーメッセージ 表示
                        logError(error)
                        onError(error)
                    } else {
                        val body = JSONObjectEx(bodyText)
                        val userInfo = parse(body)

                        if (userInfo == null) {
                            // パースできるJSONがない場合の エラーメッセージ 表示
                            val error = DaniMeError(
                                ErrorType.ServerError,
                                ErrorCategory.UserInfoError,
                                ErrorReason.EmptyJsonParameter,
                                R.string.dialog_message_error_empty_json_parameter
                            )
                            logError(error)
                            onError(error)
                        } else {
                            // ここが正常終了のケース。
                            onSuccess(userInfo)
                        }
                    }
                } else {
                    // A failed response that has an error body is classified by its status code
                    // and body text. One without a body is reported as a device-side no-signal
                    // error, even when a status code is present.
                    val error: DaniMeError = if (response.errorBody != null) {
                        DaniMeError.create(
                            ErrorType.fromStatusCode(response.statusCode),
                            ErrorCategory.UserInfoError,
                            response.statusCode,
                            response.errorBodyText
                        )
                    } else {
                        DaniMeError(
                            ErrorType.ErrorCausedByDevice,
                            ErrorCategory.UserInfoError,
                            ErrorReason.NoSignal,
                            R.string.dialog_message_error_no_signal
                        )
                    }
                    logError(error)
                    onError(error)
                }
            } catch (e: com.ixvano.android.danimeapp.StoreException) {
                // 致命的なエラー
                val error: DaniMeError = DaniMeError(
                    ErrorType.ServerError,
                    ErrorCategory.UserInfoError,
                    ErrorReason.InvalidJson,
                    R.string.dialog_message_error_invalid_json
                )
                logError(error)
                onError(error)
            } catch (e: JSONException) {
                // 致命的なエラー
                val error: DaniMeError = DaniMeError(
                    ErrorType.ServerError,
                    ErrorCategory.UserInfoError,
                    ErrorReason.InvalidJson,
                    R.string.dialog_message_error_invalid_json
                )
                logError(error)
                onError(error)
            } catch (e: Exception) {
                // 予期せぬエラー
                val error: DaniMeError = DaniMeError(
                    ErrorType.ServerError,
                    ErrorCategory.UserInfoError,
                    ErrorReason.InvalidJson,
                    R.string.dialog_message_error_invalid_json
                )
                logError(error)
                onError(error)
            }
        }

        /**
         * Parses an [UserInfo] from a JSON body.
         *
         * @param body the JSON body to parse.
         * @return an [UserInfo] instance, or null if the [UserInfo] could not be parsed.
         */
        fun parse(body: JSONObjectEx): UserInfo? {
            // A missing "user_info" key, or one whose value is not an object, yields null.
            // handleResponse reports this as EmptyJsonParameter.
            val userInfoObj = body.optJSONObject("user_info")
            if (userInfoObj == null) {
                return null
            }
            val userInfoReader = JsonFieldReader(userInfoObj)
            val accountId = userInfoReader.getString("accountid")
            val uuid = userInfoReader.getString("uuid")
            // Both fields must be non-empty. accountid is checked first, so when both are empty
            // only its message is logged.
            if (accountId.isEmpty()) {
                Log.e("empty accountid")
                return null
            }
            if (uuid.isEmpty()) {
                Log.e("empty uuid")
                return null
            }
            return UserInfo(accountId, uuid)
        }

        /**
         * Fetches an [UserInfo] instance from an url.
         *
         * @param url             the url to fetch the user information from.
         * @param request         the value wrapped into the JSON request body.
         * @param successCallback the callback function for success
         * @param errorCallback   the callback function for error.
         */
        fun fetch(
            url: String?,
            request: String,
            successCallback: (UserInfo) -> Unit,
            errorCallback: (DaniMeError) -> Unit
        ) {
            // Only null is rejected here, and no request is sent in that case. An empty string is
            // passed on to the client.
            if (url == null) {
                val error = DaniMeError(
                    ErrorType.AppInternalError,
                    ErrorCategory.UserInfoError,
                    ErrorReason.InvalidUrl,
                    R.string.dialog_message_error_invalid_url
                )
                logError(error)
                errorCallback(error)
                return
            }
            val context = MyApplication.getInstance()
            val client = BookHttpClient(context)
            // The request string is not sent raw. The body is the JSON produced by
            // CertificateSession.
            val session = CertificateSession(request)

            // 30000 ms is a 30 second timeout.
            client.setTimeout(30000)
            client.setMethod(2)

            client.requestThread(url, session.toJson(), "application/json", {
                    response -> handleResponse(errorCallback, successCallback, response)
            })
        }

        /**
         * Every error from this class is logged under ALERT_ERROR_BOOK together with the error's
         * own code.
         */
        fun logError(error: DaniMeError) {
            val builder = FADispatcher.Companion.AlertErrorLogBuilder(
                AlertConstants.ALERT_ERROR_BOOK,
                error.errorCode
            )
            FADispatcher.getInstance().logAlertError(builder.build())
        }
    }
}
