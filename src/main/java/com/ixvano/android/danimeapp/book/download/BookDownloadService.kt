/*
 * A started, unbound Service that keeps book downloads running in the foreground with a
 * notification built by BookNotifier. It asks foregroundHelper to promote it twice in onCreate,
 * once before and once after super, and again on every start command, passing reportStartError as
 * the callback. Each start command begins BookDownloadManager2's background initialization. When
 * the helper reports a restriction, it also reports an error, fails the downloads and returns
 * START_NOT_STICKY. onTimeout records analytics and stops the service for that start id.
 */
package com.ixvano.android.danimeapp.book.download

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.analytics.AnalyticsTracker
import com.ixvano.android.danimeapp.log.Log
import unnamed.BookNotifier
import unnamed.DaniMeError
import unnamed.DownloadFailureHandler
import unnamed.ErrorCategory
import unnamed.ErrorCategory2
import unnamed.ErrorMessage
import unnamed.ErrorReason
import unnamed.ForegroundServiceStarter

class BookDownloadService : Service() {
	@JvmField
	val foregroundHelper = ForegroundServiceStarter()
	@JvmField
	var notificationFactory: BookNotifier? = null

	override fun onBind(intent: Intent?): IBinder? {
		return null
	}

	override fun onCreate() {
		// Assigned before the first promotion; while it is null, a null notification would be
		// passed to the helper.
		notificationFactory = BookNotifier(this)

		startForegroundWithNotification {
			reportStartError()
		}
		super.onCreate()
		startForegroundWithNotification {
			reportStartError()
		}
	}

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		startForegroundWithNotification {
			reportStartError()
		}
		val ret = super.onStartCommand(intent, flags, startId)
		BookDownloadManager2.getInstance().initializeInBackground()
		// A restricted start returns START_NOT_STICKY, so the system does not recreate the service
		// after killing it.
		if (foregroundHelper.isRestricted()) {
			val error = DaniMeError(ErrorCategory2.AppInternalError, ErrorCategory.BookDownloadError, ErrorReason.BookDownloadCannotStartServiceForBG, ErrorMessage(R.string.dialog_message_error_start_book_download_service_failed, null))
			BookDownloadManager2.getInstance().reportError(error)
			DownloadFailureHandler().failDownloads(error)
		}
		return if (foregroundHelper.isRestricted()) Service.START_NOT_STICKY else ret
	}

	fun startForegroundWithNotification(methodName: () -> Unit) {
		// The data-sync service type is declared only from API 34 up; older versions pass 0.
		val serviceType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
		foregroundHelper.startForegroundSafely(
				this,
				3,
				notificationFactory?.createNotification(),
				serviceType,
				methodName
		)
	}

	fun reportStartError() {
		val error = DaniMeError(ErrorCategory2.AppInternalError, ErrorCategory.BookDownloadError, ErrorReason.BookDownloadCannotStartServiceForBG, ErrorMessage(R.string.dialog_message_error_start_book_download_service_failed, null))
		val tracker = AnalyticsTracker()
		tracker.trackError(error, null)
	}

	/**
	 * The system calls this when a foreground service type's time limit runs out. Only the error's
	 * code is used, for analytics, before this start id is stopped.
	 */
	override fun onTimeout(startId: Int, fgsType: Int) {
		val error = DaniMeError(ErrorCategory2.ErrorCausedByDevice, ErrorCategory.BookDownloadError, ErrorReason.ServiceTimeout, R.string.download_service_timeout)
		val tracker = AnalyticsTracker()
		tracker.trackServiceTimeout(errorCode = error.errorCode, type = fgsType)

		Log.v("Service timeout triggered. Stopping BookDownloadService.")
		stopSelf(startId)
	}
}
