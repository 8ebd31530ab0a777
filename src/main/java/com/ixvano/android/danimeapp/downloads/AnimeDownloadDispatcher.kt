/*
 * Accepts single and series (chained) episode download requests, checks each one against storage
 * and queue state, and hands accepted ones to a download controller. The work runs on one executor
 * held in the companion object, so every dispatcher shares it; a cancel or a fatal check shuts it
 * down, which drops all queued work, and each public entry point recreates it first. A series
 * download goes episode by episode: a video play info request yields the next episode's id, which
 * feeds the next step until no id is left or a limit is reached. The network handles of these
 * requests are kept in a shared registry, so cancelDownload can cancel them.
 */
package com.ixvano.android.danimeapp.downloads

import android.content.Context
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.component.AnimeBadgeManager
import com.ixvano.android.danimeapp.downloads.download.AnimeDownloadCheckResult
import com.ixvano.android.danimeapp.downloads.download.AnimeDownloadController
import com.ixvano.android.danimeapp.downloads.download.AnimeDownloadEnvironment
import com.ixvano.android.danimeapp.downloads.download.AnimeDownloadRequestInfo
import com.ixvano.android.danimeapp.downloads.download.AnimeSeriesDownloadStartChecker
import com.ixvano.android.danimeapp.downloads.download.VideoPlayInfoRequest
import com.ixvano.android.danimeapp.analytics.AnalyticsTracker
import com.ixvano.android.danimeapp.analytics.FADispatcher
import com.ixvano.android.danimeapp.http.ConnectionHandle
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.util.ContextUtils
import com.ixvano.android.danimeapp.util.JSONObjectEx
import java.net.MalformedURLException
import java.net.URL
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import unnamed.AnimationSettings
import unnamed.WeakListenerRegistry
import unnamed.getQueryParameter

class AnimeDownloadDispatcher(private val context: Context) {

    /**
     * State shared by every dispatcher: the single-thread executor runs checks and queue
     * registrations one at a time, and the registry collects the handles of requests in flight.
     */
    companion object {
        private var executor: ExecutorService = Executors.newSingleThreadExecutor()
        private var connectionHandles = WeakListenerRegistry()
        /**
         * Query parameter of nextContentInfoUrl that carries the next episode's content id.
         */
        private const val CONTENT_ID_QUERY_KEY = "partId"

        /**
         * Stops the shared executor, dropping queued tasks and interrupting the running one, then
         * cancels every registered connection; the next call to a public entry point starts a
         * fresh executor.
         */
        fun cancelDownload() {
            Log.v("cancel dispatching download")
            executor.shutdownNow()
            // Iterates a snapshot and keeps only ConnectionHandle entries, so other registered
            // objects are skipped.
            for (handle in connectionHandles.snapshotListeners().filterIsInstance<ConnectionHandle>()) {
                handle.cancel()
            }
        }
    }

    private val environment = AnimeDownloadEnvironment()
    private val controller = AnimeDownloadController(context)

    /**
     * Id of the latest downloadSeries call on this instance; the callbacks of an earlier series
     * compare their own id with it and fall silent once it has been replaced.
     */
    private var seriesDownloadListenerId: UUID? = null

    /**
     * Asks the environment whether contentId can be queued. When the queue is full, completed
     * entries are purged and the check runs once more; if nothing was purged, the first result
     * stands. Example: MAX_DOWNLOAD_LIMIT with 3 completed entries deleted leads to a second check
     * that may return DOWNLOADABLE.
     */
    private fun canInitDownload(contentId: String, contentLength: Long, destination: String) : AnimeDownloadCheckResult {

        // 登録できるか判定する
        val result = environment.canInitDownload(contentId, contentLength, destination)

        // ダウンロードキューが一杯の場合、終了済みキューが残っていれば削除し、それをもとに再判定する
        if ((result == AnimeDownloadCheckResult.MAX_DOWNLOAD_LIMIT) && (controller.deleteCompleteQueue() > 0)) {
            return environment.canInitDownload(contentId, contentLength, destination)
        }

        // 判定結果を返す
        return result
    }

