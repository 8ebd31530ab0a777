/*
 * Coordinates book downloads and deletions on top of BookDownloadManager2, registering itself as
 * that object's delegate when constructed so that download callbacks return here. Each callback
 * wraps the new status, ratio or error code in a BookContentUpdate, passes it to an
 * UpdateDispatcher, adjusts the downloadQueue id store and asks BookBadgeManager to refresh
 * badges. The request methods turn contents or series into ContentSummary lists and route them
 * through requestDownloads. That method checks the device and enqueues jobs, then on a new thread
 * resets waiting items and starts BookDownloadService. The deletion methods cancel active
 * downloads and delete offline copies, reporting progress only when the whole percentage changes.
 */
package com.ixvano.android.danimeapp.book.download

import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.book.library.BookLibrary
import com.ixvano.android.danimeapp.book.library.UpdateDispatcher
import com.ixvano.android.danimeapp.analytics.AnalyticsTracker
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.network.Network
import unnamed.BookBadgeManager
import unnamed.BookContentUpdate
import unnamed.BookSeries
import unnamed.ContentIdStore
import unnamed.ContentInfo2
import unnamed.ContentInfo3
import unnamed.ContentSummary
import unnamed.ContentType
import unnamed.DaniMeError
import unnamed.DeleteDelegate
import unnamed.DeviceChecker
import unnamed.DownloadStatus
import unnamed.ErrorCategory
import unnamed.ErrorCategory2
import unnamed.ErrorReason
import unnamed.ServiceStarter
import unnamed.TaskRunner

/**
 * ブックダウンロードの管理クラス<br></br>
 * ステータス変更などに伴う各画面のデータ更新の通知も行う
 */
class BookDownloadManager : BookDownloadManager2.DownloadDelegate {
	/**
	 * Shared id store: onCompleted adds an id as cached and removes it from downloaded, onFailed
	 * adds it to downloaded, onDeleted removes it from cached, and clearDownloadState empties
	 * downloaded. completedCount and remainingCount read its two counts.
	 */
	@JvmField
	val downloadQueue:ContentIdStore = ContentIdStore()

	/**
	 * Runs on every construction; the companion's instance triggers it once, when the companion is
	 * initialized.
	 */
	init {
		BookDownloadManager2.getInstance().setDelegate(this)
	}

	override fun onCancelFinished(){
		Log.v("Book cancel waiting download completed ALL.")
		BookBadgeManager.INSTANCE.notifyBadgeChanged()
	}

	/**
	 * A started download is reset to DOWNLOADING with an empty reason and a zero ratio, through
	 * dispatchInitDatabase rather than the sync path used for failures.
	 */
	override fun onStarted(contentId: String) {
		val dispatcher = UpdateDispatcher(BookContentUpdate(contentId,
				downloadStatus = DownloadStatus.DOWNLOADING, reasonId = "",
				ratio = 0f))
		dispatcher.dispatchInitDatabase()
		BookBadgeManager.INSTANCE.notifyBadgeChanged()
	}

	override fun onContentCancelled(contentId: String) {
		markNoDownload(contentId)
	}

	/**
	 * No status is changed here; recovery is left to BookDownloadManager2 refreshing its progress.
	 */
	override fun onDatabaseError() {
		BookDownloadManager2.getInstance().refreshProgress()
	}

	/**
	 * The id leaves the cached set even when the local delete fails; markNoDownload only runs
	 * inside deleteDownloadedContent when the delete succeeds.
	 */
	override fun onDeleted(deletableContent: DeletableContent) {
		val deletedContentId = deletableContent.contentId
		Log.v("Book cancel downloading completed ONE. (Excluded from progress)")
		deleteDownloadedContent(deletableContent)
		downloadQueue.removeCached(deletedContentId)
		BookBadgeManager.INSTANCE.notifyBadgeChanged()
	}

