/*
 * Posts one notification for each finished download not yet notified, tagged COMPLETED with the
 * download's _id as its id, and removes them by id. Tapping broadcasts to DownloadReceiver with
 * the download's URI, to open it on success or hide it on failure; dismissing sends the hide
 * action. Ids to cancel come either from a caller's database selection or from every row of
 * Downloads.CONTENT_URI.
 */
package com.ixvano.android.danimeapp.downloads;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.ixvano.android.danimeapp.AbstractNotifier;
import com.ixvano.android.danimeapp.R;

import java.util.Collection;

public class CompleteDownloadNotifier extends AbstractNotifier {
    private static final String TAG_COMPLETED = "COMPLETED";

    @Override
    public NotificationChannel setChannel(){
        return null;
    }

    public CompleteDownloadNotifier(Context context) {
        super(context);
    }

    /**
     * Cancels the COMPLETED notification of each row the selection matches in the given table; on
     * an empty result the loop ends at once.
     */
    public void cancel(SQLiteDatabase db, String table,
            String selection, String[] args) {
        Cursor c = db.query(table, new String[] {
                "_id"
            }, selection, args, null, null, null);
        int idIndex = c.getColumnIndexOrThrow("_id");
        c.moveToFirst();
        while (!c.isAfterLast()) {
            // The long _id is narrowed to int, the same way update() derives the notification id.
            cancel((int) c.getLong(idIndex));
            c.moveToNext();
        }
        c.close();
    }

    public void update(Collection<DownloadRecord> records) {
        for (DownloadRecord record : records) {
            // mNotified is only read here, not set, so a record is posted again on each call until
            // it is marked elsewhere.
            if (record.isComplete() && !record.mNotified) {
                update(TAG_COMPLETED, (int) record.mId,
                        createNotification(record));
            }
        }
    }

    @Override
    public void update(String tag, int id, Notification notification) {
        mManager.notify(tag, id, notification);
    }

    public void cancel(int id) {
        mManager.cancel(TAG_COMPLETED, id);
    }

    @Override
    public void cancel(String tag, int id) {
        mManager.cancel(tag, id);
    }

    private Notification createNotification(DownloadRecord record) {
        Intent completeIntent = new Intent(mContext, DownloadReceiver.class);
        Uri uri = ContentUris.withAppendedId(Downloads.CONTENT_URI, record.mId);
        String title;
        if (record.isSuccess()) {
            completeIntent.setAction(
                    "com.ixvano.android.danimeapp.intent.DOWNLOAD_OPEN");
            title = mContext.getString(R.string.status_success);
        } else {
            completeIntent.setAction(
                    "com.ixvano.android.danimeapp.intent.ACTION_HIDE");
            title = mContext.getString(R.string.status_error);
        }

        // Both intents carry the download URI, which keeps the PendingIntents of different
        // downloads distinct although all use request code 0.
        completeIntent.setData(uri);
        Intent deleteIntent = new Intent(mContext, DownloadReceiver.class);
        deleteIntent.setAction(
                "com.ixvano.android.danimeapp.intent.ACTION_HIDE");
        deleteIntent.setData(uri);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "default_channel")
                .setContentText(record.mContentTitle)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.ic_status_bar_appli)
                .setLargeIcon(BitmapFactory.decodeResource(
                mContext.getResources(), R.drawable.ic_notify_appli))
                .setWhen(0)
                .setContentIntent(PendingIntent.getBroadcast(mContext, 0,
                completeIntent, PendingIntent.FLAG_IMMUTABLE))
                .setDeleteIntent(PendingIntent.getBroadcast(mContext, 0,
                deleteIntent, PendingIntent.FLAG_IMMUTABLE));

        builder.setVisibility(Notification.VISIBILITY_PUBLIC);

        return builder.build();
    }

    /**
     * Cancels by every row id in the downloads table, whether or not a notification exists for it;
     * a null cursor is skipped.
     */
    public void cancelAll() {
        ContentResolver resolver = mContext.getContentResolver();
        Cursor c = resolver.query(Downloads.CONTENT_URI,
                null, null, null, "_id");
        if (null != c) {
            int idIndex = c.getColumnIndexOrThrow("_id");
            c.moveToFirst();
            while (!c.isAfterLast()) {
                cancel((int) c.getLong(idIndex));
                c.moveToNext();
            }
            c.close();
        }
    }
}
