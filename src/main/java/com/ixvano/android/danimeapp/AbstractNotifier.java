package com.ixvano.android.danimeapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Base of the app's notifiers (downloads, playback, push, books). Holds the context and the
 * NotificationManager; a notifier may give its own channel, else its notifications go to the
 * shared "default_channel", which is created here when it does not exist yet.
 */
public abstract class AbstractNotifier {
    public static final String DEFAULT_CHANNEL_ID = "default_channel";

    protected final Context mContext;
    protected final NotificationManager mManager;

    public AbstractNotifier(Context context) {
        mContext = context;
        mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mManager != null) {
            NotificationChannel channel = setChannel();
            if (channel == null && mManager.getNotificationChannel(DEFAULT_CHANNEL_ID) == null) {
                channel = new NotificationChannel(DEFAULT_CHANNEL_ID,
                        context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            }
            if (channel != null) {
                mManager.createNotificationChannel(channel);
            }
        }
    }

    /** The notifier's own channel, or null to post on the default channel. */
    public abstract NotificationChannel setChannel();

    public abstract void update(String tag, int id, Notification notification);

    public abstract void cancel(String tag, int id);
}
