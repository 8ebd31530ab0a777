/*
 * Opens the player from the store bridge with a stream description in JSON, then presses the
 * favourite button. It checks both the title's state in FavoriteApi on the local content server
 * and the button's selected state. The server is served through ServerRule before the player
 * starts, and the polling loop gives the request time to finish.
 */
package com.ixvano.android.danimeapp.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import animeserver.ContentServer;
import animeserver.FavoriteApi;

import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.ServerRule;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The player's favourite button marks the title on the store server and shows it selected. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StreamPlaybackTest.SurfaceViewWithSurface.class)
public class PlayerFavoriteTest {
    @Rule
    public final ServerRule servers = new ServerRule();
    /**
     * Serves from the working directory. FavoriteApi is attached to it before servers.serve makes
     * it reachable.
     */
    private final ContentServer server = new ContentServer(new File("."));

    @Test
    public void favouriteButtonMarksTheTitle() throws Exception {
        FavoriteApi favorites = new FavoriteApi(server);
        servers.serve(server);
        String json = "{\"contentId\":\"11111001\",\"title\":\"Episode 1\",\"mpdUrl\":\"m\",\"oneTimeKey\":\"k\","
                + "\"customDataUrl\":\"c\",\"licenseUrl\":\"l\"}";
        // The JSON is URL-encoded as UTF-8 before being passed as the bridge argument, as a page
        // would pass it.
        PlayerActivity player = StreamPlaybackTest.openPlayerFromStore(
                bridge -> bridge.launchStmPlayer(URLEncoder.encode(json, StandardCharsets.UTF_8))).get();
        StreamPlaybackTest.errorOf(player);
        View button = player.findViewById(R.id.favorite);
        // The button must be usable before the click, so a selected state afterwards comes from
        // the click.
        assertTrue(button.isEnabled());
        button.performClick();
        // Polls up to 100 rounds, each sleeping 20 ms of real time and advancing the looper by 50
        // ms, until the button turns selected.
        for (int i = 0; i < 100 && !button.isSelected(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(favorites.isFavorite("11111001"));
        assertTrue(button.isSelected());
    }
}