	/**
	 * ダウンロードが完了した際のコールバック
	 *
	 * @param contentId　ダウンロードのコンテンツId
	 */
	override fun onCompleted(contentId: String) {
		// On completion the id moves from the downloaded set to the cached set, so a content that
		// failed earlier stops counting toward completedCount.
		val dispatcher = UpdateDispatcher(
				BookContentUpdate(contentId,
						downloadStatus = DownloadStatus.COMPLETE_DOWNLOAD)
		)
		dispatcher.dispatchPassError()
		downloadQueue.addCached(contentId)
		downloadQueue.removeDownloaded(contentId)
		BookBadgeManager.INSTANCE.notifyBadgeChanged()
	}

	/**
	 * 進捗のコールバック
	 *
	 * @param contentId ダウンロードのコンテンツId
	 * @param ratio 進捗
	 */
	override fun onProgress(contentId: String, ratio: Float) {
		// Only the ratio is supplied, so this update carries no new download status.
		val dispatcher = UpdateDispatcher(
				BookContentUpdate(contentId,
						ratio = ratio))
		dispatcher.dispatchLoadOrCreate()
	}

	/**
	 * ダウンロード　失敗時のコールバック
	 *
	 * @param contentId ダウンロードのコンテンツId
	 */
	override fun onFailed(contentId: String, requestError: DaniMeError) {
		// The error's code becomes reasonId, and the id joins the downloaded set that
		// completedCount reports.
		val dispatcher = UpdateDispatcher(BookContentUpdate(contentId,
				downloadStatus = DownloadStatus.FAIL_DOWNLOAD, reasonId = requestError.errorCode))
		dispatcher.dispatchSyncLibrary()
		downloadQueue.addDownloaded(contentId)
		BookBadgeManager.INSTANCE.notifyBadgeChanged()
	}

	/**
	 * ダウンロード待ちキューのクリア
	 */
	fun clearDownloadState() {
		downloadQueue.clearDownloaded()
	}

	/**
	 * ダウンロード済みオブジェクトのstatusをNO_DOWNLOADにする
	 *
	 * @param contentId 除外するコンテンツ
	 */
	fun markNoDownload(contentId: String) {
		// The reason is cleared as well as the status. Called for cancelled contents and after a
		// successful local delete.
		val dispatcher = UpdateDispatcher(
				BookContentUpdate(contentId, downloadStatus = DownloadStatus.NO_DOWNLOAD,
						reasonId = "")
		)
		dispatcher.dispatchSyncLibrary()
	}

	@JvmOverloads
	fun requestTitleDownload(titleId: String, progressCallback: ((finishedPackages: Int, totalPackages: Int) -> Unit)? = null, finishCallback: () -> Unit) {
		val lib = BookLibrary.getInstance()
		if (lib == null) {
			finishCallback.invoke()
			return
		}

		val libraryInformation = lib.libraryInformation
		if (libraryInformation == null) {
			finishCallback.invoke()
			return
		}

		val volumes = libraryInformation.getBooksByTitleId(titleId)
		val contents = mutableListOf<ContentInfo2>()
		for (v in volumes) {
			val content = ContentInfo2.fromDownloadData(v)
			contents.add(content)
		}
		val series = listOf(BookSeries(contents))
		deleteSeries(series, progressCallback, finishCallback)
	}

