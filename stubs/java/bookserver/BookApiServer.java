// Stand-in for the book store's API server (the paths of res/xml/access_point_billing.xml), which
// cannot be had here. It runs on this machine and keeps the library in memory: each volume is one
// JSON object with the keys that unnamed.VolumeJsonParser reads. It pages the library list, filters
// it by title, gives one volume's detail (its title id), marks volumes read (PUT) or unread
// (DELETE), keeps the last reading position of each volume, archives volumes and titles, hands out
// a volume's viewer data (content_url on this server, position, previous/next volume) and serves
// the files put under content as that content_url's CDN.
package bookserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import localserver.LocalServer;

/**
 * Answers every path through one synchronized handler, so requests run one at a time against the
 * public lists and map that callers can fill and read. Request bodies are dropped, and input comes
 * only from the URL-decoded query, with comma-separated id lists. find returns volumes in library
 * order, so read_status pairs action_unixtimes with the matches in that order, while
 * latest_viewer_position pairs each position with its id's place in volume_ids. Unmatched ids give
 * 404, except in read_status. A JSONException becomes a 500 with its message, and other paths are
 * served from content under /content/ or get 404.
 */
public class BookApiServer extends LocalServer {
    /** The library, in list order. */
    public final List<JSONObject> volumes = new ArrayList<>();
    /** The CDN's files, by path under /content/ (e.g. "v1/configuration_pack.json"). */
    public final Map<String, byte[]> content = new HashMap<>();
    /** Method and path of each request received, e.g. "PUT /api/volume/archive". */
    public final List<String> requests = new ArrayList<>();

    private static final String[] TEXT_KEYS = {"free_volume_id", "free_volume_title_id", "book_title_kana",
        "episode_name", "thumbnail_url", "book_thumbnail_filepath", "book_reading_completed_update_at",
        "set_position", "set_position_update_at", "display_limit_at", "free_volume_end_time",
        "book_introduction_text_short", "book_introduction_text_long", "next_content_id", "previous_content_id",
        "volume_detail_url_content", "volume_detail_url_vol", "end_time", "sale_end_time",
        "last_read_unixtime", "published_date"};

    /** Adds a purchased volume of a title to the library and returns it for more keys. */
    public JSONObject addVolume(String contentId, String titleId, String title, int number) throws JSONException {
        JSONObject v = new JSONObject();
        for (String key : TEXT_KEYS) {
            v.put(key, "");
        }
        v.put("content_id", contentId).put("title_id", titleId)
                .put("book_title", title).put("book_volume_title", title + " " + number)
                .put("book_volume_count", number).put("purchase_have_status", 1)
                .put("book_reading_completed", 0).put("archive_status", 0)
                .put("content_data_type", "FIX").put("purchase_date_at", "2026-01-01 00:00:00");
        volumes.add(v);
        return v;
    }

