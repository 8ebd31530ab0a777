// Stand-in for the anime store's content CDN, which cannot be had here. It runs on a free port of
// this machine and serves the files under a root folder by their path (MPD manifests, audio and
// video MP4, images), with Content-Length, an ETag and byte ranges ("Range: bytes=N-") so that a
// broken download can be resumed. A path that is no file gets 404; a file is served to GET (and
// HEAD) only, other methods get 405 as from a static file host. handle(path, reply) lets a
// caller add other paths of the store's API on the same server.
package animeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import localserver.LocalServer;

public class ContentServer extends LocalServer {
    private final File mRoot;
    private final Map<String, Function<HttpExchange, String>> mApis = new ConcurrentHashMap<>();

    public ContentServer(File root) {
        mRoot = root;
    }

    @Override
    protected void createContexts(HttpServer server) {
        server.createContext("/", this::serve);
    }

    /** Answers requests to path with the text that reply makes (JSON, 200). */
    public void handle(String path, Function<HttpExchange, String> reply) {
        mApis.put(path, reply);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Function<HttpExchange, String> api = mApis.get(path);
        if (api != null) {
            byte[] body = api.apply(exchange).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            send(exchange, 200, body, 0, body.length);
            return;
        }
        if (!"GET".equals(exchange.getRequestMethod()) && !"HEAD".equals(exchange.getRequestMethod())) {
            send(exchange, 405, new byte[0], 0, 0);
            return;
        }
        File file = new File(mRoot, path);
        if (!file.isFile() || !file.getCanonicalPath().startsWith(mRoot.getCanonicalPath())) {
            send(exchange, 404, new byte[0], 0, 0);
            return;
        }
        byte[] data = new byte[(int) file.length()];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.readFully(data);
        }
        String etag = "\"" + data.length + "-" + file.lastModified() + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        String range = exchange.getRequestHeaders().getFirst("Range");
        String ifMatch = exchange.getRequestHeaders().getFirst("If-Match");
        if (ifMatch != null && !ifMatch.equals(etag)) {
            send(exchange, 412, new byte[0], 0, 0);
        } else if (range != null && range.matches("bytes=\\d+-")) {
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from >= data.length) {
                send(exchange, 416, new byte[0], 0, 0);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            send(exchange, 206, data, from, data.length - from);
        } else {
            send(exchange, 200, data, 0, data.length);
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] data, int from, int length) throws IOException {
        exchange.sendResponseHeaders(code, length == 0 ? -1 : length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data, from, length);
        }
    }
}