	@JvmOverloads
	fun deleteSeries(series: List<BookSeries>, progressCallback: ((finishedPackages: Int, totalPackages: Int) -> Unit)? = null, finishCallback: () -> Unit) {
		// A content that is both offline and downloading lands in both lists and counts twice
		// toward the total. Offline contents whose type is null are skipped because createOrNull
		// returns null.
		val downloadList: MutableList<DeletableContent> = ArrayList()
		val downloadingList: MutableList<String> = ArrayList()

		for (s in series) {
			for (c in s.contents) {
				if (c.isAvailableOffline()) {
					val deleteContent = DeletableContent.createOrNull(contentId = c.contentId, contentType = c.combinedRentalAvailabilityType)
					deleteContent?.let {
						downloadList.add(it)
					}
				}
				if (c.isDownloading()) {
					downloadingList.add(c.contentId)
				}
			}
		}

		// 処理対象のコンテンツ数（ダウンロードキャンセル＋削除）
		val totalDownloads = downloadList.size + downloadingList.size
		// counter counts finished items; counterBefore holds the last reported percentage, not a
		// count.
		var counter = 0
		var counterBefore = 0

		// Cancellations and deletions advance the same counter, so progress runs across both
		// phases. With 300 items the first cancel gives 0%, equal to counterBefore, so nothing is
		// reported; the third gives 1% and is reported as (3, 300).
		BookDownloadManager2.getInstance().cancelDownloads(downloadingList) {
			if (progressCallback != null) {
				counter++
				val newPercent = calculatePercent(counter, totalDownloads, counterBefore)
				if (newPercent != null) {
					progressCallback.invoke(counter, totalDownloads)
					counterBefore = newPercent
				}
				Log.v("Book cancel waiting download ONE. [${counter}/${totalDownloads}]")
			}
		}

		for (d in downloadList) {
			deleteDownloadedContent(d)
			if (progressCallback != null) {
				counter++
				val newPercent = calculatePercent(counter, totalDownloads, counterBefore)
				if (newPercent != null) {
					progressCallback.invoke(counter, totalDownloads)
					counterBefore = newPercent
				}
				Log.v("Book delete download completed ONE. contentId:${d.contentId} [${counter}/${totalDownloads}]")
			} else {
				Log.v("Book delete download completed ONE. contentId:${d.contentId}")
			}
		}
		Log.v("Book delete download completed ALL.")

		BookBadgeManager.INSTANCE.notifyBadgeChanged()
		// With a progress callback, (1, 1) is sent as a final 100% and finishCallback is posted
		// 100 ms later on the main looper. Without one, finishCallback runs right away on the
		// calling thread.
		if (progressCallback != null) {
			progressCallback.invoke(1, 1)
			Handler(Looper.getMainLooper()).postDelayed({
				finishCallback.invoke()
			}, 100)
		} else {
			finishCallback.invoke()
		}
	}

	@JvmOverloads
	fun deleteBookContents(contents: List<ContentInfo2>, progressCallback: ((finishedPackages: Int, totalPackages: Int) -> Unit)? = null, finishCallback: () -> Unit) {
		val series = BookSeries(contents.toList())
		val ret = listOf(series)
		deleteSeries(ret, progressCallback, finishCallback)
	}

	/**
	 * ダウンロード済みコンテンツの削除
	 *
	 * @param deleteContent 削除対象コンテンツ
	 */
	fun deleteDownloadedContent(deleteContent:DeletableContent) {
		val contentId = deleteContent.contentId
		// When the reset fails, only an error is logged and the stored status is left as it was.
		val deleteResult = ContentInfo2.resetDownloadStatus(deleteContent)
		if (deleteResult) {
			Log.v("BookContent.delete success. contentId:$contentId")
			markNoDownload(contentId)
		} else {
			Log.e("BookContent.delete fail. contentId:$contentId")
		}
	}

	/**
	 * 保留中のコンテンツ数を取得
	 *
	 * @return 保留中のコンテンツ数
	 */
	val pendingCount: Int
		get() = BookDownloadManager2.getInstance().getWaitingList().size

	/**
	 * Counts ids in the downloaded set, which onFailed fills and onCompleted clears id by id.
	 */
	val completedCount: Int
		get() = downloadQueue.downloadedCount()


	/**
	 * 進捗（％）を計算
	 * @param countUp 完了したコンテンツ数
	 * @param totalCount 全体のコンテンツ数
	 * @param lastProgress 前回の進捗（％）
	 * @return 今回の進捗（％）。前回への変化がない場合は null
	 */
	fun calculatePercent(countUp:Int, totalCount:Int, lastProgress:Int):Int? {
		// Truncates toward zero. For countUp 1 and totalCount 3, 33.33 becomes 33; if lastProgress
		// is already 33, the result is null and deleteSeries skips the callback.
		val newProgressFloat = countUp.toFloat() / totalCount * 100
		val newProgress = newProgressFloat.toInt()
		val changed = lastProgress != newProgress
		return if (changed) newProgress else null
	}