    /**
     * Turns the check result into one listener outcome. Failures go to onSingleDownloadFailed, an
     * existing download asks for overwrite confirmation, and a downloadable item starts at once,
     * or only after network confirmation when connectAcceptCheck is true and Wi-Fi is required.
     */
    private fun downloadSingleCommon(requestInfo: AnimeDownloadRequestInfo, listener: AnimeSingleDownloadListener, connectAcceptCheck: Boolean) {

        // ダウンロードリクエストを登録できるか判定する
        val result = canInitDownload(requestInfo.contentId, requestInfo.contentLength, requestInfo.destination)

        // 判定結果により処理を分岐する
        when (result) {
            // SDカードがアンマウントされている場合はダウンロードの受付は行わない
            AnimeDownloadCheckResult.SD_CARD_NOT_MOUNTED -> {
                // Shutting the shared executor down here also drops any other queued work of every
                // dispatcher.
                executor.shutdownNow()
                listener.onSingleDownloadFailed(AnimeDownloadFailureReason.SD_CARD_NOT_MOUNTED)
            }

            // 容量不足の場合はダウンロードの受付は行わない
            AnimeDownloadCheckResult.NOT_ENOUGH_CAPACITY -> {
                listener.onSingleDownloadFailed(AnimeDownloadFailureReason.NOT_ENOUGH_CAPACITY)
            }

            // ダウンロード中の場合はダウンロードの受付は行わない
            AnimeDownloadCheckResult.ALREADY_DOWNLOADING -> {
                listener.onSingleDownloadFailed(AnimeDownloadFailureReason.ALREADY_DOWNLOADING)
            }

            // ダウンロード済みの場合は上書き確認を行う
            AnimeDownloadCheckResult.ALREADY_DOWNLOADED -> {
                listener.onRequestOverwriteConfirmation(requestInfo)
            }

            // キューが一杯の場合はダウンロードの受付は行わない
            AnimeDownloadCheckResult.MAX_DOWNLOAD_LIMIT -> {
                executor.shutdownNow()
                listener.onSingleDownloadFailed(AnimeDownloadFailureReason.MAX_DOWNLOAD_LIMIT)
            }

            // ダウンロードリクエストを登録できる場合はダウンロード開始を行う
            AnimeDownloadCheckResult.DOWNLOADABLE -> {
                // 引数で「接続可能か判定を行う」と指定された場合は接続可否のチェックも行う
                if (connectAcceptCheck) {
                    val state = DownloadableNetworkState().state
                    if (state == DownloadableState.NEED_CONNECTED_TO_WIFI) {
                        // Wi-Fiでは無い場合は確認を求め、了承されたらダウンロードを実行する
                        listener.onRequestNetworkConfirmation(requestInfo.contentId) {
                            executeDownloadSingle(requestInfo, listener)
                        }
                        return
                    }
                }
                // ダウンロードリクエストの登録を実行してダウンロード開始の通知を行う
                executeDownloadSingle(requestInfo, listener)
            }
        }
    }

    /**
     * ダウンロードリクエストの登録を実行しダウンロード開始の通知を行う
     * @param requestInfo ダウンロードリクエストの登録に必要な情報をまとめて持つクラス
     * @param listener リスナ
     */
    private fun executeDownloadSingle(requestInfo: AnimeDownloadRequestInfo, listener: AnimeSingleDownloadListener) {
        // The listener hears onStarted before the controller registers the request.
        refreshFailureBadgeFlag()
        listener.onStarted()
        controller.executeDownload(requestInfo)
        Log.v("DownloadSingle success.")
    }

