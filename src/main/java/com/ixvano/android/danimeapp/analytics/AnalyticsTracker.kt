/*
 * Builds the app's analytics events and sends them by three routes. Screen views and some settings
 * go through FADispatcher as AnalyticsEvent values, alerts and errors go to FADispatcher's error
 * log, and every other operation goes to a new AnalyticsSender under a fixed or caller-given name
 * through the private send. Many public methods are the same call under another name. The
 * companion holds state that every instance shares: a uuid kept across a data wipe, and the
 * current title id that trackClose reads. beforeClearApplicationData must run before the wipe and
 * afterClearApplicationData after it.
 */
package com.ixvano.android.danimeapp.analytics

import android.os.Bundle
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.player.autoskip.CancelEventState
import com.ixvano.android.danimeapp.player.autoskip.SkipChapterPosition
import com.ixvano.android.danimeapp.player.autoskip.SkipEventState
import com.ixvano.android.danimeapp.presentation.settings.QualitySettingDefinition
import com.ixvano.android.danimeapp.presentation.settings.SeekTimeSettingDefinition
import com.ixvano.android.danimeapp.util.ContextUtils
import com.ixvano.android.danimeapp.util.PreferenceHelper
import unnamed.AlertInfo
import unnamed.AnalyticsEvent
import unnamed.AnalyticsSender
import unnamed.AppTheme
import unnamed.ContentInfo2
import unnamed.DaniMeError
import unnamed.DownloadStatus
import unnamed.FontSizeStep
import unnamed.LineSpacingMode
import unnamed.PurchaseState
import unnamed.ReaderBase

/**
 * Builds the app's Firebase Analytics events. Screen views and setting changes go through
 * [FADispatcher] as their [AnalyticsEvent]; alerts go to its error log; the other operations are
 * sent under the name of the operation.
 */
class AnalyticsTracker() {

    /**
     * Companion fields live once per process and are shared by INSTANCE and any other tracker, so
     * the kept uuid survives the wipe only while the process keeps running.
     */
    companion object {
        /** Shared tracker for callers that keep none of their own. */
        @JvmField
        val INSTANCE = AnalyticsTracker()

        /** The uuid kept across a wipe of the application data. */
        private var keptUuid: String? = null

        /** The title the book series settings screen works on. */
        @JvmStatic
        var currentTitleId: String? = null
            /**
             * The setter is private to the class, so outside code changes the value only through
             * setCurrentTitleId.
             */
            private set
    }

    /**
     * The bundle is passed on as given; unlike send, it does not go through bundle(), so nulls are
     * not dropped here.
     */
    fun logEvent(eventName: AnalyticsEvent, bundle: Bundle) {
        // A new sender is made for every event, named by the event's key.
        AnalyticsSender().send(
            eventName = eventName.key(),
            param = bundle
        )
    }

    /** Sends [event] with its value. */
    fun logEvent(event: String, value: String?) = send(event, "value" to value)

    /** The id sent as "uuid" with the events, the same as the error log's. */
    fun getUuid(): String? = MyApplication.getInstance()?.let { ContextUtils.getImei(it) }

    /** Keeps the uuid before the application data is wiped. */
    fun beforeClearApplicationData() {
        // getUuid gives null when there is no application instance, and afterClearApplicationData
        // then writes nothing.
        keptUuid = getUuid()
    }

    /** Writes the uuid kept by [beforeClearApplicationData] back after the wipe. */
    fun afterClearApplicationData() {
        // With nothing kept the call ends here, as for a second call after a finished restore.
        val uuid = keptUuid ?: return
        // The uuid is saved under the "tid" key; with no application instance nothing is saved,
        // but the kept value is still cleared.
        MyApplication.getInstance()?.let { PreferenceHelper(it).save("tid", uuid) }
        // Clearing makes the restore one-shot: a later call with no new beforeClearApplicationData
        // does nothing.
        keptUuid = null
    }