	/**
	 * Reads the cached-set count that onCompleted raises and onDeleted lowers.
	 */
	val remainingCount: Int
		get() = downloadQueue.cachedCount()

	/**
	 * Collects only the series' contents that are downloading and passes their ids to
	 * cancelDownloads; nothing is queued here.
	 */
	fun enqueueSeries(series: BookSeries) {
		val downloadingList: MutableList<String> = ArrayList()
		for (c in series.contents) {
			if (c.isDownloading()) {
				downloadingList.add(c.contentId)
			}
		}
		BookDownloadManager2.getInstance().cancelDownloads(downloadingList)
	}

	/**
	 * @param contents 本コンテンツ（ブック）
	 */
	fun enqueueContents(contents: List<ContentInfo2>) {
		val series = BookSeries(contents.toList())
		enqueueSeries(series)
	}

	/**
	 * If any summary fails the device check, no job is enqueued: the last error goes to onError
	 * and the method returns. A non-null error from enqueue ends the request the same way.
	 * Otherwise onRequestAccepted fires before the background work starts.
	 */
	@JvmOverloads
	fun requestDownloads(
			summaryList: List<ContentSummary>,
			delegate: DeleteDelegate?,
			needOverwrite: Boolean // true:上書きOK false:上書きNG
	) {
		Log.v("Book request download. needOverwrite? $needOverwrite")
		val queuedDownloadList = mutableListOf<BookDownloadJob>()

		var lastError: DaniMeError? = null
		for (summary in summaryList) {
			// The check is repeated for each summary, and each failing one is tracked and reported
			// to onRogueDevice under its own id.
			if (!DeviceChecker().isDeviceOk()) {
				lastError = DaniMeError(ErrorCategory2.ErrorCausedByDevice, ErrorCategory.BookDownloadError, ErrorReason.RogueDevice, R.string.dialog_message_error_rogue_device)
				val tracker = AnalyticsTracker()
				tracker.trackError(lastError, summary.contentId)
				DownloadErrorEvent(summary.contentId, lastError)
				if (lastError.isRogueDevice) {
					delegate?.onRogueDevice(summary.contentId)
				}
			}
			queuedDownloadList.add(BookDownloadJob(summary, needOverwrite))
		}

		if (lastError != null) {
			delegate?.onError(lastError)
			return
		}

		val qError = BookDownloadManager2.getInstance().enqueue(queuedDownloadList)
		if (qError != null) {
			delegate?.onError(qError)
			return
		}

		delegate?.onRequestAccepted()

		// resetDownloads and the service start run on this new thread, so onFinished reaches the
		// delegate from there and not from the caller's thread.
		val t = Thread { finishDownloadQueue(this, delegate) }
		t.start()
	}

	@JvmOverloads
	fun requestSeriesDownload(series: List<BookSeries>, delegate: DeleteDelegate, needOverwrite: Boolean, triggerScreen: String) {
		val downloadList = mutableListOf<ContentSummary>()
		for (s in series) {
			downloadList.addAll(s.summaries)
		}
		// Tracking is started before the request, so it happens even when the request is later
		// rejected.
		TaskRunner.run { trackSeriesDownloadTrigger(downloadList, triggerScreen) }
		requestDownloads(downloadList, delegate, needOverwrite)
	}

