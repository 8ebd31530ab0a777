/*
 * Builds and posts a push notification with a custom layout. Callers set every value through
 * setParam and then call update. update picks an id from the clock, builds the notification and
 * posts it under a fixed tag through the inherited manager. Tapping the notification sends a
 * broadcast to PushReceiver carrying the URI to open and, when present, the message id and the
 * posting time.
 */
package com.ixvano.android.danimeapp.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.ixvano.android.danimeapp.AbstractNotifier;
import com.ixvano.android.danimeapp.MyApplication;
import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.log.Log;
import com.ixvano.android.danimeapp.util.IOUtils;

public class PushNotifier extends AbstractNotifier {
    private static final String NOTIFY_TAG = "animestore";

    private String mTitle   = null;
    private String mTime    = null;
    private String mText    = null;
    private String mTickerText = null;

    private byte[] mIcon    = null;

    private String mNotifyUri = null;
    private String mXAplMsgId;

    public PushNotifier(Context context) {
        super(context);
    }

    public void setParam(String title, String time, String text, String tickerText, byte[] icon, String throwUri, String xAplMsgId) {
        mTitle      = title;
        mTime       = time;
        mText       = text;
        mTickerText = tickerText;
        mNotifyUri  = throwUri;
        mIcon       = icon;
        mXAplMsgId  = xAplMsgId;
    }

    public void update() {
        @SuppressWarnings("WeakerAccess")
        int notifyId  = (int)(System.currentTimeMillis() % Integer.MAX_VALUE);
        update(NOTIFY_TAG, notifyId, createNotification());
    }

    @Override
    public void cancel(String tag, int id) {
        mManager.cancel(tag, id);
    }

    @Override
    public void update(String tag, int notifyId, Notification notification) {
        mManager.notify(tag, notifyId, notification);
    }

    @Override
    public NotificationChannel setChannel() {
        return null;
    }

    private Notification createNotification() {
        NotificationCompat.Builder notification = new NotificationCompat.Builder(mContext, "default_channel");

        if (!TextUtils.isEmpty(mTickerText)) {
            notification.setTicker(mTickerText);
        }

        notification.setSmallIcon(R.drawable.ic_status_bar_appli);

        notification.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        Intent intent = new Intent(mContext, PushReceiver.class);
        // The key is added even when mNotifyUri is null. PushReceiver's hasExtra check therefore
        // passes for every tap, and an empty URI leads to the launch screen.
        intent.putExtra(PushReceiver.EXTRA_NOTIFY_URI, mNotifyUri);
        // The id and the time travel together, and PushReceiver reports the opening only when both
        // are present.
        if (!TextUtils.isEmpty(mXAplMsgId)) {
            intent.putExtra(PushReceiver.EXTRA_X_APL_MSG_ID, mXAplMsgId);
            intent.putExtra(PushReceiver.EXTRA_RECEIVED_DATE, System.currentTimeMillis());
        }
        // FLAG_UPDATE_CURRENT replaces the extras of a pending intent already held under the same
        // request code. FLAG_IMMUTABLE gives the mutability that Android 12 and later require.
        PendingIntent contentIntent = PendingIntent.getBroadcast(mContext, MyApplication.getNotificationRequestCode(), intent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setContentIntent(contentIntent);
        notification.setAutoCancel(true);
        Log.v("show CustomStyle notification.");
        return createNotificationForCustomStyle(notification);
    }

    private Notification createNotificationForCustomStyle(NotificationCompat.Builder notification) {

        // One RemoteViews serves both the collapsed and the expanded view.
        RemoteViews notificationView = new RemoteViews(mContext.getPackageName(), R.layout.push_notification);
        notificationView.setTextViewText(R.id.title, mTitle);
        if (!TextUtils.isEmpty(mText)) {
            notificationView.setTextViewText(R.id.text, mText);
        }
        notificationView.setTextViewText(R.id.time, mTime);
        notificationView.setImageViewBitmap(R.id.icon, getLargeIcon());
        notification.setCustomContentView(notificationView);
        notification.setCustomBigContentView(notificationView);
        return notification.build();
    }

    /**
     * Decodes the downloaded bytes when present, otherwise the bundled notification icon.
     */
    private Bitmap getLargeIcon() {
        Bitmap bm = null;
        if (mIcon != null) {
            bm = IOUtils.bytesToBitmap(mIcon);
        } else {
            Resources res = mContext.getResources();
            bm = BitmapFactory.decodeResource(res, R.drawable.ic_notify_appli);
        }
        return bm;
    }

}