    fun setCurrentTitleId(titleId: String?) {
        // The value stays until it is replaced, and trackClose sends it with each close event.
        currentTitleId = titleId
    }

    // Screen views

    private fun screenView(screenName: String?, screenClass: String?, contentId: String? = null) {
        // Null class or content id are left out by bundle(), so logScreen("Top") sends only
        // screen_name.
        FADispatcher.instance.sendEvent(AnalyticsEvent.SCREEN_VIEW, bundle(
            "screen_name" to screenName, "screen_class" to screenClass, "content_id" to contentId))
    }

    /**
     * These entry points differ only in whether they pass a class and a content id; all of them
     * end in screenView.
     */
    fun logScreenView(screenName: String, screenClass: String) = screenView(screenName, screenClass)
    fun sendScreenView(screenName: String, screenClass: String) = screenView(screenName, screenClass)
    fun logScreen(screenName: String) = screenView(screenName, null)
    fun trackScreen(screenName: String) = screenView(screenName, null)
    fun logScreenOpen(screenName: String) = screenView(screenName, null)
    fun logScreenOpen(contentId: String?, screenName: String, screenClass: String) =
        screenView(screenName, screenClass, contentId)
    fun logScreenEvent(contentId: String?, screenName: String, screenClass: String?) =
        screenView(screenName, screenClass, contentId)
    fun logScreenContent(screenName: String, contentId: String?) = screenView(screenName, null, contentId)
    /**
     * Fixed names, so this always reports the Settings screen with class SettingsActivity.
     */
    fun sendSettingsScreen() = screenView("Settings", "SettingsActivity")

    // Settings

    /** The background playback setting, as [SettingChangeEvent] sends it. */
    fun sendChangeSetting(bgplayState: String) {
        // bgplay_state is sent as the given string alongside the fixed screen name.
        FADispatcher.instance.sendEvent(AnalyticsEvent.CHANGE_SETTING, bundle(
            "screen_name" to "Settings", "bgplay_state" to bgplayState))
    }

    /** A quality chosen in Settings, as [SettingChangeEvent] sends it ("SIM" or "Wi-Fi"). */
    fun logQualitySettingChange(quality: QualitySettingDefinition, isMobile: Boolean, isStreaming: Boolean) =
        SettingChangeEvent("Settings", SettingChangeEvent.SettingParameter(
            qualityParameter = SettingChangeEvent.SettingParameter.QualityParameter(
                quality.toEventParameter(), if (isMobile) "SIM" else "Wi-Fi", if (isStreaming) "streaming" else "download"
            )
        )).send()

    /** A skip time chosen in Settings, as [SettingChangeEvent] sends it. */
    fun trackSeekTimeChanged(seekTime: SeekTimeSettingDefinition, isFastForward: Boolean) =
        SettingChangeEvent("Settings", if (isFastForward) {
            // Only the parameter for the chosen direction is passed; the other is given no value
            // here.
            SettingChangeEvent.SettingParameter(fastforwardSetting = seekTime.seekTimeToFAStringForFfwd())
        } else {
            SettingChangeEvent.SettingParameter(rewindSetting = seekTime.seekTimeToFAStringForRew())
        }).send()

    /**
     * Events with no parameters: the bundle sent with them is empty.
     */
    fun sendResetUserData() = send("reset_user_data")
    fun trackNegative() = send("change_mode_negative")
    fun trackPositive() = send("change_mode_positive")
    fun trackDeleteAnime() = send("delete_anime_contents")
    fun trackDeleteBook() = send("delete_book_contents")

    // Alerts and errors

    fun sendAlertError(info: AlertInfo, errorCode: String) = FADispatcher.instance.logErrorWithExtra(errorCode, info)
    /**
     * All three names make the same call, with the error code as the first argument of
     * logErrorWithExtra.
     */
    fun sendAlert(info: AlertInfo, errorCode: String) = FADispatcher.instance.logErrorWithExtra(errorCode, info)
    fun send(info: AlertInfo, errorCode: String) = FADispatcher.instance.logErrorWithExtra(errorCode, info)

