/*
 * Stops the player, push and download services through companion functions. Download shutdown
 * polls for up to three seconds for the service to report that it is no longer created, and only
 * then forces it with stopService.
 */
package unnamed

import android.content.Intent

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.downloads.DownloadService
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.player.PlayerService
import com.ixvano.android.danimeapp.push.PushMessagingService

abstract class ServiceStopper {
    companion object {

        private const val SERVICE_STOP_TIMEOUT_MSEC = 3000L

        /**
         * DownloadService の終了を最大 [SERVICE_STOP_TIMEOUT_MSEC] ミリ秒待ち、
         * 終了しなければ `Context.stopService` で停止する
         */
        fun stopDownloadService() {
            val context = MyApplication.getInstance().applicationContext
            val timeout = System.currentTimeMillis() + SERVICE_STOP_TIMEOUT_MSEC
            Log.v("start stopping DownloadService : ${System.currentTimeMillis()}")
            // Busy-waits without sleeping, so the calling thread stays occupied for up to 3000 ms.
            // If the service is already gone, it returns at once without calling stopService.
            while (timeout > System.currentTimeMillis()) {
                if (!DownloadService.isServiceCreated()) {
                    Log.v("end stopping DownloadService : ${System.currentTimeMillis()}")
                    return
                }
            }
            Log.v("service force stopped by T.O")
            context.stopService(Intent(context, DownloadService::class.java))
        }

        fun stopServices() {
            val context = MyApplication.getInstance().applicationContext
            context.stopService(Intent(context, PlayerService::class.java))
            context.stopService(Intent(context, PushMessagingService::class.java))
            stopDownloadService()
        }
    }
}
