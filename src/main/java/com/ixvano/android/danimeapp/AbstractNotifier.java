package com.ixvano.android.danimeapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Base of the app's notifiers. Every notifier posts on "default_channel", which is created here
 * when missing; a notifier that needs a channel of its own returns it from setChannel().
 */
public abstract class AbstractNotifier {
    private static final String DEFAULT_CHANNEL_ID = "default_channel";

    protected final Context mContext;
    protected final NotificationManager mManager;

    protected AbstractNotifier(Context context) {
        mContext = context;
        mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mManager.getNotificationChannel(DEFAULT_CHANNEL_ID) == null) {
            mManager.createNotificationChannel(new NotificationChannel(DEFAULT_CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationChannel channel = setChannel();
        if (channel != null) {
            mManager.createNotificationChannel(channel);
        }
    }

    public abstract NotificationChannel setChannel();

    public abstract void update(String tag, int id, Notification notification);

    public abstract void cancel(String tag, int id);
}
