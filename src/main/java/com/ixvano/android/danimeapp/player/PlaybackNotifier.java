/*
 * Builds and posts the ongoing media-style playback notification under one fixed id. Its previous,
 * play-or-pause, next and stop buttons broadcast key codes to RemoteControlReceiver. The state
 * listener is the entry point: each state change rebuilds and posts the notification, except that
 * on devices above API 34 isNeedCreateNotification can skip rebuilds that would change nothing.
 * setTitle, onStart and onStop only set fields that the next build reads, so they take effect on
 * the next state change.
 */
package com.ixvano.android.danimeapp.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;

import com.ixvano.android.danimeapp.AbstractNotifier;
import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.contents.ContentRecord;
import com.ixvano.android.danimeapp.log.Log;
import com.ixvano.android.danimeapp.util.PreferenceHelper;

public class PlaybackNotifier extends AbstractNotifier {
    /**
     * Every post and cancel uses this id, so each new notification replaces the previous one.
     */
    static final int PLAYBACK_NOTIFICATION_ID = 2;

    private String mTitle;
    /**
     * Set by setTitle and cleared by isNeedCreateNotification, so a new title forces one rebuild
     * on the skipping path.
     */
    private Boolean isTitleChanged = false;
    /**
     * Last state passed to the listener. It is null until the first change, which forces the first
     * build.
     */
    private Integer currentState = null;
    /**
     * true between onStop and onStart. While it is true, buttons are active only if canBGPlayback
     * allows it.
     */
    private boolean mInBackGround;

    public final IMediaPlayer.OnChangeStateListener mChangeStateListener = new IMediaPlayer.OnChangeStateListener() {
        @Override
        public void onChangeState(int state, ContentRecord contentRecord) {
            // API 34 より新しい端末では、再生成が不要な通知の更新を省略する
            if (Build.VERSION.SDK_INT > 34 && !isNeedCreateNotification(state, contentRecord)) {
                Log.v("playback Notification update skipped. title=" + mTitle + ", state=" + state);
                // The state is recorded even when the update is skipped, so the next comparison is
                // made against the newest state.
                currentState = state;
                return;
            }
            update(null, PLAYBACK_NOTIFICATION_ID, createNotification(state, contentRecord));
            Log.v("playback Notification update. title=" + mTitle + ", state=" + state);
            currentState = state;
        }
    };

    public PlaybackNotifier(Context context) {
        super(context);
    }

    @Override
    public void cancel(String tag, int notificationId) {
        // The tag is ignored; only the id is used to cancel.
        mManager.cancel(notificationId);
    }

    @Override
    public NotificationChannel setChannel() {
        // No channel is created here. The builder below refers to the "default_channel" id, so
        // that channel must exist for the notification to appear on devices that require channels.
        return null;
    }

    public Notification createNotification(int state) {
        return createNotification(state, null);
    }