    /**
     * 連動ダウンロードの処理を再帰的に呼び出すための private 関数
     * ダウンロード対象が無くなるか、制限値に達するまで再帰的にこの関数を呼び出すことでダウンロードを実行するロジック
     * @param originalScreenName 最初のダウンロード開始地点のスクリーンネーム
     * @param downloadCount このロジックでダウンロードされた件数をカウントしておき制限値を超える場合は処理を打ち切る
     */
    private fun recursiveDownloadSeries(listener: AnimeSeriesDownloadListener, contentId: String?, hasStartDownloadingSeries: Boolean, originalScreenName: String, downloadCount: Int) {

        // 次のコンテンツが無い場合は終了したことを通知してこの関数を終了する
        if (contentId == null) {
            // A null id means the chain has ended: onNoEpisodes if nothing was queued in this run,
            // otherwise onFinished. Example: the first episode is already downloaded and its next
            // id is null, so hasStartDownloadingSeries is still false and onNoEpisodes is sent.
            if (hasStartDownloadingSeries == false) {
                listener.onNoEpisodes()
            } else {
                listener.onFinished()
            }
            return
        }

        // 未取得のコンテンツが有るが制限値に達している場合も終了したことを通知して終了する
        if (downloadCount >= SeriesDownloadLimitCount.get()) {
            // Example: with a limit of 3, the calls with downloadCount 0, 1 and 2 may queue
            // episodes, and the call with 3 stops with onFinished even when more ids remain.
            listener.onFinished()
            return
        }

        // ダウンロード開始対象のコンテンツIDに対してvideoplayinfoのAPIを呼び出す
        val handle = VideoPlayInfoRequest().request(
                contentId,
                { info ->
                    if (executor.isShutdown) {
                        // A success that arrives after a cancel or a fatal check has shut the
                        // executor down is ignored, so no further episodes are queued.
                        return@request
                    }

                    // Each step runs as a task on the shared executor, and the request for the
                    // next episode is sent from inside that task.
                    executor.submit{
                        var nextContentId: String? = null
                        // A malformed URL leaves nextContentId null, which ends the chain after
                        // this episode.
                        try {
                            // 次のダウンロード対象のcontentIdを取り出す
                            nextContentId = URL(info.nextContentInfoUrl).getQueryParameter(CONTENT_ID_QUERY_KEY)
                        } catch (e: MalformedURLException) {
                            // urlのパースに失敗した場合はnullのままにする
                            Log.w("nextContentInfoUrl is malformed")
                        }

                        // videoplayinfo取得APIから渡された値に応じ、AnimeDownloadRequestInfoを生成する
                        val requestInfo = AnimeDownloadRequestInfo(info)

                        // Episodes already downloading or downloaded are skipped and do not count
                        // toward the limit; a downloadable episode is queued, counted, and marks
                        // the series as started.
                        when (canInitDownload(requestInfo.contentId, requestInfo.contentLength, requestInfo.destination)) {
                            AnimeDownloadCheckResult.SD_CARD_NOT_MOUNTED -> {
                                // An unmounted SD card stops the whole chain by shutting the
                                // executor down, so later success callbacks return early.
                                executor.shutdownNow()
                                listener.onSeriesDownloadFailed(AnimeDownloadFailureReason.SD_CARD_NOT_MOUNTED)
                            }

                            AnimeDownloadCheckResult.NOT_ENOUGH_CAPACITY -> {
                                // Not enough capacity reports failure and ends the chain, but
                                // leaves the executor running.
                                listener.onSeriesDownloadFailed(AnimeDownloadFailureReason.NOT_ENOUGH_CAPACITY)
                            }

                            AnimeDownloadCheckResult.ALREADY_DOWNLOADING, AnimeDownloadCheckResult.ALREADY_DOWNLOADED -> {
                                // ダウンロード中やダウンロード済の場合は件数を増やさずに次のコンテンツへ進む
                                recursiveDownloadSeries(listener, nextContentId, hasStartDownloadingSeries, originalScreenName, downloadCount)
                            }

                            AnimeDownloadCheckResult.MAX_DOWNLOAD_LIMIT -> {
                                executor.shutdownNow()
                                // A full queue ends the chain; it counts as a failure only when no
                                // episode was queued in this run, otherwise as a normal finish.
                                if (hasStartDownloadingSeries == false) {
                                    listener.onSeriesDownloadFailed(AnimeDownloadFailureReason.MAX_DOWNLOAD_LIMIT)
                                } else {
                                    listener.onFinished()
                                }
                            }

                            AnimeDownloadCheckResult.DOWNLOADABLE -> {
                                // ダウンロードリクエストを登録して次のダウンロードを行う
                                refreshFailureBadgeFlag()
                                controller.executeDownload(requestInfo)
                                recursiveDownloadSeries(listener, nextContentId, true, originalScreenName, downloadCount + 1)
                            }
                        }
                    }
                },
                {
                    // The remaining callbacks turn cancellation and errors into listener calls;
                    // each of them ends the chain, because no next id is requested.
                    listener.onSeriesDownloadCancelled()
                },
                {
                    listener.onSeriesDownloadFailed(AnimeDownloadFailureReason.GET_VIDEO_PLAY_INFO_FAILED)
                },
                {
                    listener.onSeriesDownloadFailed(AnimeDownloadFailureReason.SIMULTANEOUS_PLAYBACK)
                },
                { errorCode ->
                    listener.onSeriesDownloadFailed(AnimeDownloadFailureReason.GET_VIDEO_PLAY_INFO_FAILED)
                    // エラーが発生したことを通知する
                    AnalyticsTracker().logVideoPlayInfoError(errorCode, contentId, originalScreenName)
                },
                { errorCode, url ->
                    listener.onSeriesDownloadFailed(AnimeDownloadFailureReason.GET_VIDEO_PLAY_INFO_FAILED)
                    // エラーが発生したことを通知する
                    FADispatcher.getInstance().logSslError(errorCode, url, originalScreenName)
                }

        )

        // Registering the handle lets cancelDownload cancel the request still in flight for this
        // step.
        connectionHandles.register(handle)
    }

