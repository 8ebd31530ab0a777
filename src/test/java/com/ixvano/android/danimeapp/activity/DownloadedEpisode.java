/*
 * Builds the on-disk state of one downloaded episode for player tests. That state is a
 * hand-assembled fragmented MP4 (init segment, sidx index, one moof/mdat pair per fragment), an
 * empty video file, an MPD whose byte ranges point into the audio file, and a Contents row. The
 * open helpers drive My contents to the episode row, tap it and start PlayerActivity from the
 * intent it fires, while await pumps the main looper until a condition holds. write must run
 * first, because writeEarlier copies its files and the open helpers wait for its row.
 */
package com.ixvano.android.danimeapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.contents.Contents;
import com.ixvano.android.danimeapp.util.ContextUtils;
import com.ixvano.android.danimeapp.util.PreferenceHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * A downloaded episode as the download thread leaves it (its Contents row, the MPD and the AAC
 * audio MP4 on local storage), opened from the episode list of My contents. The device's AAC
 * decoder is a test stand-in that turns each access unit into 1024 frames of silence.
 */
final class DownloadedEpisode {
    /**
     * The content id used by the row and by every file path that ContextUtils derives from it.
     */
    static final String ID = "11111001";
    /**
     * Access units per fragment: 8 × 1024 frames at 8000 Hz gives 8192 / 8000 = 1.024 s per
     * fragment.
     */
    private static final int UNITS = 8;

    private DownloadedEpisode() {
    }

    /** Writes the episode (seconds of 8 kHz mono AAC, in fragments of 1.024 s) with the chapters JSON of its contents row. */
    static void write(String chapters, int seconds) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File audio = ContextUtils.getMp4FilePath(app, 0, ID);
        File video = ContextUtils.getMp4FilePath(app, 1, ID);
        // The init segment is ftyp followed by moov; its length fixes where sidx starts, so the
        // MPD byte ranges below are computed from it.
        byte[] init = concat(box("ftyp", ascii("iso6"), ints(0), ascii("iso6dash")), moov());
        ByteArrayOutputStream media = new ByteArrayOutputStream();
        byte[] refs = new byte[0];
        for (int i = 0; i < seconds; i++) {
            byte[] fragment = fragment(i);
            media.write(fragment);
            // Each sidx reference records the fragment's byte size and its duration of 8 × 1024 =
            // 8192 ticks on the 8000-tick timescale.
            refs = concat(refs, ints(fragment.length, UNITS * 1024, 0x90000000));
        }
        // The last int packs 16 reserved bits with the reference count in the low 16 bits, so the
        // count only fits while seconds stays at or below 65535.
        byte[] sidx = box("sidx", ints(0, 1, 8000, 0, 0, seconds), refs);
        Files.write(audio.toPath(), concat(init, sidx, media.toByteArray()));
        Files.write(video.toPath(), new byte[0]);
        // The declared duration is fragments × 1.024 s, so write(chapters, 600) advertises
        // PT614.4S. indexRange covers exactly the sidx bytes that follow the init segment.
        Files.write(ContextUtils.getMpdFilePath(app, ID).toPath(), ("<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\""
                + " type=\"static\" mediaPresentationDuration=\"PT" + seconds * UNITS * 1024 / 8000.0 + "S\" minBufferTime=\"PT1S\"><Period>"
                + "<AdaptationSet mimeType=\"audio/mp4\"><Representation id=\"a\" mimeType=\"audio/mp4\" bandwidth=\"64\""
                + " codecs=\"mp4a.40.2\" audioSamplingRate=\"8000\"><BaseURL>" + audio.getName() + "</BaseURL>"
                + "<SegmentBase indexRange=\"" + init.length + "-" + (init.length + sidx.length - 1) + "\">"
                + "<Initialization range=\"0-" + (init.length - 1) + "\"/></SegmentBase></Representation>"
                + "</AdaptationSet></Period></MPD>").getBytes(StandardCharsets.UTF_8));

