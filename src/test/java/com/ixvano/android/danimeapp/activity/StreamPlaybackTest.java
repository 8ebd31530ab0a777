/*
 * Checks that playback started from the store page's bridge ends in an error dialog when the
 * licence server refuses. The streaming test serves a DASH manifest with Widevine protection and a
 * custom-data endpoint from a temporary content server, then checks both the dialog's code and
 * what the key request carried. The download test inserts a content row and empty local files
 * instead. Both go through openPlayerFromStore, which starts the store, remembers its latest
 * dialog in storeDialog and builds the player from the started intent. errorOf then polls for a
 * dialog other than that one, so it must run after openPlayerFromStore.
 */
package com.ixvano.android.danimeapp.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.os.Looper;

import animeserver.ContentServer;
import licenseserver.RefusingLicenseServer;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;
import com.ixvano.android.danimeapp.ServerRule;
import com.ixvano.android.danimeapp.contents.Contents;
import com.ixvano.android.danimeapp.util.ContextUtils;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.function.Consumer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The store page's "play" opens the player, which asks for the licence (stream: custom data, then the key
 * request through the device's DRM engine) or its meta (download): refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StreamPlaybackTest.SurfaceViewWithSurface.class)
public class StreamPlaybackTest {
    /** Robolectric's SurfaceView holder has no Surface; a device's always has one. */
    @Implements(SurfaceView.class)
    public static class SurfaceViewWithSurface extends ShadowSurfaceView {
        /**
         * One holder per shadowed view; its surface is created once, on a SurfaceTexture, and
         * returned on every call.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            private final Surface surface = new Surface(new SurfaceTexture(0));

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        /**
         * Robolectric calls this in place of the shadow's own getHolder, so the player is handed a
         * holder whose surface is not null.
         */
        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    @Rule
    public final ServerRule servers = new ServerRule();
    /**
     * JUnit makes a new test instance per method, so each test gets its own refusing server and
     * its recorded request fields.
     */
    private final RefusingLicenseServer licenseServer = new RefusingLicenseServer();

    @Test
    public void streamingStopsAtTheRefusedLicence() throws Exception {
        File root = Files.createTempDirectory("cdn").toFile();
        new File(root, "anime").mkdir();
        // The PSSH payload is the content id's bytes; the same array is compared with the key
        // request's body at the end of the test.
        byte[] pssh = PsshAtomUtil.buildPsshAtom(C.WIDEVINE_UUID, "11111001".getBytes("UTF-8"));
        // One 24-minute video adaptation set, with a cenc default KID and a Widevine
        // ContentProtection whose cenc:pssh is the Base64 of the atom above.
        Files.write(new File(root, "anime/1.mpd").toPath(), ("<MPD xmlns:cenc=\"urn:mpeg:cenc:2013\""
                + " mediaPresentationDuration=\"PT24M\"><Period><AdaptationSet mimeType=\"video/mp4\">"
                + "<ContentProtection schemeIdUri=\"urn:mpeg:dash:mp4protection:2011\" value=\"cenc\""
                + " default_KID=\"0123abcd-0123-4567-89ab-0123456789ab\"/>"
                + "<ContentProtection schemeIdUri=\"urn:uuid:" + C.WIDEVINE_UUID + "\">"
                + "<cenc:pssh>" + Base64.getEncoder().encodeToString(pssh) + "</cenc:pssh></ContentProtection>"
                + "<Representation id=\"v\" bandwidth=\"500000\"><BaseURL>1_v.mp4</BaseURL></Representation>"
                + "</AdaptationSet></Period></MPD>").getBytes("UTF-8"));
        ContentServer cdn = new ContentServer(root);
        // The returned base URL is put into the store JSON for both the manifest and the
        // custom-data endpoint.
        String cdnUrl = servers.start(cdn);
        // the store's custom-data API gives the licence server's token
        cdn.handle("/custom", exchange -> "{\"tokenInfo\":\"token-11111001\","
                + "\"expirationDate\":\"2030/01/01 00:00:00\"}");
        // The licence URL is this base with "la" appended, which is why the request path expected
        // below is "/la".
        String license = servers.start(licenseServer);
        // The JSON is URL-encoded before launchStmPlayer receives it, as the store page's bridge
        // call passes it.
        String json = "{\"contentId\":\"11111001\",\"title\":\"Episode 1\",\"mpdUrl\":\"" + cdnUrl + "/anime/1.mpd\","
                + "\"oneTimeKey\":\"otk\",\"customDataUrl\":\"" + cdnUrl + "/custom\",\"licenseUrl\":\"" + license + "la\"}";

        String message = playFromStore(bridge -> bridge.launchStmPlayer(URLEncoder.encode(json, StandardCharsets.UTF_8)));
        // The dialog text is the failure message, so a different error shows what was displayed.
        assertTrue(message, message.contains("(A465-2024"));
        // the key request: the custom data's token as a header, the Widevine PSSH as the body; asked twice (one retry)
        assertEquals("/la", licenseServer.lastPath);
        assertEquals("token-11111001", licenseServer.lastHeaders.getFirst("AcquireLicenseAssertion"));
        assertArrayEquals(pssh, licenseServer.lastBody);
        // Two requests means the refused key request was retried once and then given up.
        assertEquals(2, licenseServer.requestCount);
    }

