package com.ixvano.android.danimeapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.player.PlaySpeedSetting;
import com.ixvano.android.danimeapp.player.PlaySpeedSettingDefinitionInt;
import com.ixvano.android.danimeapp.presentation.player.PlayerPresenter;
import com.ixvano.android.danimeapp.util.PreferenceHelper;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/**
 * Playback of a downloaded episode opened from My contents. The download list opens the player
 * straight on the local MPD: that path has no licence request (the offline key is the device's);
 * the clear test media needs no key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StreamPlaybackTest.SurfaceViewWithSurface.class)
public class DownloadedPlaybackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MyContentsActivity> contents;
    private ActivityController<PlayerActivity> controller;

    /** The player is closed within the test, so its receivers and playback thread end with it. */
    @After
    public void closePlayer() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void press(int keyCode) {
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keyCode)));
    }

    private PlayerActivity play(String chapters) throws Exception {
        DownloadedEpisode.write(chapters, 600);
        contents = DownloadedEpisode.openMyContents();
        controller = DownloadedEpisode.openFromMyContents(contents, true);
        PlayerActivity player = controller.get();
        DownloadedEpisode.await(player, () -> player.getMPresenter().getCurrentPosition() > 1000);
        assertTrue("not playing", player.isPlaying());
        return player;
    }

    /** The pause key pauses, fast-forward seeks by the set time and stays paused, a speed is taken. */
    @Test
    public void pauseSeekAndSpeed() throws Exception {
        PlayerActivity player = play("[]");
        PlayerPresenter presenter = player.getMPresenter();
        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        DownloadedEpisode.await(player, presenter::isPause);
        assertTrue(presenter.isPause());
        int paused = presenter.getCurrentPosition();
        press(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        int target = paused + presenter.getFastForwardSeekTime() * 1000;
        DownloadedEpisode.await(player, () -> presenter.getCurrentPosition() >= target && presenter.isPause());
        assertTrue(presenter.isPause());
        assertEquals(target, presenter.getCurrentPosition(), 500);

        presenter.changeFastPlayback(PlaySpeedSetting.Companion.getDefinitionValue(
                PlaySpeedSettingDefinitionInt.ONE_POINT_FIVE.getIntValue()));
        assertEquals(1.5f, presenter.getPlaySpeedRate(), 0f);
    }

    /** Settings closed with OK stay closed when the player comes back from Home, and the episode plays on (background play). */
    @Test
    public void closedSettingsStayClosedAfterHome() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        PlayerActivity player = play("[]");
        player.findViewById(R.id.settings).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the dialog is laid out before the tap on OK
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DownloadedEpisode.await(player, player::isPlaying);
        controller.pause().stop();
        controller.restart().start().resume();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(player.isPlaying());
    }

    /** With auto-skip on, the countdown of a skip chapter runs out and playback jumps to its end. */
    @Test
    public void autoSkipJumpsToTheMainStory() throws Exception {
        new PreferenceHelper(app).save("opskip", true);
        // The skip chapter starts after the control bar has hidden: one reached more than 5 s in
        // counts as reached by a seek, and gets a manual skip button instead of a countdown.
        PlayerActivity player = play("[{\"start\":0,\"end\":20000,\"type\":\"avant\"},"
                + "{\"start\":20000,\"end\":500000,\"type\":\"none\",\"showInterface\":true},"
                + "{\"start\":500000,\"end\":600000,\"type\":\"mainStory\"}]");
        DownloadedEpisode.await(player, () -> player.getMPresenter().getCurrentPosition() >= 500000);
        assertTrue(player.getMPresenter().getCurrentPosition() >= 500000);
    }

    /** Next and previous move along the episodes of the list the player was opened from. */
    @Test
    public void nextAndPreviousPlayTheNeighbouringDownloads() throws Exception {
        DownloadedEpisode.write("[]", 600);
        DownloadedEpisode.writeEarlier("11111002", "Episode 2");
        controller = DownloadedEpisode.openFromMyContents();
        PlayerActivity player = controller.get();
        PlayerPresenter presenter = player.getMPresenter();
        DownloadedEpisode.await(player, () -> presenter.getCurrentPosition() > 1000);
        assertEquals("Episode 1", presenter.getTitle());
        player.findViewById(R.id.next).performClick();
        // The title changes before the next episode's player starts: wait until it plays.
        DownloadedEpisode.await(player, () -> "Episode 2".equals(presenter.getTitle()) && player.isPlaying() && presenter.getCurrentPosition() > 1000);
        player.findViewById(R.id.prev).performClick();
        DownloadedEpisode.await(player, () -> "Episode 1".equals(presenter.getTitle()) && presenter.getCurrentPosition() > 1000);
    }

    /** An episode closed at 5 minutes opens there again from My contents, back from behind the player. */
    @Test
    public void closedEpisodeResumesWhereItStopped() throws Exception {
        PlayerActivity player = play("[]");
        player.seekTo(300000);
        DownloadedEpisode.await(player, () -> player.getMPresenter().getCurrentPosition() > 301000);
        player.playerBackPressed();
        controller.pause();
        contents.restart().start().resume();
        controller.stop().destroy();
        controller = DownloadedEpisode.openFromMyContents(contents, false);
        PlayerActivity again = controller.get();
        DownloadedEpisode.await(again, () -> again.isPlaying() && again.getMPresenter().getCurrentPosition() > 0);
        assertTrue(again.getMPresenter().getCurrentPosition() > 300000);
    }

    /** Leaving the app while an episode plays puts the player into picture-in-picture. */
    @Test
    public void leavingEntersPictureInPicture() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        DownloadedEpisode.write("[]", 600);
        controller = DownloadedEpisode.openFromMyContents();
        PlayerActivity player = controller.get();
        DownloadedEpisode.await(player, player::isPlaying);
        assertFalse(player.isInPictureInPictureMode());
        controller.userLeaving();
        assertTrue(player.isInPictureInPictureMode());
    }
}