    /** A foreground service that could not start, with its service type. */
    fun sendError(errorCode: String, fgsType: Int) =
        FADispatcher.instance.logErrorWithExtra(errorCode, AlertInfo(fgsType.toString(), null, null, null))

    /**
     * The service type becomes the text in AlertInfo's first slot, so type 1 is sent as "1".
     */
    fun trackServiceTimeout(errorCode: String, type: Int) = sendError(errorCode, type)

    /**
     * The status is sent as text, and the third argument is always null.
     */
    fun sendSslError(finalStatus: Int, url: String?) = FADispatcher.instance.logSslError(finalStatus.toString(), url, null)

    fun sendErrorEvent(errorCode: String, contentId: String?, screenName: String) =
        FADispatcher.instance.logErrorWithExtra(errorCode, AlertInfo(contentId, screenName, null, null))

    /** An app error, with the content it happened on. */
    fun trackError(error: DaniMeError?, contentId: String?) {
        // A null error sends nothing.
        error ?: return
        // The error's message takes AlertInfo's second slot, where other calls put the screen
        // name.
        FADispatcher.instance.logErrorWithExtra(error.errorCode, AlertInfo(contentId, error.message, null, null))
    }

    fun logVideoPlayInfoError(errorCode: String, contentId: String?, screenName: String?) =
        FADispatcher.instance.logErrorWithExtra(errorCode, AlertInfo(contentId, screenName, null, null))

    // Playback and downloads

    fun track(via: String) = trackVia(via)
    /**
     * The event name and its one parameter share the name "player_via".
     */
    fun trackVia(via: String) = send("player_via", "player_via" to via)

    /**
     * Null origin or playback type are left out of the bundle, while screen_name is always
     * present.
     */
    fun sendPlayStart(contentId: String?, screenName: String, origin: String?, playbackType: String?) =
        send("play_start", "content_id" to contentId, "screen_name" to screenName, "origin" to origin,
            "playback_type" to playbackType)

    fun trackContentEvent(contentId: String?, screenName: String, sessionId: String?, playbackType: String?) =
        send("content_event", "content_id" to contentId, "screen_name" to screenName, "session_id" to sessionId,
            "playback_type" to playbackType)

    fun sendExternalDisplayConnected(displayName: String?, playbackType: String) =
        send("external_display_connected", "display_name" to displayName, "playback_type" to playbackType)

    fun sendExternalDisplayRemoved(displayName: String?, playbackType: String) =
        send("external_display_removed", "display_name" to displayName, "playback_type" to playbackType)

    /**
     * The state and position go as their FA values, not as the enum objects.
     */
    fun sendAutoSkipStart(screenName: String, contentId: String?, playbackType: String?, state: SkipEventState,
                          position: SkipChapterPosition) =
        send("autoskip_start", "screen_name" to screenName, "content_id" to contentId, "playback_type" to playbackType,
            "skip_event_state" to state.fASkipEventState, "chapter_position" to position.fAChapterPosition)

    fun sendAutoSkipCancel(screenName: String, contentId: String?, playbackType: String?, state: CancelEventState,
                           position: SkipChapterPosition) =
        send("autoskip_cancel", "screen_name" to screenName, "content_id" to contentId, "playback_type" to playbackType,
            "skip_event_state" to state.fASkipEventState, "chapter_position" to position.fAChapterPosition)

    /**
     * The same event as sendAutoSkipStart, and trackAutoSkipCancel below matches
     * sendAutoSkipCancel.
     */
    fun trackAutoSkipStart(screenName: String, contentId: String?, playbackType: String?, state: SkipEventState,
                           position: SkipChapterPosition) = sendAutoSkipStart(screenName, contentId, playbackType, state, position)

