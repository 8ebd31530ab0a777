package com.ixvano.android.danimeapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import animeserver.ContentServer;

import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.recommend.NoNextRecommendLayout;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * An episode with no next one and a related-comics API: the player asks that API (here a local
 * server) and hands the comics to the end-of-episode (no next episode) view. Streaming stops at the
 * refused licence, so the episode itself never plays to its end here; "next" past it shows that view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StreamPlaybackTest.SurfaceViewWithSurface.class)
public class PlayerRecommendTest {
    private final ContentServer server = new ContentServer(new File("."));

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void relatedComicsReachTheNoNextView() throws Exception {
        String base = server.start();
        List<String> requests = new ArrayList<>();
        server.handle("/books", exchange -> {
            requests.add(exchange.getRequestMethod());
            return "{\"titles\":[{\"id\":\"b1\",\"name\":\"Comic One\",\"thumbnail_url\":\"" + base + "/b1.png\","
                    + "\"title_detail_url\":\"" + base + "/title/b1\"}]}";
        });
        String json = "{\"contentId\":\"11111001\",\"title\":\"Episode 1\",\"mpdUrl\":\"" + base + "/1.mpd\","
                + "\"oneTimeKey\":\"k\",\"customDataUrl\":\"" + base + "/custom\",\"licenseUrl\":\"" + base + "/la\","
                + "\"animeRecommendInfoTitle\":\"Recommended\",\"recommendContentInfo\":[{\"recommendTitle\":\"Other\","
                + "\"imageUrl\":\"" + base + "/o.png\",\"contentInfoUri\":\"" + base + "/o\"}],"
                + "\"bookRecommendInfoTitle\":\"Comics\",\"bookRecommendInfoUri\":\"" + base + "/books\"}";
        PlayerActivity player = StreamPlaybackTest.openPlayerFromStore(
                bridge -> bridge.launchStmPlayer(URLEncoder.encode(json, StandardCharsets.UTF_8))).get();
        StreamPlaybackTest.errorOf(player);
        NoNextRecommendLayout layout = player.findViewById(R.id.no_next_recommend_layout);
        for (int i = 0; i < 100 && layout.getRelatedBookViewModel() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("GET"), requests);
        assertFalse(player.getMPresenter().isGoToNextContent());
        assertNotNull(layout.getRelatedBookViewModel());
        assertEquals("Comics", layout.getRelatedBookViewModel().getTitle());

        // "next" past the last episode ends it on the end screen: both end views draw the dark backdrop
        player.findViewById(R.id.next).performClick();
        for (int i = 0; i < 100 && layout.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, layout.getVisibility());
        int dark = player.getColor(R.color.player_end_of_playback_background);
        for (View end : new View[] {layout, player.findViewById(R.id.next_recommend_layout)}) {
            assertEquals(dark, ((ColorDrawable) end.getBackground()).getColor());
        }
    }
}