    /**
     * Clears the stored failure-badge flag only when it is set and AnimeBadgeManager reports a
     * download count of zero; otherwise the flag is left as it is.
     */
    private fun refreshFailureBadgeFlag() {
        if (AnimeBadgeManager.isShowFailureBadge(context)) {
            val animeBadgeManager = AnimeBadgeManager()
            if (animeBadgeManager.getDownloadCount(context) == 0) {
                AnimeBadgeManager.setShowFailureBadge(context, false)
            }
        }
    }

    /**
     * ダウンロード実行できる状態かどうかを判定し次のコンテンツIDを返すメソッド
     */
    fun checkCanStartFromNext(contentId: String, listener: AnimeLatestSeriesDownloadCheckListener) {
        // Recreates the shared executor when a cancel or a fatal check has shut it down, since a
        // shut-down executor rejects new tasks.
        if (executor.isShutdown) {
            executor = Executors.newSingleThreadExecutor()
        }

        executor.submit {
            // 連動ダウンロードを開始する事が出来るかどうかの確認するコンテンツの DL 保存先
            val destination = ContextUtils.getContentsDir(MyApplication.getInstance()).toString()
            // The local check uses a content length of 0 and the default contents directory; every
            // result except an unmounted SD card or a lack of capacity goes on to the server
            // check.
            when (canInitDownload(contentId, 0, destination)) {
                AnimeDownloadCheckResult.SD_CARD_NOT_MOUNTED -> {
                    executor.shutdownNow()
                    listener.onFailed(AnimeDownloadFailureReason.SD_CARD_NOT_MOUNTED)
                }

                AnimeDownloadCheckResult.NOT_ENOUGH_CAPACITY -> {
                    listener.onFailed(AnimeDownloadFailureReason.NOT_ENOUGH_CAPACITY)
                }

                AnimeDownloadCheckResult.ALREADY_DOWNLOADING,
                AnimeDownloadCheckResult.ALREADY_DOWNLOADED,
                AnimeDownloadCheckResult.MAX_DOWNLOAD_LIMIT,
                AnimeDownloadCheckResult.DOWNLOADABLE -> {
                    // 対象のコンテンツIDを渡してAPIを呼び出し、次のコンテンツからダウンロードできるかどうかの確認を行う
                    val handle = AnimeSeriesDownloadStartChecker().checkCanStartFromNext(
                            contentId,
                            { result, info ->
                                when (result) {
                                    // A true result with a next id reports partDispNumber from the
                                    // returned info together with that id; a false result, a
                                    // malformed URL or a null id all report that no episodes
                                    // exist.
                                    true -> {
                                        val requestInfo = info

                                        var nextContentId: String? = null
                                        try {
                                            // 次のダウンロード対象のcontentIdを取り出す
                                            nextContentId = URL(requestInfo.nextContentInfoUrl).getQueryParameter(CONTENT_ID_QUERY_KEY)
                                        } catch (e: MalformedURLException) {
                                            // urlのパースに失敗した場合はnullのままにする
                                            Log.w("nextContentInfoUrl is malformed")
                                        }

                                        // 次のコンテンツIDが取り出せなかった場合は対象のエピソードが無いものとする
                                        if (null == nextContentId) {
                                            listener.onNoEpisodesExist()
                                        } else {
                                            listener.onSucceeded(requestInfo.partDispNumber, nextContentId)
                                        }
                                    }
                                    else -> {
                                        listener.onNoEpisodesExist()
                                    }
                                }
                            },
                            {
                                listener.onCancelled()
                            },
                            {
                                listener.onLoginRequired()
                            },
                            {
                                listener.onFailed(AnimeDownloadFailureReason.SIMULTANEOUS_PLAYBACK)
                            },
                            { errorCode ->
                                Log.v(errorCode)
                                listener.onFailed(AnimeDownloadFailureReason.GET_VIDEO_PLAY_INFO_FAILED)
                            },
                            { errorCode, url ->
                                Log.v("$errorCode $url")
                                listener.onFailed(AnimeDownloadFailureReason.GET_VIDEO_PLAY_INFO_FAILED)
                            }
                    )

                    // Registered so that cancelDownload can cancel this server check as well.
                    connectionHandles.register(handle)
                }
            }
        }
    }