    private Notification createNotification(int state, ContentRecord contentRecord) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "default_channel");
        builder.setSmallIcon(R.drawable.ic_stat_action_notification);
        // Tapping the notification
        builder.setContentIntent(getBroadcastIntent(1, RemoteControlReceiver.CUSTOM_KEYCODE_SHOW_PLAYER));
        // Dismissing the notification
        builder.setDeleteIntent(getBroadcastIntent(2, RemoteControlReceiver.CUSTOM_KEYCODE_SWIPE));

        Bitmap mediaAlbumArt = BitmapFactory.decodeResource(
                mContext.getResources(), R.drawable.ic_bg_playing_notification_thumbnail);
        builder.setLargeIcon(mediaAlbumArt);

        androidx.media.app.NotificationCompat.MediaStyle mediaStyle =
                new androidx.media.app.NotificationCompat.MediaStyle()
                        .setShowCancelButton(false);
        // Indices 0 to 3 are the four actions added below, in order. Every branch adds exactly
        // four, so all of them show in the compact view.
        mediaStyle.setShowActionsInCompactView(0, 1, 2, 3);
        builder.setStyle(mediaStyle);
        
        builder.setAutoCancel(false);
        builder.setShowWhen(false);
        builder.setContentTitle(mTitle);
        builder.setColor(Color.BLACK);
        builder.setColorized(false);
        
        // Buttons are enabled only in states 5 and 6, and in background only when BG playback is allowed
        if ((state == 5 || state == 6)
                && (!mInBackGround || canBGPlayback(contentRecord))) {
            // State 5 shows a pause icon and sends KEYCODE_MEDIA_PAUSE; state 6 shows a play icon
            // and sends KEYCODE_MEDIA_PLAY.
            addAction(builder, R.drawable.ic_prev_cast, R.string.notify_action_prev, KeyEvent.KEYCODE_MEDIA_PREVIOUS, true);
            addAction(builder, state == 5 ? R.drawable.ic_pause_cast : R.drawable.ic_play_cast,
                    state == 5 ? R.string.notify_action_pause : R.string.notify_action_play,
                    state == 5 ? KeyEvent.KEYCODE_MEDIA_PAUSE : KeyEvent.KEYCODE_MEDIA_PLAY, true);
            addAction(builder, R.drawable.ic_next_cast, R.string.notify_action_next, KeyEvent.KEYCODE_MEDIA_NEXT, true);
            addAction(builder, R.drawable.ic_clear, R.string.notify_action_stop, KeyEvent.KEYCODE_MEDIA_STOP, true);
        } else {
            // Disabled buttons get no PendingIntent. Stop stays active in every branch.
            addAction(builder, R.drawable.ic_prev_cast_disabled, R.string.notify_action_prev, KeyEvent.KEYCODE_MEDIA_PREVIOUS, false);
            addAction(builder, R.drawable.ic_play_cast_disabled, R.string.notify_action_play, KeyEvent.KEYCODE_MEDIA_PLAY, false);
            addAction(builder, R.drawable.ic_next_cast_disabled, R.string.notify_action_next, KeyEvent.KEYCODE_MEDIA_NEXT, false);
            addAction(builder, R.drawable.ic_clear, R.string.notify_action_stop, KeyEvent.KEYCODE_MEDIA_STOP, true);
        }

        Notification playbackNotification = builder.build();
        // The ongoing flag is set on the built Notification, after the builder has finished.
        playbackNotification.flags |= Notification.FLAG_ONGOING_EVENT;
        return playbackNotification;
    }

    public void setTitle(String title) {
        mTitle = title;
        isTitleChanged = true;
    }

    public void onStart() {
        mInBackGround = false;
    }

    public void onStop() {
        mInBackGround = true;
    }

    private void addAction(NotificationCompat.Builder builder, int icon, int titleId, int keyCode, boolean isOperating) {
        // An active action uses its key code as both the request code and the button extra, so
        // each key gets its own PendingIntent. An inactive action passes null, so tapping it sends
        // nothing.
        builder.addAction(new NotificationCompat.Action(icon, mContext.getResources().getString(titleId), isOperating ? getBroadcastIntent(keyCode, keyCode) : null));
    }

    private PendingIntent getBroadcastIntent(int requestCode, int button) {
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code. FLAG_IMMUTABLE stops receivers from altering it.
        return PendingIntent.getBroadcast(mContext, requestCode,
                new Intent(mContext, getRemoteControlReceiverClass())
                        .putExtra("KEY_EXTRA_BTN", button),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // BG playback setting is read from preferences
    private boolean canBGPlayback(ContentRecord contentRecord) {
        // With no content record, this returns false without reading the preference, so background
        // buttons stay disabled.
        return contentRecord != null && new PreferenceHelper(mContext).loadBoolean("bgplayback", true);
    }

    private Class getRemoteControlReceiverClass() {
        return RemoteControlReceiver.class;
    }

    // Determines whether the notification has to be rebuilt for the new state
    private Boolean isNeedCreateNotification(int state, ContentRecord contentRecord) {
        // the first time
        if (currentState == null) {
            // Also the case on the first call after construction, before any state has been
            // recorded.
            return true;
        }
        // Then if the title has changed
        if (isTitleChanged) {
            // Clearing the flag here means a title change forces exactly one rebuild.
            isTitleChanged = false;
            return true;
        }
        // currentState != state unboxes the Integer, so the comparison is numeric. Examples: 5 to
        // 6 rebuilds; 5 to 5 rebuilds unless in the background without BG playback; 3 to 4 skips;
        // 3 to 5 rebuilds.
        if ((currentState == 5 || currentState == 6)) {
            // if the state has changed, update
            if (currentState != state) {
                return true;
            } else {
                // same state: update unless in background with BG playback off
                return !mInBackGround || canBGPlayback(contentRecord);
            }
        }
        // otherwise update only when moving into state 5 or 6
        return state == 5 || state == 6;
    }

    @Override
    public void update(String tag, int id, Notification notification) {
        (mManager).notify(id, notification);
    }
}
