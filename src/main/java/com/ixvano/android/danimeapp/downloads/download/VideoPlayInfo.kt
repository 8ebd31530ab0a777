/*
 * Parses a playback-info API response into fields for a download. The fields come from the "data"
 * member, which is read as a string and parsed again; when that fails, the "error" member is read
 * to choose which exception to throw. Required fields use getString/getLong, so any missing one
 * jumps to the JSONException handler, while optional fields are left nullable. A successfully
 * built instance always holds at least one movie file size.
 */
package com.ixvano.android.danimeapp.downloads.download

import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.util.JSONObjectEx

import org.json.JSONArray
import org.json.JSONException

/**
 * GetVideoPlayInfoAPIリクエストのレスポンス返却情報.
 */
class VideoPlayInfo @Throws(
    LoginRequiredException::class,
    SimultaneousPlaybackException::class,
    VideoPlayInfoParseException::class
) constructor(json: JSONObjectEx) {
    /**
     * Thrown only inside the init block when no file size can be found, and there turned into
     * VideoPlayInfoParseException.
     */
    inner class MovieFileSizeLackException: Exception()

    /** パートID  */
    val partId: String
    val workTitle: String
    val workTitleKana: String
    val mainKeyVisualPath: String
    val partDispNumber: String
    val partTitle: String

    /**
     * Main scene path
     */
    val mainScenePath: String
    val partIndex: Long
    val oneTimeKey: String
    val partMeasureSecond: Long

    /** 動画ファイルサイズのリスト  */
    val movieFileSizeList: MutableList<Long>
    val title: String
    val mpdUrl: String
    val licenseUrl: String
    val customDataUrl: String
    val startStatus: String?
    val resumePoint: Int?
    val resumePointLastUpdate: Long?
    val resumeInfoUrl: String?
    val resumeInfoUrlExpiration: Long?
    val multideviceState: Int?
    val nextContentInfoUrl: String?
    var chapters: String? = null
    /**
     * Reassigned in init from skipWaitTime with -1 as the fallback; a negative value means no skip
     * data.
     */
    var skipWaitTime: Int = -1
        get
    val minTimeToSkip: Int

    init {
        try {

            // A missing or non-object "data" value raises JSONException here, which leads to the
            // error-code path.
            val dataJson = JSONObjectEx(json.getString("data"))

            partId = dataJson.getString("partId")
            workTitle = dataJson.getString("workTitle")
            workTitleKana = dataJson.getString("workTitleKana")
            mainKeyVisualPath = dataJson.getString("mainKeyVisualPath")
            partDispNumber = dataJson.optString("partDispNumber") ?: ""
            partTitle = dataJson.getString("partTitle")
            mainScenePath = dataJson.getString("mainScenePath")
            partIndex = dataJson.getLong("partIndex")
            oneTimeKey = dataJson.getString("oneTimeKey")
            partMeasureSecond = dataJson.getLong("partMeasureSecond")
            movieFileSizeList = mutableListOf()
            val movieFileSizeArray = dataJson.optJSONArray("movieFileSizeList")
            if (movieFileSizeArray != null) {
                val length = movieFileSizeArray.length()
                for (i in 0 until length) {
                    movieFileSizeList.add(movieFileSizeArray.getLong(i))
                }
            }
            // An absent or empty movieFileSizeList falls back to the single movieFileSize value,
            // e.g. [] with movieFileSize 500 gives [500]; with neither present the constructor
            // fails with VideoPlayInfoParseException.
            if (movieFileSizeList.isEmpty()) {
                val movieFileSize = dataJson.optLongEx("movieFileSize")
                movieFileSize ?: throw MovieFileSizeLackException()
                movieFileSizeList.add(movieFileSize)
            }
            title = dataJson.getString("title")
            mpdUrl = dataJson.getString("mpdUrl")
            licenseUrl = dataJson.getString("licenseUrl")
            customDataUrl = dataJson.getString("customDataUrl")
            startStatus = dataJson.optString("startStatus")
            resumePoint = dataJson.optIntEx("resumePoint")
            resumePointLastUpdate = dataJson.optLongEx("resumePointLastUpdate")
            resumeInfoUrl = dataJson.optString("resumeInfoUrl")
            resumeInfoUrlExpiration = dataJson.optLongEx("resumeInfoUrlExpiration")
            multideviceState = dataJson.optIntEx("multideviceState")
            nextContentInfoUrl = dataJson.optString("nextContentInfoUri")
            val chaptersArray = dataJson.optJSONArray("chapters")
            chapters = chaptersArray?.toString()

            skipWaitTime = dataJson.optInt("skipWaitTime", -1)
            minTimeToSkip = dataJson.optInt("minTimeToSkip", -1)
            // Missing skip data only logs a warning; construction still succeeds.
            if (chapters == null || skipWaitTime < 0 || minTimeToSkip < 0) {
                Log.w("[$partId][series download] skip data none")
            }
        } catch (e: JSONException) {
            // Code 86 maps to LoginRequiredException and 26 to SimultaneousPlaybackException;
            // these escape the inner catch, which only swallows JSONException from a missing or
            // malformed "error" object, so every other case ends in VideoPlayInfoParseException.
            try {
                val errorJson = JSONObjectEx(json.getString("error"))
                val errorCode = errorJson.getString("code")
                if (errorCode == "86") {
                    throw LoginRequiredException()
                }
                if (errorCode == "26") {
                    throw SimultaneousPlaybackException()
                }
            } catch (e: JSONException) {
            }

            throw VideoPlayInfoParseException()
        } catch (e: MovieFileSizeLackException) {
            throw VideoPlayInfoParseException()
        } catch (e: NumberFormatException) {
            throw VideoPlayInfoParseException()
        }
    }
}
