/*
 * Fetches viewer data for one volume and turns the HTTP reply into either a VolumeNavigation or a
 * DaniMeError. fetch appends the request body to the URL as a query string and sends a PUT through
 * BookHttpClient. The reply reaches the companion's handleResponse through the closure from
 * createResponseCallback. handleResponse checks the status, then whether the body is empty, then
 * the parse result. Each failure builds a DaniMeError, logs it through trackError with the content
 * id, and passes it to the error callback.
 */
package unnamed

import android.text.TextUtils
import com.ixvano.android.danimeapp.AccessPoint
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.analytics.FADispatcher
import com.ixvano.android.danimeapp.http.BookHttpClient
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.util.JSONObjectEx
import org.json.JSONException

class BookVolumeViewerApi {

  /**
   * Supplies both the query string for the request and the content id attached to every tracked
   * error.
   */
  private val requestData: PurchaseRequest

  constructor(requestData: PurchaseRequest) {

    this.requestData = requestData
  }

  /**
   * Returns right away. A missing URL makes the error callback run synchronously; otherwise a
   * callback runs later from the client's response handler.
   */
  fun fetch(successCallback: (VolumeNavigation) -> Unit, errorCallback: (DaniMeError) -> Unit) {
    val url = AccessPoint.getUrl(R.id.url_volume_viewer)
    if (url == null) {
      val error = DaniMeError(ErrorCategory2.AppInternalError, ErrorCategory.BookVolumeViewerError, ErrorReason.InvalidUrl,
          ErrorMessage(R.string.dialog_message_error_invalid_url, null))
      trackError(error)
      errorCallback(error)
      return
    }
    // The parameters travel in the URL query even though the method is PUT.
    val request = "$url?${requestData.buildRequestBody()}"

    val application = MyApplication.getInstance()
    val client = BookHttpClient(application)

    client.addUuidToHeader()
    client.setTimeout(30000)
    client.setMethod(BookHttpClient.METHOD_PUT)
    Log.v("request BookVolumeViewerAPI : $request")
    val callback = createResponseCallback(successCallback, errorCallback)
    client.requestThread(request, null, null, { response ->
      callback.invoke(response)
    }, *arrayOf<Boolean>())
  }

  fun trackError(error: DaniMeError) {
    val builder = FADispatcher.Companion.AlertErrorLogBuilder(AlertConstants.ALERT_ERROR_BOOK, error.errorCode)
    builder.setExtraInfo1(requestData.contentId)
    FADispatcher.getInstance().logAlertError(builder.build())
  }

  /**
   * Captures this instance so the companion's handleResponse can reach its tracking and notify
   * helpers.
   */
  fun createResponseCallback(successCallback: (VolumeNavigation) -> Unit, errorCallback: (DaniMeError) -> Unit): (BookHttpClient.Response) -> Unit {
    return { res ->
      handleResponse(this, errorCallback, successCallback, res)
    }
  }

  /**
   * Returns null only when content_url reads as empty. The other four fields pass through
   * unchecked, exactly as JsonFieldReader returns them.
   */
  fun parseVolume(json: JSONObjectEx): VolumeNavigation? {
    val reader = JsonFieldReader(json)

    val contentUrl = reader.readString("content_url")
    if (contentUrl.isEmpty()) {
      Log.v("empty content_url")
      return null
    }

    val latestViewerPosition = reader.readString("latest_viewer_position")

    val inhibitRead = reader.readBoolean("inhibit_read")

    val prevVolumeId = reader.readString("prev_volume_id")
    val nextVolumeId = reader.readString("next_volume_id")

    return VolumeNavigation(contentUrl, latestViewerPosition, inhibitRead, prevVolumeId, nextVolumeId)
  }

  fun notifyEmptyData(function: (DaniMeError) -> Unit) {
    val error = DaniMeError(ErrorCategory2.ServerError, ErrorCategory.BookVolumeViewerError, ErrorReason.EmptyData,
        ErrorMessage(R.string.dialog_message_error_empty_data,null))
    trackError(error)
    function(error)
  }

  fun notifyEmptyJsonParameter(function: (DaniMeError) -> Unit) {
    val error = DaniMeError(ErrorCategory2.ServerError, ErrorCategory.BookVolumeViewerError, ErrorReason.EmptyJsonParameter,
        ErrorMessage(R.string.dialog_message_error_empty_json_parameter,null))
    trackError(error)
    function(error)
  }