	@JvmOverloads
	fun requestContentDownload(bookContentList: List<ContentInfo2>, delegate: DeleteDelegate, needOverwrite: Boolean, triggerScreen: String) {
		val downloadList = mutableListOf<ContentSummary>()
		for (bookContent in bookContentList) {
			// Contents whose createDownloadRequest returns null are left out without notice.
			val downloadRequest = bookContent.createDownloadRequest()
			if (downloadRequest != null) downloadList.add(downloadRequest)
		}
		TaskRunner.run { trackContentDownloadTrigger(downloadList, triggerScreen) }
		requestDownloads(downloadList, delegate, needOverwrite)
	}

	fun startDownloadQueueAsync() {
		val t = Thread(Runnable { startDownloadQueue() })
		t.start()
	}

	fun requestSingleDownload(contentId: String, contentDataType: ContentType) {
		val summaryList = mutableListOf<ContentSummary>()
		// Returns silently, with no delegate to tell, when the network is down or the id is
		// already queued.
		if(!Network.getInstance().isNetworkOk()) return
		if(BookDownloadManager2.getInstance().isQueued(contentId)) return
		summaryList.add(ContentSummary(contentId, contentDataType))
		requestDownloads(summaryList,null,false)
	}

	/**
	 * Skips ids already queued and requests the rest with overwrite allowed and no delegate.
	 */
	fun resumeQueue(dataList: List<ContentInfo3>) {
		val summaryList = mutableListOf<ContentSummary>()
		for(info in dataList) {
			val dataType = info.dataType
			val contentId = info.contentId
			if(BookDownloadManager2.getInstance().isQueued(contentId)) continue
			summaryList.add(ContentSummary(info.contentId, dataType))
		}
		Log.v("Resume queue. size:" + summaryList.size)
		requestDownloads(summaryList, null, true)
	}

	/**
	 * Each waiting item goes back to WAIT_DOWNLOAD with ratio 0 and an empty reason. Badges are
	 * then refreshed and restoreState is called before onDone runs, all on the calling thread.
	 */
	fun resetDownloads(onDone:()->Unit) {
		val waitingList = BookDownloadManager2.getInstance().getWaitingList()
		for(summary in waitingList) {
			val updater = BookContentUpdate(contentId = summary.contentId, downloadStatus =  DownloadStatus.WAIT_DOWNLOAD, reasonId =  "", ratio = 0f)
			UpdateDispatcher(updater).dispatchInitDatabase()
		}
		BookBadgeManager.INSTANCE.notifyBadgeChanged()
		BookDownloadManager2.getInstance().restoreState()
		onDone.invoke()
	}

	companion object {
		/**
		 * 唯一のインスタンスを取得する
		 *
		 * @return Manager
		 */
		val instance = BookDownloadManager()
		/**
		 * onFinished is delivered through the resetDownloads callback before the service is
		 * started.
		 */
		private fun finishDownloadQueue(context: BookDownloadManager, deleteDelegate: DeleteDelegate?) {
			context.resetDownloads {
				notifyDelegateFinished(deleteDelegate)
			}
			// The jobs just queued run in the download service.
			startDownloadQueue()
		}

		private fun notifyDelegateFinished(deleteDelegate: DeleteDelegate?) {
			deleteDelegate?.onFinished()
		}

		/**
		 * The queue runs in BookDownloadService, whose onStartCommand starts it
		 * (BookDownloadManager2.initializeInBackground).
		 */
		private fun startDownloadQueue() {
			// Uses the application instance as context; the service's onStartCommand starts the
			// queue initialization.
			val context = MyApplication.getInstance()
			ServiceStarter().startForegroundSafely(context, Intent(context, BookDownloadService::class.java))
		}

		private fun trackContentDownloadTrigger(downloadList: List<ContentSummary>, triggerScreen: String) {
			val tracker = AnalyticsTracker()
			downloadList.forEach { tracker.trackDownload(it.contentId, triggerScreen) }
		}

		private fun trackSeriesDownloadTrigger(downloadList: List<ContentSummary>, triggerScreen: String) {
			val tracker = AnalyticsTracker()
			downloadList.forEach { tracker.trackDownload(it.contentId, triggerScreen) }
		}
	}
}
