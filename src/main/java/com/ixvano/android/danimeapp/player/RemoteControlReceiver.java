/*
 * Turns media-button intents and custom button intents into in-app local broadcasts, or into a
 * launch of the player screen. Nothing happens while an operating mode is reserved. Intents
 * without a key event use the integer extra KEY_EXTRA_BTN; media-button intents act on key
 * release. A shared application flag blocks further actions once a stop or swipe has been handled.
 */
package com.ixvano.android.danimeapp.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvano.android.danimeapp.MyApplication;
import com.ixvano.android.danimeapp.activity.PlayerActivity;

import unnamed.OperatingModeHolder;

public class RemoteControlReceiver extends BroadcastReceiver {

    /**
     * Negative custom codes, handled alongside real key codes.
     */
    public static final int CUSTOM_KEYCODE_SHOW_PLAYER = -101;

    public static final int CUSTOM_KEYCODE_SWIPE = -102;

    private static final int DEFAULT_EXTRA_BTN = CUSTOM_KEYCODE_SHOW_PLAYER;

    /**
     * Returns false while the application's stopping flag is set. A swipe or stop sets the flag
     * but still returns true, so that one event is delivered. Example: STOP with the flag clear is
     * sent and sets the flag; a PLAY that follows is dropped.
     */
    private boolean canSendBroadcast(Context ctx, int extraBtn) {
        final MyApplication app = (MyApplication) ctx.getApplicationContext();
        final boolean isStopping = app.mPlayerActivityIsStopping;
        boolean canSendBroadcast = !isStopping;

        if (((extraBtn == CUSTOM_KEYCODE_SWIPE) || (extraBtn == KeyEvent.KEYCODE_MEDIA_STOP)) && canSendBroadcast) {
            app.mPlayerActivityIsStopping = true;
            canSendBroadcast = true;
        }

        return canSendBroadcast;
    }

    private void sendBroadcast(Context ctx, int extraBtn) {
        Intent intent = new Intent();
        // Listeners must register for action "CALL_EXTRA_BTN" and read the int extra "EXTRA_BTN".
        intent.putExtra("EXTRA_BTN", extraBtn);
        intent.setAction("CALL_EXTRA_BTN");

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ctx);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void showPlayerActivity(Context ctx) {
        Intent newIntent  = new Intent(ctx, PlayerActivity.class);
        // Needed because the receiver's context is not an activity.
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(newIntent);
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (OperatingModeHolder.Companion.isModeReserved()) {
            // モードが予約されている場合は何も制御を行わない。
            return;
        }
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

        if (keyEvent == null) {
            // キーイベントがない場合はKEY_EXTRA_BTNの値で処理する

            if (intent.hasExtra("KEY_EXTRA_BTN")) {
                // hasExtra already ensures a value, so the default here is only a formal fallback.
                int extraBtn = intent.getIntExtra("KEY_EXTRA_BTN",
                        DEFAULT_EXTRA_BTN);

                if (canSendBroadcast(ctx, extraBtn)) {
                    // Only the show-player code opens the screen; every other code, including
                    // unknown ones, is broadcast.
                    if (extraBtn == DEFAULT_EXTRA_BTN) {
                        showPlayerActivity(ctx);
                    } else {
                        sendBroadcast(ctx, extraBtn);
                    }
                }
            }
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) && (KeyEvent.ACTION_UP == keyEvent.getAction())) {
            // Only key release reaches here, so each press acts once.
            int keyCode = keyEvent.getKeyCode();

            if (canSendBroadcast(ctx, keyCode)) {
                switch (keyCode) {
                    case CUSTOM_KEYCODE_SWIPE:
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        sendBroadcast(ctx, keyCode);
                        break;
                    case CUSTOM_KEYCODE_SHOW_PLAYER:
                        showPlayerActivity(ctx);
                        break;

                    // Other key codes are ignored.
                    default:
                        break;
                }
            }
        }
    }
}