    @Test
    public void downloadedEpisodeStopsAtTheRefusedLicenceMeta() throws Exception {
        // A downloaded episode needs its row in the contents provider under the same id as the
        // local files created below.
        Application app = RuntimeEnvironment.getApplication();
        ContentValues values = new ContentValues();
        values.put(Contents.COLUMN_CONTENT_ID, "11111001");
        values.put(Contents.COLUMN_TITLE, "Episode 1");
        values.put(Contents.COLUMN_SERIES_ID, "11111");
        app.getContentResolver().insert(Contents.CONTENT_URI, values);
        // The manifest and the mp4 files at indices 0 and 1 are created empty; createNewFile's
        // result is ignored, so files left from an earlier run do no harm.
        for (File file : new File[] {ContextUtils.getMpdFilePath(app, "11111001"),
                ContextUtils.getMp4FilePath(app, 0, "11111001"), ContextUtils.getMp4FilePath(app, 1, "11111001")}) {
            file.createNewFile();
        }
        servers.serve(licenseServer);
        String message = playFromStore(bridge -> bridge.launchLclPlayer("11111001"));
        assertTrue(message, message.contains("(A463-"));
        // Only reaching the licence server is checked here, not how many times it was asked.
        assertTrue(licenseServer.requestCount > 0);
    }

    /** Calls the store page's bridge, follows it to the player and returns the error the player shows. */
    static String playFromStore(Consumer<StoreActivity.JavaKicker> call) throws Exception {
        // Returns the message of the first dialog the player shows that is not the store's own.
        return errorOf(openPlayerFromStore(call).get());
    }

    static ActivityController<PlayerActivity> openPlayerFromStore(Consumer<StoreActivity.JavaKicker> call) {
        // setup() runs the store through create, start and resume, so its bridge can be used at
        // once.
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        call.accept(store.new JavaKicker());
        // Running the main looper's queue lets the bridge's posted work start the player before
        // the intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the player was not started", intent);
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());

        // The store may already show a dialog; it is kept, possibly null, so errorOf does not
        // mistake it for the player's error.
        storeDialog = ShadowAlertDialog.getLatestAlertDialog();
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
    }

    /**
     * Written by openPlayerFromStore and read by errorOf; static, so only the latest store's
     * dialog is remembered.
     */
    private static AlertDialog storeDialog;

    static String errorOf(PlayerActivity player) throws Exception {
        AlertDialog dialog = null;
        // At most 200 rounds: a real 25 ms sleep lets background threads advance, then the main
        // looper moves 100 ms of simulated time. That is about 5 s of wall time and 20 s of looper
        // time before giving up.
        for (int i = 0; i < 200 && dialog == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            // A dialog equal to storeDialog counts as none, so the loop keeps waiting for the
            // player's own.
            dialog = dialog == storeDialog ? null : dialog;
        }
        assertNotNull("no error shown", dialog);
        // String.valueOf turns a null message into "null", so the contains checks fail with a
        // readable message instead of throwing.
        return String.valueOf(shadowOf(dialog).getMessage());
    }
}
