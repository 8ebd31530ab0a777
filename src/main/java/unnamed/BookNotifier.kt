/*
 * Builds the ongoing notification for book work and forwards later updates and cancels to the
 * inherited notification manager. createNotification only builds the Notification; it is shown
 * through update with a caller-chosen tag and id, and removed through cancel with the same pair.
 */
package unnamed

import android.app.Notification
import android.app.NotificationChannel
import android.content.Context
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import com.ixvano.android.danimeapp.AbstractNotifier
import com.ixvano.android.danimeapp.R

class BookNotifier(context: Context?): AbstractNotifier(context) {

    /**
     * Returning null supplies no channel from this class; the builder below posts to the fixed
     * "default_channel" id instead.
     */
    override fun setChannel(): NotificationChannel? {
        return null
    }

    fun createNotification(): Notification {
        val builder: NotificationCompat.Builder =
            NotificationCompat.Builder(mContext, "default_channel")
                .setContentTitle(mContext.getString(R.string.notification_title_ongoing)) // タイトル
                .setSmallIcon(R.drawable.ic_status_bar_appli)
                .setLargeIcon(
                    BitmapFactory.decodeResource(mContext.resources, R.drawable.ic_notify_appli)
                )
                .setWhen(0)
                .setOngoing(true)
        // Public visibility shows the full content on the lock screen.
        builder.setVisibility(Notification.VISIBILITY_PUBLIC)
        return builder.build()
    }

    override fun update(tag: String?, id: Int, notification: Notification?) {
        // The safe call makes update and cancel do nothing when the inherited manager is null.
        mManager?.notify(tag, id, notification)
    }

    override fun cancel(tag: String?, notifyId: Int) {
        mManager?.cancel(tag, notifyId)
    }

    companion object

}
