/*
 * Shows a single ongoing progress notification for all unfinished downloads under the fixed id
 * ACTIVE_DOWNLOAD_NOTIFICATION_ID. update(Collection) counts incomplete records and those actually
 * in progress, then posts the notification that createNotification builds from both counts.
 */
package com.ixvano.android.danimeapp.downloads;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import com.ixvano.android.danimeapp.AbstractNotifier;
import com.ixvano.android.danimeapp.R;

import java.util.Collection;

public class ActiveDownloadNotifier extends AbstractNotifier {
    static final int ACTIVE_DOWNLOAD_NOTIFICATION_ID = 1;

    @Override
    public NotificationChannel setChannel(){
        return null;
    }

    public ActiveDownloadNotifier(Context context) {
        super(context);
    }

    /**
     * total counts incomplete records; processed also excludes pending ones and those waiting for
     * a user restart. E.g. three incomplete with one pending posts processed 2 of total 3. With no
     * incomplete record nothing is posted, and an existing notification is not cancelled here.
     */
    public void update(Collection<DownloadRecord> records) {
        int total = 0;
        int processed = 0;
        for (DownloadRecord record : records) {
            if (!record.isComplete()) {
                ++total;
            }
            if (!record.isComplete() &&
                    record.mStatus != Downloads.STATUS_PENDING &&
                    record.mStatus != Downloads.STATUS_WAITING_FOR_USER_RESTART) {
                ++processed;
            }
        }
        if (total > 0) {
            update(null, ACTIVE_DOWNLOAD_NOTIFICATION_ID,
                    createNotification(total, processed));
        }
    }

    @Override
    public void update(String tag, int id, Notification notification) {
        mManager.notify(id, notification);
    }

    @Override
    public void cancel(String tag, int id) {
        mManager.cancel(id);
    }

    public Notification createNotification(int total, int processed) {
        // Uses the "default_channel" id and a when of 0; setOngoing keeps the user from swiping it
        // away.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "default_channel")
                .setContentText(
                mContext.getString(R.string.notification_text_ongoing,
                        processed, total))
                .setContentTitle(
                mContext.getString(R.string.notification_title_ongoing))
                .setSmallIcon(R.drawable.ic_status_bar_appli)
                .setLargeIcon(BitmapFactory.decodeResource(
                mContext.getResources(), R.drawable.ic_notify_appli))
                .setWhen(0)
                .setOngoing(true);

        builder.setVisibility(Notification.VISIBILITY_PUBLIC);

        return builder.build();
    }
}
