/*
 * Tests the library's MediaPlayer, TimedText and Cue under Robolectric. Two tests write a
 * one-second silent WAV file into the cache directory and prepare it: asynchronously with
 * listeners, and synchronously from a HandlerThread. Both advance the main looper's clock between
 * real sleeps while they wait. The other two check parsing: a TimedText built from a Parcel of
 * ints and read through its private styles field, and a Cue converted from an ExoPlayer cue.
 */
package ini.dcm.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Parcel;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J1/J3: a media file given to the player library is prepared by its engine and reported. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MediaPlayerTest {

    /** One second of 8 kHz mono 16-bit silence as a WAV file. */
    private static File writeWav(File dir) throws Exception {
        // 8000 samples of 2 bytes each give 16000 data bytes after the 44-byte header, 16044 bytes
        // in all.
        int samples = 8000;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus 16000 data
        // bytes, 16036.
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        // PCM format 1, one channel, 8000 Hz, byte rate 8000 × 1 × 2 = 16000, block align 2, 16
        // bits per sample.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
        // The sample bytes are left as allocated, all zero.
        b.put("data".getBytes()).putInt(samples * 2);
        File file = new File(dir, "silence.wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }

    @Test
    public void preparesALocalFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MediaPlayer player = new MediaPlayer();
        // One-element arrays let the listener lambdas set flags that the test thread reads.
        final boolean[] prepared = {false};
        final String[] error = {null};
        player.setOnPreparedListener(mp -> prepared[0] = true);
        // Returns true and records what, extra and the throwable, so the assertion message shows
        // why preparation failed.
        player.setOnErrorListener((mp, what, extra, t) -> {
            error[0] = what + "/" + extra + " " + t;
            return true;
        });
        player.setDataSource(context, Uri.fromFile(writeWav(context.getCacheDir())));
        player.prepareAsync();
        // Up to 1000 rounds of a 20 ms sleep plus 50 ms of main looper time; the loop also stops
        // on an error, not only on success.
        for (int i = 0; i < 1000 && !prepared[0] && error[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The player is released before asserting, so a failed assertion does not leave it
        // running.
        player.release();
        assertTrue(String.valueOf(error[0]), prepared[0]);
    }

    @Test
    public void synchronousPrepareReturnsOnALooperThread() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(context, Uri.fromFile(writeWav(context.getCacheDir())));
        HandlerThread caller = new HandlerThread("caller");
        caller.start();
        final boolean[] returned = {false};
        // prepare runs on the caller thread's looper, not the main one; the test checks that it
        // returns within the wait.
        new Handler(caller.getLooper()).post(() -> {
            player.prepare();
            returned[0] = true;
        });
        for (int i = 0; i < 500 && !returned[0]; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The flag is read once before release, so the assertion reflects whether prepare returned
        // during the wait.
        boolean done = returned[0];
        player.release();
        caller.quit();
        assertTrue(done);
    }

    @Test
    public void timedTextStyleKeepsFontSize() throws Exception {
        Parcel parcel = Parcel.obtain();
        for (int v : new int[] {101, 13, 105, 24, 106, 3}) {
            parcel.writeInt(v); // style list: font size 24, font id 3
        }
        // styles is private, so it is read by reflection from the TimedText built on the parcel,
        // before the parcel is recycled.
        java.lang.reflect.Field styles = TimedText.class.getDeclaredField("styles");
        styles.setAccessible(true);
        TimedText.Style style = (TimedText.Style) ((List) styles.get(new TimedText(parcel))).get(0);
        parcel.recycle();
        assertEquals(24, style.fontSize);
        // No window colour was written, so it must stay -1.
        assertEquals(-1, style.windowColor);
    }

    @Test
    public void cueAlignmentFollowsTheHorizontalAnchor() {
        // The line anchor is START and the position anchor, the horizontal one in ExoPlayer's Cue,
        // is END; the converted alignment must follow END as ALIGN_OPPOSITE.
        com.google.android.exoplayer2.text.Cue cue = new com.google.android.exoplayer2.text.Cue.Builder()
                .setText("a")
                .setLineAnchor(com.google.android.exoplayer2.text.Cue.ANCHOR_TYPE_START)
                .setPositionAnchor(com.google.android.exoplayer2.text.Cue.ANCHOR_TYPE_END)
                .build();
        assertEquals(Cue.ALIGN_OPPOSITE, Cue.fromParsedCue(new unnamed.ParsedCue(cue)).getAlignment());
    }
}