        ContentValues values = new ContentValues();
        values.put(Contents.COLUMN_CONTENT_ID, ID);
        values.put(Contents.COLUMN_TITLE, "Episode 1");
        values.put(Contents.COLUMN_SERIES_ID, "11111");
        values.put(Contents.COLUMN_SERIES_TEXT, "Series");
        values.put(Contents.COLUMN_CHAPTERS, chapters);
        values.put(Contents.COLUMN_SKIP_WAIT_TIME, 0);
        values.put(Contents.COLUMN_MIN_TIME_TO_SKIP, 0);
        app.getContentResolver().insert(Contents.CONTENT_URI, values);

        // Registers an AAC decoder in the shadow codec list so the player can find one. Its
        // 64-byte input buffers hold a 4-byte unit with room to spare, and the callback consumes
        // each whole input and emits 2048 zero bytes, which is 1024 frames of 16-bit mono silence.
        MediaFormat aac = new MediaFormat();
        aac.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.aac.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).build()).build());
        ShadowMediaCodec.addDecoder("test.aac.decoder", new ShadowMediaCodec.CodecConfig(64, 2048, (in, out) -> {
            in.position(in.limit());
            out.put(new byte[2048]);
        }));
    }

    /** A second episode of the series (a copy of the written one) downloaded before it: the list shows it below. */
    static void writeEarlier(String id, String title) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // Index 0 is the audio file and 1 the video file, as in write; both are copied from ID so
        // the second id has files of its own on disk.
        for (int i = 0; i < 2; i++) {
            Files.copy(ContextUtils.getMp4FilePath(app, i, ID).toPath(), ContextUtils.getMp4FilePath(app, i, id).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        Files.copy(ContextUtils.getMpdFilePath(app, ID).toPath(), ContextUtils.getMpdFilePath(app, id).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        ContentValues values = new ContentValues();
        // Entry date 2 for ID and 1 for the copy orders the two rows. The update sends only the
        // entry date, and every key is then overwritten or added before the same ContentValues is
        // inserted.
        values.put(Contents.COLUMN_ENTRY_DATE, 2L);
        app.getContentResolver().update(Contents.CONTENT_URI, values, "content_id = ?", new String[] {ID});
        values.put(Contents.COLUMN_ENTRY_DATE, 1L);
        values.put(Contents.COLUMN_CONTENT_ID, id);
        values.put(Contents.COLUMN_TITLE, title);
        values.put(Contents.COLUMN_SERIES_ID, "11111");
        values.put(Contents.COLUMN_SERIES_TEXT, "Series");
        values.put(Contents.COLUMN_CHAPTERS, "[]");
        app.getContentResolver().insert(Contents.CONTENT_URI, values);
    }

    /** Opens My contents on its episode list. */
    static ActivityController<MyContentsActivity> openMyContents() {
        // Saved before the activity is built, so its creation already reads the episode-list
        // showing type.
        new PreferenceHelper(RuntimeEnvironment.getApplication()).save("downloadContentsPageShowingType", 0);
        return Robolectric.buildActivity(MyContentsActivity.class).setup();
    }

    /** Opens My contents on its episode list, taps the episode and starts the player it asks for. */
    static ActivityController<PlayerActivity> openFromMyContents() throws InterruptedException {
        return openFromMyContents(openMyContents(), true);
    }

    /**
     * Taps the episode in My contents once its row shows the episode as unplayed (or, with unplayed false, played)
     * and starts the player it asks for; My contents is paused and stopped behind the full-screen player.
     */
    static ActivityController<PlayerActivity> openFromMyContents(ActivityController<MyContentsActivity> contents,
            boolean unplayed) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Row 1 is the one tapped, so the wait needs at least two list entries and that row's
        // unplayed mark in the wanted state: VISIBLE when unplayed, INVISIBLE when played.
        int mark = unplayed ? View.VISIBLE : View.INVISIBLE;
        ListView list = null;
        // Up to 200 rounds of 50 ms (about 10 s), each draining the main looper and re-reading the
        // ListView. The assertNotNull after the loop only catches a missing list, not a mark that
        // never changed.
        for (int i = 0; i < 200 && (list == null || list.getCount() < 2
                || list.getAdapter().getView(1, null, list).findViewById(R.id.imageView_un_play).getVisibility() != mark); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            list = contents.get().findViewById(android.R.id.list);
        }
        assertNotNull(list);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        contents.pause().stop();
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
    }

    /** Runs the player until wanted holds (or about 30 s pass: a cold JVM loads the player slowly). */
    static void await(PlayerActivity player, java.util.function.BooleanSupplier wanted) throws InterruptedException {
        // Each round sleeps 10 ms of real time and advances the paused main looper by 20 ms, so
        // both background threads and looper-scheduled work move on; 3000 rounds bound the wait.
        for (int i = 0; i < 3000 && !wanted.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        org.junit.Assert.assertTrue("the player never got there", wanted.getAsBoolean());
    }

    /**
     * Builds the init-segment moov for one audio track. It has an mvhd with timescale 1000 and an
     * mdhd with 8000 to match the sample rate. Its sample tables are empty because every sample
     * lives in the fragments, and an mvex/trex marks the file as fragmented, with default sample
     * description 1.
     */
    private static byte[] moov() {
        byte[] matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
        byte[] esds = box("esds", ints(0), new byte[] {3, 25, 0, 1, 0, 4, 17, 0x40, 0x15, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 5, 2, 0x15, (byte) 0x88, 6, 1, 2});
        // The mp4a entry gives 1 channel, 16-bit samples and a rate of 8000 in 16.16 fixed point,
        // matching the MPD's audioSamplingRate.
        byte[] mp4a = box("mp4a", new byte[6], shorts(1, 0, 0), ints(0), shorts(1, 16, 0, 0), ints(8000 << 16), esds);
        byte[] stbl = box("stbl", box("stsd", ints(0, 1), mp4a), box("stts", ints(0, 0)), box("stsc", ints(0, 0)),
                box("stsz", ints(0, 0, 0)), box("stco", ints(0, 0)));
        byte[] minf = box("minf", box("smhd", ints(0, 0)), box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))), stbl);
        byte[] mdia = box("mdia", box("mdhd", ints(0, 0, 0, 8000, 0), shorts(0x55c4, 0)),
                box("hdlr", ints(0, 0), ascii("soun"), new byte[13]), minf);
        byte[] tkhd = box("tkhd", ints(7, 0, 0, 1, 0, 0, 0, 0, 0, 0x01000000), matrix, ints(0, 0));
        return box("moov", box("mvhd", ints(0, 0, 0, 1000, 0, 0x10000), shorts(0x100, 0), new byte[8], matrix,
                new byte[24], ints(2)), box("trak", tkhd, mdia), box("mvex", box("trex", ints(0, 1, 1, 0, 0, 0))));
    }

    /** One second of audio: UNITS access units of 1024 frames, 4 bytes each. */
    private static byte[] fragment(int index) {
        // trun starts with the sample count UNITS and a data offset left at 0 for now, and then
        // gets one (duration 1024, size 4) pair per unit.
        byte[] trun = ints(0x301, UNITS, 0);
        for (int i = 0; i < UNITS; i++) {
            trun = concat(trun, ints(1024, 4));
        }
        // tfdt places fragment index at index × 8192 ticks, so fragment 3 starts at 24576 and the
        // fragments run back to back.
        byte[] traf = box("traf", box("tfhd", ints(0x20000, 1)), box("tfdt", ints(0, index * UNITS * 1024)), box("trun", trun));
        byte[] moof = box("moof", box("mfhd", ints(0, index + 1)), traf);
        // Patches the trun data offset, which is the int just before the UNITS 8-byte entries at
        // the end of moof (68 bytes from its end when UNITS is 8). moof.length + 8 skips the mdat
        // header to reach its payload.
        ByteBuffer.wrap(moof).putInt(moof.length - UNITS * 8 - 4, moof.length + 8);
        // The mdat payload is UNITS × 4 = 32 zero bytes, one 4-byte unit for each trun entry.
        return concat(moof, box("mdat", new byte[UNITS * 4]));
    }

    /**
     * An ISO box is a 4-byte big-endian size that counts the 8-byte header, then the 4-character
     * type, then the body.
     */
    private static byte[] box(String type, byte[]... parts) {
        byte[] body = concat(parts);
        return concat(ints(body.length + 8), ascii(type), body);
    }

    /**
     * ByteBuffer writes big-endian by default, which is the byte order MP4 fields use.
     */
    private static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4);
        for (int value : values) {
            buffer.putInt(value);
        }
        return buffer.array();
    }

    private static byte[] shorts(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 2);
        for (int value : values) {
            buffer.putShort((short) value);
        }
        return buffer.array();
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