    /**
     * ダウンロード実行できる状態かどうかを判定しコンテンツIDを返すメソッド
     */
    fun checkCanStartFromThis(contentId: String, listener: AnimeSeriesDownloadCheckListener) {

        if (executor.isShutdown) {
            executor = Executors.newSingleThreadExecutor()
        }

        executor.submit  {
            // 動画ダウンロードを開始する事が出来るかどうかの確認するコンテンツのDL保存先
            val destination = ContextUtils.getContentsDir(MyApplication.getInstance()).toString()

            // This is the same local check as in checkCanStartFromNext, but with no server call:
            // any result except an SD card or capacity failure succeeds with the given id,
            // including a full queue and an episode already downloaded.
            when (canInitDownload(contentId, 0, destination)) {
                AnimeDownloadCheckResult.SD_CARD_NOT_MOUNTED -> {
                    executor.shutdownNow()
                    listener.onFailed(AnimeDownloadFailureReason.SD_CARD_NOT_MOUNTED)
                }

                AnimeDownloadCheckResult.NOT_ENOUGH_CAPACITY -> {
                    listener.onFailed(AnimeDownloadFailureReason.NOT_ENOUGH_CAPACITY)
                }

                AnimeDownloadCheckResult.ALREADY_DOWNLOADING,
                AnimeDownloadCheckResult.ALREADY_DOWNLOADED,
                AnimeDownloadCheckResult.MAX_DOWNLOAD_LIMIT,
                AnimeDownloadCheckResult.DOWNLOADABLE -> {
                    listener.onSucceeded(contentId)
                }
            }
        }
    }

    /**
     * リモートコンフィグの機能フラグを返す
     */
    fun checkRemoteConfigFunctionFlag(): Boolean {
        // The flag is read from AnimationSettings on every call; nothing is cached here.
        return AnimationSettings.getInstance().isSeriesDownloadEnabled()
    }

