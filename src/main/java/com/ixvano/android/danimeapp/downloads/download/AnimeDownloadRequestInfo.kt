/*
 * Gathers everything needed to queue one episode download, either from a fetched VideoPlayInfo or
 * from a stored JSON object, and flattens it into ContentValues for the download and series rows.
 * Both constructors fill the same fields. Each picks the quality as the lower of the user's
 * download setting and the number of sizes available, then takes the byte length for that quality.
 * Only the JSON path checks its input: it throws AnimeDownloadRequestInfoParseException for
 * incomplete multi-device resume data or a zero length. toContentValues writes each non-null field
 * as text under its column name.
 */
package com.ixvano.android.danimeapp.downloads.download

import android.content.ContentValues

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.contents.Contents
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.presentation.settings.QualitySettingMenuItem
import com.ixvano.android.danimeapp.util.ContextUtils
import com.ixvano.android.danimeapp.util.JSONObjectEx
import com.ixvano.android.danimeapp.util.MiscUtils

import kotlin.math.min

import org.json.JSONArray
import org.json.JSONException

class AnimeDownloadRequestInfo {

    /**
     * Builds the request from a play-info response, without the multi-device or zero-length checks
     * that the JSON constructor runs.
     */
    constructor(videoPlayInfo: VideoPlayInfo) {
        destination = ContextUtils.getContentsDir(MyApplication.getInstance()).toString()
        contentId = videoPlayInfo.partId

        contentTitle = videoPlayInfo.title

        seriesName = videoPlayInfo.workTitle
        seriesKana = videoPlayInfo.workTitleKana
        keyVisualUrl = videoPlayInfo.mainKeyVisualPath

        episodeName = videoPlayInfo.partTitle
        episodeNumber = videoPlayInfo.partDispNumber
        episodeMeasure = videoPlayInfo.partMeasureSecond
        episodeVisualUrl = videoPlayInfo.mainScenePath
        episodeSortOrder = videoPlayInfo.partIndex

        mpdUrl = videoPlayInfo.mpdUrl
        licenseUrl = videoPlayInfo.licenseUrl
        customDataUrl = videoPlayInfo.customDataUrl
        oneTimeKey = videoPlayInfo.oneTimeKey
        // Quality is a 1-based index capped by the number of sizes. With a setting of 3 and two
        // sizes, quality becomes 2 and the length below is movieFileSizeList[1]. With a setting of
        // 1 it stays 1 and uses index 0.
        quality = min(QualitySettingMenuItem.download.loadWithNetworkTypeJudgement().intValue,
            videoPlayInfo.movieFileSizeList.size)

        contentLength = videoPlayInfo.movieFileSizeList[quality - 1]

        startStatus = Contents.toStartStatus(videoPlayInfo.startStatus)
        resumePoint = videoPlayInfo.resumePoint
        resumePointLastupdate = videoPlayInfo.resumePointLastUpdate
        resumeInfoUrl = videoPlayInfo.resumeInfoUrl
        resumeInfoUrlExpiration = videoPlayInfo.resumeInfoUrlExpiration
        // True only when multideviceState equals 1; null or any other number gives false.
        multiDeviceState = videoPlayInfo.multideviceState?.equals(1) ?: false

        chapters = videoPlayInfo.chapters
        skipWaitTime = videoPlayInfo.skipWaitTime
        minTimeToSkip = videoPlayInfo.minTimeToSkip
    }

    val contentId: String
    val destination: String
    private val contentTitle: String
    private val seriesName: String
    private val seriesKana: String
    private val keyVisualUrl: String
    private val episodeName: String
    private val episodeNumber: String
    private val episodeMeasure: Long
    private val episodeVisualUrl: String
    private val episodeSortOrder: Long
    val mpdUrl: String
    val contentLength: Long
    val licenseUrl: String
    val customDataUrl: String
    val oneTimeKey: String
    val quality: Int

    /**
     * Resume fields are nullable because the JSON source may omit them; the multi-device checks in
     * the JSON constructor decide which gaps are fatal.
     */
    private val startStatus: Int?
    private val resumePoint: Int?
    private val resumePointLastupdate: Long?
    private val resumeInfoUrl: String?
    private val resumeInfoUrlExpiration: Long?
    private val multiDeviceState: Boolean?
    private var chapters: String? = null
    /**
     * -1 marks skip timing as absent. The JSON constructor also falls back to -1 for a missing key
     * and then logs a warning.
     */
    private var skipWaitTime: Int = -1
    private var minTimeToSkip: Int = -1