    fun trackAutoSkipCancel(screenName: String, contentId: String?, playbackType: String?, state: CancelEventState,
                            position: SkipChapterPosition) = sendAutoSkipCancel(screenName, contentId, playbackType, state, position)

    fun logBatchLicense(via: String) = send("batch_license", "via" to via)

    fun trackDownload(contentId: String?, screenName: String) =
        send("download", "content_id" to contentId, "screen_name" to screenName)
    fun trackDownloadCancel(contentId: String?, screenName: String) =
        send("download_cancel", "content_id" to contentId, "screen_name" to screenName)
    fun logSeriesDownloadAccept(contentId: String?, screenName: String) =
        send("series_download_accept", "content_id" to contentId, "screen_name" to screenName)
    fun logSeriesDownloadCancel(contentId: String?, screenName: String) =
        send("series_download_cancel", "content_id" to contentId, "screen_name" to screenName)
    /**
     * The screen name is fixed to "WebView"; sendWiFiOnlyDownloadConfirm sends the same event name
     * with a caller's screen and no content id.
     */
    fun logWifiDownloadConfirm(contentId: String?) =
        send("wifi_only_download_confirm", "content_id" to contentId, "screen_name" to "WebView")
    fun sendWiFiOnlyDownloadConfirm(screenName: String) =
        send("wifi_only_download_confirm", "screen_name" to screenName)
    /**
     * quality may be any type: an Int or Long stays a number, and anything else goes as its
     * toString().
     */
    fun logDownloadRequest(contentId: String?, quality: Any?) =
        send("download_request", "content_id" to contentId, "quality" to quality)
    fun sendSuccess(contentId: String?) = send("download_success", "content_id" to contentId)
    /**
     * A null error code is left out, so the event may carry only the content id.
     */
    fun sendFailure(errorCode: String?, contentId: String?) =
        send("download_failure", "error_code" to errorCode, "content_id" to contentId)

    // Library and viewer operations