    /**
     * コンテンツIDをもとに連動ダウンロードを実行する
     */
    fun downloadSeries(contentId: String, listener: AnimeSeriesDownloadListener, screenName: String) {
        // 既に停止している場合は再利用できないためインスタンスの作り直しが必要になる
        if (executor.isShutdown) {
            executor = Executors.newSingleThreadExecutor()
        }

        // A fresh id replaces the previous one, so the callbacks of an earlier series on this
        // dispatcher stop reaching their listener; this only silences them, and the earlier chain
        // itself is not stopped.
        val listenerId = UUID.randomUUID()
        seriesDownloadListenerId = listenerId
        // Every callback of the wrapper checks the id first; the chain starts as not yet started,
        // with a count of 0.
        recursiveDownloadSeries(object: AnimeSeriesDownloadListener {

            override fun onFinished() {
                if (seriesDownloadListenerId != listenerId) {
                    return
                }
                listener.onFinished()
            }

            override fun onNoEpisodes() {
                if (seriesDownloadListenerId != listenerId) {
                    return
                }
                listener.onNoEpisodes()
            }

            override fun onSeriesDownloadCancelled() {
                if (seriesDownloadListenerId != listenerId) {
                    return
                }
                listener.onSeriesDownloadCancelled()
            }

            override fun onSeriesDownloadFailed(result: AnimeDownloadFailureReason) {
                if (seriesDownloadListenerId != listenerId) {
                    return
                }
                listener.onSeriesDownloadFailed(result)
            }
        }, contentId, false, screenName,0)
    }

    /**
     * URLエンコードされたJSON文字列をもとに単体ダウンロードを実行する
     */
    fun downloadSingle(jsonText: String, listener: AnimeSingleDownloadListener) {
        if (executor.isShutdown) {
            executor = Executors.newSingleThreadExecutor()
        }

        // Decoding and parsing run on the executor; any exception from URL decoding, JSON parsing
        // or building the request info shuts the executor down and reports INVALID_JSON.
        executor.submit {
            // JSONの解析に失敗した場合は処理を行わない
            val requestInfo: AnimeDownloadRequestInfo
            try {
                val json = JSONObjectEx(URLDecoder.decode(jsonText, "UTF-8"))
                Log.v("downloadSingle. json=" + json)

                requestInfo = AnimeDownloadRequestInfo(json)
            } catch (e: Exception) {
                executor.shutdownNow()
                listener.onSingleDownloadFailed(AnimeDownloadFailureReason.INVALID_JSON)
                return@submit
            }

            // The request is logged before any check, so rejected requests are logged as well.
            AnalyticsTracker().logDownloadRequest(requestInfo.contentId, requestInfo.quality)

            // Passing true makes an accepted download ask for network confirmation when Wi-Fi is
            // required.
            downloadSingleCommon(requestInfo, listener, true)
        }
    }

    /**
     * ダウンロード済みのコンテンツを削除して再度ダウンロードを行う
     * @param requestInfo
     * @param listener
     */
    fun overwriteDownloadSingle(requestInfo: AnimeDownloadRequestInfo, listener: AnimeSingleDownloadListener) {
        if (executor.isShutdown) {
            executor = Executors.newSingleThreadExecutor()
        }

        executor.submit {
            val state = DownloadableNetworkState().state
            // The network has already been confirmed here, so downloadSingleCommon gets false and
            // does not prompt a second time.
            if (state == DownloadableState.NEED_CONNECTED_TO_WIFI) {
                // Wi-Fiでは無い場合は確認を求め、了承されたら上書きを行う
                listener.onRequestNetworkConfirmation(requestInfo.contentId) {
                    // ダウンロードリクエストの上書き削除を実行しダウンロードの開始通知をする
                    controller.deleteDownload(requestInfo.contentId)
                    // The deletion and the new check run inside the confirmation callback, on
                    // whatever thread the listener calls it from, not on the executor.
                    downloadSingleCommon(requestInfo, listener, false)
                }
                return@submit
            }

            // ダウンロードリクエストの上書き削除を実行しダウンロードの開始通知をする
            controller.deleteDownload(requestInfo.contentId)
            // The existing download is deleted before the check, so the check runs against the
            // state after that deletion.
            downloadSingleCommon(requestInfo, listener, false)
        }
    }
}
