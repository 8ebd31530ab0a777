// Stand-in for the anime store's favourite API (update_display_info, update_favorite), which
// cannot be had here. Registered on a ContentServer, it keeps each title's favourite flag in
// memory, as the store keeps a member's favourites: the display info reports the flag, an update
// sets it from the request's updateType (0 off, 1 on) and answers resultCode 1 with the new flag.
package animeserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FavoriteApi {
    private final Map<String, Integer> mFavorites = new ConcurrentHashMap<>();

    public FavoriteApi(ContentServer server) {
        server.handle("/animestore/rest/update_display_info", exchange -> "{\"favoriteStatus\":"
                + mFavorites.getOrDefault(params(exchange).get("contentId"), 0)
                + ",\"twitterAvailable\":1,\"twitterMessage\":\"\"}");
        server.handle("/animestore/rest/update_favorite", exchange -> {
            Map<String, String> params = params(exchange);
            String type = params.get("updateType");
            if (params.get("contentId") == null || !("0".equals(type) || "1".equals(type))) {
                return "{\"resultCode\":0}";
            }
            mFavorites.put(params.get("contentId"), Integer.parseInt(type));
            return "{\"resultCode\":1,\"favoriteStatus\":" + type + "}";
        });
    }

    public boolean isFavorite(String contentId) {
        return mFavorites.getOrDefault(contentId, 0) == 1;
    }

    /** The query's and the form body's parameters. */
    static Map<String, String> params(HttpExchange exchange) {
        try {
            String query = exchange.getRequestURI().getRawQuery();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> params = new HashMap<>();
            for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            return params;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