    fun sendEvent(value: String) = send("library_event", "value" to value)
    fun sendDownloadingItemEvent(contentId: String?) = send("downloading_item", "content_id" to contentId)
    /**
     * Same event name as trackDownloadCancel, but without screen_name.
     */
    fun sendDownloadCancelEvent(contentId: String?) = send("download_cancel", "content_id" to contentId)
    /**
     * count is put as an int when present and left out when null.
     */
    fun logAction(screenName: String, count: Int?, action: String) =
        send("edit_action", "screen_name" to screenName, "count" to count, "action" to action)
    fun trackEvent(screenName: String, count: Int?, action: String) = logAction(screenName, count, action)
    fun logCount(screenName: String, count: Int?) = send("edit_mode", "screen_name" to screenName, "count" to count)
    fun trackEditMode(screenName: String, count: Int?) = logCount(screenName, count)
    fun logContentEvent(screenName: String, contentId: String?) =
        send("item_checked", "screen_name" to screenName, "content_id" to contentId)
    fun logContentId(screenName: String, contentId: String?) = logContentEvent(screenName, contentId)
    fun trackItemChecked(screenName: String, contentId: String?) = logContentEvent(screenName, contentId)
    fun logRogueDevice(screenName: String, contentId: String?) =
        send("rogue_device", "screen_name" to screenName, "content_id" to contentId)
    fun logArchive(contentId: String?) = send("archive", "content_id" to contentId)
    fun logMarkAsRead(contentId: String?) = send("mark_read", "content_id" to contentId)
    fun logMarkAsUnread(contentId: String?) = send("mark_unread", "content_id" to contentId)
    /**
     * The ids are joined with commas, so ["a","b"] gives "a,b". A null list leaves content_id out,
     * while an empty list sends an empty string.
     */
    fun logScreenContents(screenName: String, contentIds: List<String>?) =
        screenView(screenName, null, contentIds?.joinToString(","))
    /**
     * Uses the same event name as trackDownload, with the ids joined by commas.
     */
    fun logDownloadEvent(screenName: String, contentIds: List<String>) =
        send("download", "screen_name" to screenName, "content_id" to contentIds.joinToString(","))
    /**
     * itemCount is a String here, so it is sent as text, not as a number.
     */
    fun logDisplayMode(displayMode: String, itemCount: String?, seriesId: String?) =
        send("display_mode", "mode" to displayMode, "count" to itemCount, "series_id" to seriesId)
    /**
     * Reported as a screen view with the fixed name "Volume_modal".
     */
    fun logVolumeDetail(contentId: String?) = logScreenContent("Volume_modal", contentId)
    fun logContent(contentId: String?, viewedContentId: String?) =
        send("content", "content_id" to contentId, "viewed_content_id" to viewedContentId)
    fun logMoveLastRead() = send("move_last_read")
    fun logOwnOnly(state: String) = send("own_only", "state" to state)
    fun logSortOpen() = send("sort_open")
    fun trackSortOpen() = send("sort_open")
    fun logSortChange(screenName: String, sort: String?) = send("sort_change", "screen_name" to screenName, "sort" to sort)
    fun trackSortChange(screenName: String, sort: String?) = logSortChange(screenName, sort)
    /**
     * Reads the shared currentTitleId, and leaves title_id out while it is null.
     */
    fun trackClose() = send("close", "title_id" to currentTitleId)
    fun trackBookSeries(seriesId: String?) = send("book_series", "series_id" to seriesId)
    /**
     * A null content leaves content_id out.
     */
    fun trackVolumeTap(content: ContentInfo2?) = send("book_volume_tap", "content_id" to content?.contentId)
    fun trackVolumeLongTap(content: ContentInfo2?) = send("book_volume_long_tap", "content_id" to content?.contentId)
    fun trackMenuTap(content: ContentInfo2?) = send("book_volume_menu_tap", "content_id" to content?.contentId)
    /**
     * The event name comes from the caller, and index is put as an int.
     */
    fun logEventInSeries(index: Int, event: String, seriesId: String?) =
        send(event, "index" to index, "series_id" to seriesId)
    fun logOperation(screenName: String, operation: String, contentId: String?) =
        send("operation", "screen_name" to screenName, "operation" to operation, "content_id" to contentId)
    /**
     * An overload with two parameters, keyed "name" rather than "screen_name".
     */
    fun logOperation(name: String?, operation: String) = send("operation", "name" to name, "operation" to operation)
    /**
     * Both names send the same "operation" event as the three-argument logOperation.
     */
    fun logOperationWithSeries(screenName: String, operation: String, contentId: String?) =
        logOperation(screenName, operation, contentId)
    fun logViewerOperation(screenName: String, operation: String, contentId: String?) =
        logOperation(screenName, operation, contentId)
    fun logBackButtonTap(screenName: String) = send("back_tap", "screen_name" to screenName)
    fun sendBackTapEvent(screenName: String) = logBackButtonTap(screenName)
    fun logSearchButtonTap(screenName: String) = send("search_tap", "screen_name" to screenName)
    fun sendSearchTapEvent(screenName: String) = logSearchButtonTap(screenName)
    fun logRefresh(screenName: String) = send("refresh", "screen_name" to screenName)
    fun sendRefreshEvent(screenName: String) = logRefresh(screenName)

