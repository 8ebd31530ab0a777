/*
 * Checks RemoteControlReceiver. Media button broadcasts are turned into local "CALL_EXTRA_BTN"
 * broadcasts carrying the key code in "EXTRA_BTN". Once STOP has been passed on, later keys are
 * not forwarded. A broadcast with the custom show-player code opens PlayerActivity.
 */
package com.ixvano.android.danimeapp.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvano.android.danimeapp.activity.PlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Headset and notification buttons reach the player; after "stop" further keys are dropped. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sends a key-up media button broadcast restricted to the app's package, then idles the main
     * looper so the receiver runs before the next press.
     */
    private void press(int keyCode) {
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keyCode)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mediaKeysReachThePlayerUntilStop() {
        List<Integer> keys = new ArrayList<>();
        // Listens on the local broadcast manager, where the receiver forwards keys, and records
        // each key code in order.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                keys.add(intent.getIntExtra("EXTRA_BTN", 0));
            }
        }, new IntentFilter("CALL_EXTRA_BTN"));
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        press(KeyEvent.KEYCODE_MEDIA_STOP);
        // PLAY comes after STOP, so it must not be forwarded.
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_STOP), keys);
    }

    @Test
    public void notificationTapShowsThePlayer() {
        // The broadcast is explicit to RemoteControlReceiver and carries the custom code under
        // "KEY_EXTRA_BTN", not a key event.
        app.sendBroadcast(new Intent(app, RemoteControlReceiver.class)
                .putExtra("KEY_EXTRA_BTN", RemoteControlReceiver.CUSTOM_KEYCODE_SHOW_PLAYER));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
