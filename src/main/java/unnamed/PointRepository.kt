/*
 * Fetches the Android coin count from the point endpoint and passes it to one of two callbacks.
 * requestPoint resolves the URL, sets up a GET BookHttpClient with the UUID header and a timeout
 * of 30000, and passes a response handler to requestThread. parsePoint reads point.coin_android
 * into MangaCoinInfo. Every failure path builds a DaniMeError in the PointPointError category,
 * sends it to analytics through reportError, then calls errorCallback. successCallback runs only
 * when parsing produced a value.
 */
package unnamed

import android.text.TextUtils
import com.ixvano.android.danimeapp.AccessPoint
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.StoreException
import com.ixvano.android.danimeapp.analytics.FADispatcher
import com.ixvano.android.danimeapp.http.BookHttpClient
import com.ixvano.android.danimeapp.util.JSONObjectEx
import org.json.JSONException

class PointRepository {
    companion object {

    }

    fun requestPoint(
        successCallback : (MangaCoinInfo) -> Unit,
        errorCallback   : (DaniMeError) -> Unit
    ) {
        val url = AccessPoint.getUrl(R.id.url_point_point)
        // A missing URL entry fails at once with an InvalidUrl error, before any request is made.
        if (url == null) {
            val err = DaniMeError(
                ErrorType.AppInternalError,
                ErrorCategory.PointPointError,
                ErrorReason.InvalidUrl, R.string.dialog_message_error_invalid_url
            )
            reportError(err)
            errorCallback.invoke(err)
            return
        }

        val application = MyApplication.getInstance()

        val bookHttpClient = BookHttpClient(application)

        bookHttpClient.addUuidToHeader()
        bookHttpClient.setTimeout(30000)
        bookHttpClient.setMethod(BookHttpClient.METHOD_GET)

        // Within the handler, parsed stays null on every error path, which keeps the final success
        // call from firing.
        bookHttpClient.requestThread(url, null, null, { response ->
            var parsed: MangaCoinInfo? = null
            try {
                if (response.isOK()) {
                    val body = response.getBodyText()
                    // TextUtils.isEmpty treats both null and "" as empty, so either gives an
                    // EmptyData error.
                    if (TextUtils.isEmpty(body)) {
                        // WEBサーバからの応答がEmptyData

                        val err = DaniMeError(
                            ErrorType.ServerError,
                            ErrorCategory.PointPointError,
                            ErrorReason.EmptyData, R.string.dialog_message_error_empty_data
                        )
                        reportError(err)
                        errorCallback.invoke(err)
                        return@requestThread
                    }
                    val element = JSONObjectEx(body)
                    // A body with no point object or no coin_android makes parsePoint return null.
                    // This raises EmptyJsonParameter, and return@requestThread leaves the handler,
                    // so the final success check is skipped as well.
                    parsed = parsePoint(element) ?: run {
                        val err = DaniMeError(
                            ErrorType.ServerError,
                            ErrorCategory.PointPointError,
                            ErrorReason.EmptyJsonParameter,
                            R.string.dialog_message_error_empty_json_parameter
                        )
                        reportError(err)
                        errorCallback(err)
                        return@requestThread
                    }
                    // successCallback runs after this try, outside the handlers below.
                } else {
                    // When an error body is present, the type comes from the status code and the
                    // body text goes to DaniMeError.create; otherwise the error is reported as
                    // NoSignal.
                    val err = if (response.getErrorBody() != null) {
                        DaniMeError.create(
                            ErrorType.fromStatusCode(response.getStatusCode()),
                            ErrorCategory.PointPointError,
                            response.getStatusCode(),
                            response.getErrorBodyText()
                        )
                    } else {
                        DaniMeError(
                            ErrorType.ErrorCausedByDevice,
                            ErrorCategory.PointPointError,
                            ErrorReason.NoSignal,
                            R.string.dialog_message_error_no_signal
                        )
                    }
                    reportError(err)
                    errorCallback.invoke(err)
                }
            } catch (e: StoreException) {
                // JSON failures from JSONObjectEx or the field reader, and any other exception
                // raised inside the try, all map to the same InvalidJson error.
                val err = DaniMeError(
                    ErrorType.ServerError,
                    ErrorCategory.PointPointError,
                    ErrorReason.InvalidJson,
                    R.string.dialog_message_error_invalid_json
                )
                reportError(err)
                errorCallback(err)
            } catch (e: JSONException) {
                val err = DaniMeError(
                    ErrorType.ServerError,
                    ErrorCategory.PointPointError,
                    ErrorReason.InvalidJson,
                    R.string.dialog_message_error_invalid_json
                )
                reportError(err)
                errorCallback(err)
            } catch (e: Exception) {
                val err = DaniMeError(
                    ErrorType.ServerError,
                    ErrorCategory.PointPointError,
                    ErrorReason.InvalidJson,
                    R.string.dialog_message_error_invalid_json
                )
                reportError(err)
                errorCallback(err)
            }
            // parsed is non-null only when parsePoint returned a value and no error branch ran.
            parsed?.let { successCallback.invoke(it) }
        })
    }

    private fun parsePoint(json: JSONObjectEx): MangaCoinInfo? {
        // A point object that optJSONObject reports as null ends parsing with null.
        val pointJson = json.optJSONObject("point") ?: run {
            return null
        }
        val jsonFieldReader = JsonFieldReader(pointJson)
        // has() is checked first, so an absent coin_android gives null instead of reaching
        // readInt. Anything readInt throws on a present value is caught by requestPoint's catch
        // blocks.
        val coin = if(pointJson.has("coin_android")){
            MangaCoinInfo(jsonFieldReader.readInt("coin_android"))
        } else {
            null
        }
        return coin
    }

    private fun reportError(err: DaniMeError) {
        // Each error is logged under ALERT_ERROR_BOOK with its errorCode, and every caller does
        // this before calling errorCallback.
        FADispatcher.getInstance().logAlertError(
            FADispatcher.Companion.AlertErrorLogBuilder(
                AlertConstants.ALERT_ERROR_BOOK, err.errorCode
            ).build()
        )
    }
}