    // The book viewer's events, each sent with the content id of the open book.
    fun logBookEvent(book: ReaderBase, value: String?) = send("book_event", "content_id" to book.contentId, "value" to value)
    /**
     * page is put as an int.
     */
    fun logPageMove(book: ReaderBase, page: Int) = send("book_page_move", "content_id" to book.contentId, "page" to page)
    fun logBookReady(book: ReaderBase) = send("book_ready", "content_id" to book.contentId)
    fun logBookOpen(book: ReaderBase) = send("book_open", "content_id" to book.contentId)
    fun logBookClose(book: ReaderBase) = send("book_close", "content_id" to book.contentId)
    fun logBookDetail(book: ReaderBase) = send("book_detail", "content_id" to book.contentId)
    fun logBookSettings(book: ReaderBase) = send("book_settings", "content_id" to book.contentId)
    fun logBookError(book: ReaderBase, errorCode: String) =
        send("book_error", "content_id" to book.contentId, "error_code" to errorCode)
    /**
     * content_id is the volume being opened and from_content_id the open book. isPrevious is sent
     * as "true" or "false", and the download status goes as its toString().
     */
    fun logBookOpenDetail(bookId: String?, deliveryType: DownloadStatus?, book: ReaderBase, purchaseStatus: String, isPrevious: Boolean) =
        send("book_open_detail", "content_id" to bookId, "download_status" to deliveryType, "from_content_id" to book.contentId,
            "purchase_status" to purchaseStatus, "is_previous" to isPrevious.toString())
    fun logBookFinish(book: ReaderBase) = send("book_finish", "content_id" to book.contentId)
    fun logBookPageChange(book: ReaderBase) = send("book_page_change", "content_id" to book.contentId)
    fun logLastPageScreen(book: ReaderBase, screenType: String) =
        send("book_last_page_screen", "content_id" to book.contentId, "screen_type" to screenType)
    fun logBookLastPage(book: ReaderBase) = send("book_last_page", "content_id" to book.contentId)
    fun logBookCompleted(book: ReaderBase) = send("book_completed", "content_id" to book.contentId)
    fun logBookSwipe(book: ReaderBase) = send("book_swipe", "content_id" to book.contentId)
    fun logBookPageTurn(book: ReaderBase) = send("book_page_turn", "content_id" to book.contentId)
    /**
     * The enum values of this and the next two methods go as their toString().
     */
    fun logLineSpacingChange(book: ReaderBase, lineSpacing: LineSpacingMode) =
        send("book_line_spacing", "content_id" to book.contentId, "line_spacing" to lineSpacing)
    fun logFontSizeChange(book: ReaderBase, fontSize: FontSizeStep) =
        send("book_font_size", "content_id" to book.contentId, "font_size" to fontSize)
    fun logThemeChange(book: ReaderBase, theme: AppTheme) = send("book_theme", "content_id" to book.contentId, "theme" to theme)

    /** The purchase state of the volume a viewer opens, as its open event tells it. */
    class PurchaseStatusInfo private constructor(private val purchaseState: PurchaseState?, private val isProductAcquired: Boolean) {
        /** The state's name, marked when the product was just acquired. */
        fun describe(): String = (purchaseState?.name ?: "UNKNOWN") + if (isProductAcquired) "_ACQUIRED" else ""

        // The constructor is private, so create is the only way to make one; @JvmStatic lets Java
        // call PurchaseStatusInfo.create(...). describe() gives, for example, "UNKNOWN_ACQUIRED"
        // for a null state with an acquired product.
        companion object {
            @JvmStatic
            fun create(purchaseState: PurchaseState?, isProductAcquired: Boolean) = PurchaseStatusInfo(purchaseState, isProductAcquired)
        }
    }

    /**
     * A new AnalyticsSender is made on every call, and all parameters pass through bundle().
     */
    private fun send(eventName: String, vararg params: Pair<String, Any?>) {
        AnalyticsSender().send(eventName, bundle(*params))
    }

    /** Null values are left out; numbers stay numbers. */
    private fun bundle(vararg params: Pair<String, Any?>) = Bundle().apply {
        // Pairs are put in order, so a repeated key keeps its last non-null value.
        for ((key, value) in params) {
            // ("count" to 3, "page" to 5L, "x" to null) gives putInt count 3 and putLong page 5,
            // and leaves x out. A Boolean falls to the else branch and is sent as "true" or
            // "false".
            when (value) {
                null -> Unit
                is Int -> putInt(key, value)
                is Long -> putLong(key, value)
                else -> putString(key, value.toString())
            }
        }
    }
}