    @Override
    protected void createContexts(HttpServer server) {
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (JSONException e) {
                reply(exchange, 500, "{\"error\":\"" + e.getMessage() + "\"}");
            }
        });
    }

    private synchronized void handle(HttpExchange exchange) throws IOException, JSONException {
        InputStream in = exchange.getRequestBody();
        while (in.read() != -1) {
            // the body is not used: every request carries its data in the query
        }
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        requests.add(method + " " + path);
        switch (path) {
            case "/api/volume/list_library_all":
                list(exchange, q);
                return;
            case "/api/volume/read_status":
                List<JSONObject> marked = find(q.get("volume_ids"), "content_id");
                String[] times = q.getOrDefault("action_unixtimes", "").split(",");
                for (int i = 0; i < marked.size(); i++) {
                    marked.get(i).put("book_reading_completed", "DELETE".equals(method) ? 0 : 2)
                            .put("last_read_unixtime", i < times.length ? times[i] : "");
                }
                reply(exchange, 200, "{}");
                return;
            case "/api/volume/archive":
                archive(exchange, find(q.get("volume_ids"), "content_id"));
                return;
            case "/api/title/list_archive":
                archive(exchange, find(q.get("title_ids"), "title_id"));
                return;
            case "/api/volume/viewer":
                viewer(exchange, find(q.get("volume_id"), "content_id"));
                return;
            case "/api/volume/viewer/latest_viewer_position":
                List<JSONObject> read = find(q.get("volume_ids"), "content_id");
                List<String> ids = Arrays.asList(q.getOrDefault("volume_ids", "").split(","));
                String[] positions = q.getOrDefault("positions", "").split(",", -1);
                String[] at = q.getOrDefault("action_unixtimes", "").split(",", -1);
                for (JSONObject v : read) {
                    int i = ids.indexOf(v.getString("content_id"));
                    v.put("set_position", i < positions.length ? positions[i] : "")
                            .put("set_position_update_at", i < at.length ? at[i] : "");
                }
                reply(exchange, read.isEmpty() ? 404 : 200, read.isEmpty() ? "{\"error\":\"not found\"}" : "{}");
                return;
            case "/api/volume/detail":
                List<JSONObject> detail = find(q.get("volume_id"), "content_id");
                reply(exchange, detail.isEmpty() ? 404 : 200, detail.isEmpty() ? "{\"error\":\"not found\"}"
                        : new JSONObject().put("volume", new JSONObject(detail.get(0).toString())
                                .put("title", new JSONObject().put("id", detail.get(0).getString("title_id")))).toString());
                return;
            default:
                byte[] file = path.startsWith("/content/") ? content.get(path.substring(9)) : null;
                if (file != null) {
                    exchange.sendResponseHeaders(200, file.length);
                    exchange.getResponseBody().write(file);
                    exchange.close();
                    return;
                }
                reply(exchange, 404, "{\"error\":\"no such api: " + path + "\"}");
        }
    }

    private void list(HttpExchange exchange, Map<String, String> q) throws IOException, JSONException {
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject v : volumes) {
            if (!q.containsKey("title_id") || q.get("title_id").equals(v.optString("title_id"))) {
                all.add(v);
            }
        }
        int offset = Math.min(all.size(), Integer.parseInt(q.getOrDefault("offset", "0")));
        int limit = Integer.parseInt(q.getOrDefault("limit", "1000"));
        JSONArray page = new JSONArray();
        for (JSONObject v : all.subList(offset, Math.min(all.size(), offset + limit))) {
            page.put(v);
        }
        reply(exchange, 200, new JSONObject().put("volumes", page).put("total_count", all.size())
                .put("api_version", 1).toString());
    }

    private void archive(HttpExchange exchange, List<JSONObject> found) throws IOException, JSONException {
        for (JSONObject v : found) {
            v.put("archive_status", 1);
        }
        reply(exchange, found.isEmpty() ? 404 : 200, found.isEmpty() ? "{\"error\":\"not found\"}" : "{}");
    }

    private void viewer(HttpExchange exchange, List<JSONObject> found) throws IOException, JSONException {
        if (found.isEmpty()) {
            reply(exchange, 404, "{\"error\":\"not found\"}");
            return;
        }
        JSONObject v = found.get(0);
        reply(exchange, 200, new JSONObject().put("content_url", url() + "/content/" + v.getString("content_id"))
                .put("latest_viewer_position", v.optString("set_position"))
                .put("inhibit_read", false)
                .put("prev_volume_id", v.optString("previous_content_id"))
                .put("next_volume_id", v.optString("next_content_id")).toString());
    }

    private List<JSONObject> find(String ids, String key) {
        List<JSONObject> found = new ArrayList<>();
        List<String> wanted = ids == null ? new ArrayList<>() : Arrays.asList(ids.split(","));
        for (JSONObject v : volumes) {
            if (wanted.contains(v.optString(key))) {
                found.add(v);
            }
        }
        return found;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