  /**
   * Cases are checked in order: no error body counts as no signal, a login_url field as an expired
   * session, and the forbidden status as private content. Anything else takes its category from
   * ErrorCategory2.fromStatusCode. Only the last two cases carry the server's message from
   * ErrorBodyMessageParser.
   */
  fun handleErrorResponse(response: BookHttpClient.Response, function: (DaniMeError) -> Unit) {
    val error: DaniMeError
    if (response.errorBody == null) {
      error = DaniMeError(ErrorCategory2.ErrorCausedByDevice, ErrorCategory.BookVolumeViewerError, ErrorReason.NoSignal,
          ErrorMessage(R.string.dialog_message_error_no_signal, null))
      trackError(error)
      function(error)
      return
    }

    // Any exception from parsing the error body here propagates to handleResponse's catch, which
    // then reports invalid JSON instead of an HTTP error.
    if (isSessionExpired(response)) {
      error = DaniMeError(ErrorCategory2.ServerErrorCausedByApp, ErrorCategory.BookVolumeViewerError, ErrorReason.SessionExpired,
          ErrorMessage(R.string.dialog_message_error_out_of_session, null))
      trackError(error)
      function(error)
      return
    }

    if (response.statusCode == BookHttpClient.STATUS_CODE_FORBIDDEN) {
      error = DaniMeError(ErrorCategory2.ServerErrorCausedByApp, ErrorCategory.BookVolumeViewerError, response.statusCode,
          ErrorMessage(R.string.dialog_message_error_private_content, ErrorBodyMessageParser(response.errorBodyText).errorMessage))
      trackError(error)
      function(error)
      return
    }

    error = DaniMeError(ErrorCategory2.fromStatusCode(response.statusCode), ErrorCategory.BookVolumeViewerError, response.statusCode,
        ErrorMessage(R.string.dialog_message_error_failure_has_occurred, ErrorBodyMessageParser(response.errorBodyText).errorMessage))
    trackError(error)
    function(error)
  }

  fun notifyInvalidJson(function: (DaniMeError) -> Unit) {
    val error = DaniMeError(ErrorCategory2.ServerError, ErrorCategory.BookVolumeViewerError, ErrorReason.InvalidJson,
        ErrorMessage(R.string.dialog_message_error_invalid_json, null))
    trackError(error)
    function(error)
  }

  /**
   * True only for a non-empty error body that has a login_url field; the field's value is never
   * read.
   */
  fun isSessionExpired(response: BookHttpClient.Response): Boolean {

    val errorBodyText = response.errorBodyText
    if (!TextUtils.isEmpty(errorBodyText)) {
      val json = JSONObjectEx(errorBodyText)
      val reader = JsonFieldReader(json)
      if (reader.hasField("login_url")) {
        return true
      }
    }
    return false
  }


  companion object {
    /**
     * Order matters: a non-OK status is handled before the body is read, an empty body before
     * parsing, and a null from parseVolume before success.
     */
    private fun handleResponse(api: BookVolumeViewerApi, errorCallback: (DaniMeError) -> Unit, successCallback: (VolumeNavigation) -> Unit, res: BookHttpClient.Response) {
      Log.v("response BookVolumeViewerAPI")

      try {
        if (!res.isOK) {
          Log.e("response : status code != 200 -> " + res.statusCode)
          api.handleErrorResponse(res, errorCallback)
          return
        }

        val bodyText = res.bodyText
        if (TextUtils.isEmpty(bodyText)) {
          Log.e("response empty")
          api.notifyEmptyData(errorCallback)
          return
        }
        val volume = api.parseVolume(JSONObjectEx(bodyText))
        if (volume == null) {
          Log.e("response empty Json parameter")
          api.notifyEmptyJsonParameter(errorCallback)
          return
        }

        successCallback(volume)
      } catch (e: JSONException) {
        Log.e("response data cant serialize json : $e")
        api.notifyInvalidJson(errorCallback)
      } catch (e: Exception) {
        Log.e("response data InvalidJson : $e")
        api.notifyInvalidJson(errorCallback)

      }

    }
  }
}