    /**
     * Rebuilds a request from a JSON object. Resume and skip keys are optional, while the checks
     * after the size lookup reject unusable data.
     */
    @Throws(AnimeDownloadRequestInfoParseException::class, JSONException::class)
    constructor(json: JSONObjectEx) {
        destination = ContextUtils.getContentsDir(MyApplication.getInstance()).toString()
        contentId = json.getString("contentId")

        contentTitle = json.getString("title")

        seriesName = json.getString("seriesName")
        seriesKana = json.getString("seriesKana")
        keyVisualUrl = json.getString("keyVisualUrl")

        episodeName = json.getString("episodeName")
        episodeNumber = json.getString("episodeNumber")
        episodeMeasure = json.getLong("episodeMeasure")
        episodeVisualUrl = json.getString("episodeVisualUrl")
        episodeSortOrder = json.getLong("episodeSortOrder")

        mpdUrl = json.getString("mpdUrl")
        licenseUrl = json.getString("licenseUrl")
        customDataUrl = json.getString("customDataUrl")
        oneTimeKey = json.getString("oneTimeKey")
        val myQuality = QualitySettingMenuItem.download.loadWithNetworkTypeJudgement().intValue

        // A missing startStatus is treated as "TOP" before conversion.
        startStatus = Contents.toStartStatus(json.optString("startStatus", "TOP"))
        resumePoint = json.optIntEx("resumePoint")
        resumePointLastupdate = json.optLongEx("resumePointLastupdate")
        resumeInfoUrl = json.optString("resumeInfoUrl")
        resumeInfoUrlExpiration = json.optLongEx("resumeInfoUrlExpiration")
        // A missing multideviceState defaults to 0, so the flag is false unless the key holds 1.
        multiDeviceState = json.optIntEx("multideviceState", 0) == 1

        // When contentLengths is present, the same capping as in the other constructor applies;
        // for example, a setting of 2 with a one-entry array gives quality 1 and index 0.
        val contentLengths: JSONArray? = json.optJSONArray("contentLengths")
        if (contentLengths != null) {
            // A list of file sizes, one per quality.
            quality = min(myQuality, contentLengths.length())
            contentLength = contentLengths.getLong(quality - 1)
        } else {
            // A single file size only.
            quality = myQuality
            // If this yields 0, the zero-length check below rejects the request.
            contentLength = json.optLong("contentLength")
        }

        // With multi-device resume on and startStatus 1, both the resume point and its update time
        // are required.
        if (multiDeviceState == true && startStatus == 1 &&
            (resumePoint == null || resumePointLastupdate == null)){
            throw AnimeDownloadRequestInfoParseException()
        }

        // Multi-device resume also needs a resume info URL, plus an expiration that is present and
        // not negative.
        if (multiDeviceState == true && resumeInfoUrl == null) {
            throw AnimeDownloadRequestInfoParseException()
        }

        if (multiDeviceState == true && (resumeInfoUrlExpiration == null || resumeInfoUrlExpiration < 0)) {
            throw AnimeDownloadRequestInfoParseException()
        }

        // A zero length from either branch is rejected, whatever the multi-device state.
        if (contentLength == 0L) {
            throw AnimeDownloadRequestInfoParseException()
        }


        // Chapters are kept as the array's JSON text. Missing skip data is only logged, never
        // rejected.
        val chapterArray = json.optJSONArray("chapters")
        chapters = chapterArray?.let { it.toString() }
        skipWaitTime = json.optInt("skipWaitTime", -1)
        minTimeToSkip = json.optInt("minTimeToSkip", -1)
        if (chapters == null || skipWaitTime < 0 || minTimeToSkip < 0) {
            Log.w("[$contentId][download] skip data none")
        }
    }

    /**
     * Stores the value's toString form, so every column is written as text; a null value leaves
     * the key out entirely.
     */
    private fun putIfNonNull(values: ContentValues, key: String, value: Any?) {
        if (value != null) values.put(key, value.toString())
    }

    /**
     * Absent resume fields are omitted, but multi_device_state is always written as 1 or 0, and
     * skip timings are written even when -1.
     */
    fun toContentValues(): ContentValues {
        val values = ContentValues()

        putIfNonNull(values, "content_destination", destination)
        putIfNonNull(values, "content_title", contentTitle)
        putIfNonNull(values, "content_id", contentId)
        putIfNonNull(values, "quality", quality)

        putIfNonNull(values, "start_status", startStatus)
        putIfNonNull(values, "resume_point", resumePoint)
        putIfNonNull(values, "resume_point_lastupdate", resumePointLastupdate)
        putIfNonNull(values, "resume_info_url", resumeInfoUrl)
        putIfNonNull(values, "resume_info_url_expiration", resumeInfoUrlExpiration)
        putIfNonNull(values, "multi_device_state", if (multiDeviceState == true) 1 else 0)

        putIfNonNull(
            values, "series_id",
            MiscUtils.toSeriesId(contentId))

        putIfNonNull(values, "series_name", seriesName)
        putIfNonNull(values, "series_kana", seriesKana)
        putIfNonNull(values, "key_visual_url", keyVisualUrl)

        putIfNonNull(values, "episode_name", episodeName)
        putIfNonNull(values, "episode_number", episodeNumber)
        putIfNonNull(values, "episode_measure", episodeMeasure)
        putIfNonNull(values, "episode_visual_url", episodeVisualUrl)
        putIfNonNull(values, "episode_sort_order", episodeSortOrder)

        // licenseUrl, customDataUrl and oneTimeKey are public properties and are not part of these
        // values.
        putIfNonNull(values, "mpd_url", mpdUrl)
        putIfNonNull(values, "total_content_length", contentLength)

        putIfNonNull(values, "chapters", chapters)
        putIfNonNull(values, "skip_wait_time", skipWaitTime)
        putIfNonNull(values, "min_time_to_skip", minTimeToSkip)
        return values
    }

    /**
     * Values for the series row, holding only the key visual URL.
     */
    fun toSeriesValues(): ContentValues {
        val values = ContentValues()
        putIfNonNull(values, "key_visual_url", keyVisualUrl)
        return values
    }
}
