package com.ixvano.android.danimeapp.downloads;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.ixvano.android.danimeapp.activity.PlayerActivity;
import com.ixvano.android.danimeapp.contents.ResumeRecord;
import com.ixvano.android.danimeapp.log.Log;

import com.ixvano.android.danimeapp.analytics.AnalyticsTracker;
import unnamed.OperatingModeHolder;

/**
 * The download receiver class.
 */
public class DownloadReceiver extends BroadcastReceiver {

    /** {@literal Intent-action} used to open a download from the notification. */
    static final String ACTION_OPEN = "com.ixvano.android.danimeapp.intent.DOWNLOAD_OPEN";

    /** {@literal Intent-action} used to hide a download notification. */
    static final String ACTION_HIDE = "com.ixvano.android.danimeapp.intent.ACTION_HIDE";

    /**
     * Handles broadcast intents sent to the downloads about a download.
     * @param context the context to receive the intent
     * @param intent the intent itself.
     */
    private void handleNotificationBroadcast(Context context, Intent intent) {
        Uri uri = intent.getData();
        String action = intent.getAction();

        // Without a data URI there is no download to look up.
        if (uri == null) {
            return;
        }
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            // The finally block also closes the cursor on this early return.
            if (!cursor.moveToFirst()) {
                return;
            }

            // Both actions hide the notification, and ACTION_OPEN also opens the player first.
            if (action != null) {
                if (ACTION_OPEN.equals(action)) {
                    openDownload(context, uri, cursor);
                }
                hideNotification(context, uri, cursor);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Hides a delivered notification.
     * @param context the context to receive the intent
     * @param uri the uri of the download to hide
     * @param cursor the cursor (outside this method)
     */
    private void hideNotification(Context context, Uri uri, Cursor cursor) {

        int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        // Holds true while "notified" is 0. The update below then sets it to 1, so no write or
        // change notification happens when it is already 1.
        boolean hidden =
                cursor.getInt(cursor.getColumnIndexOrThrow("notified")) == 0;

        // Only completed downloads have their notification cancelled here.
        if (Downloads.isStatusCompleted(status)) {
            new CompleteDownloadNotifier(context).cancel(id);
            if (hidden) {
                ContentValues values = new ContentValues();
                values.put("notified", 1);
                context.getContentResolver().update(uri, values, null, null);
            }
        }
    }

    /**
     * Handles the download-open action.
     * @param context the context to receive the intent
     * @param uri the uri of the download to open
     * @param cursor the cursor of the download entry (outside this method)
     */
    private void openDownload(Context context, Uri uri, Cursor cursor) {
        // The record is read from the current cursor row before the row is deleted below.
        DownloadRecord dlRecord = new DownloadRecord.Reader(cursor).newRecord(context);
        ResumeRecord record = new ResumeRecord(dlRecord);
        Intent playerIntent = new Intent(context, PlayerActivity.class);
        playerIntent.putExtra("contentId", dlRecord.mContentId);
        playerIntent.putExtra("notify_play", true);
        playerIntent.putExtra("resume", record);
        playerIntent.putExtra("via", "Notification");
        AnalyticsTracker.INSTANCE.track("Notification");
        // Starting an activity from a receiver context needs FLAG_ACTIVITY_NEW_TASK.
        playerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(playerIntent);

        // The player gets everything it needs through the extras, so the row can be removed right
        // after starting it. The delete goes through the provider, which also runs its
        // notification cancel and service start.
        context.getContentResolver().delete(uri, null, null);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // While the reserved mode is set, every broadcast is ignored.
        if (OperatingModeHolder.Companion.isModeReserved()) {
            return;
        }

        String action = intent.getAction();
        Log.v("onReceive " + action);

        if (ACTION_OPEN.equals(action) || ACTION_HIDE.equals(action)) {
            handleNotificationBroadcast(context, intent);
        }
    }
}
