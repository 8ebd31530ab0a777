// Stand-in for the error-log server (error_log_server, .../animestore/rest/error_log), which
// cannot be had here. It runs on this machine and takes each uploaded log: a zip whose one entry is
// the name in the x-danime-log-file-name header plus ".log". It keeps the names of the logs it
// took and answers 200; anything else (no header, no zip, another entry) gets 400. It reads no
// entry's content (the app encrypts it).
package errorlogserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import localserver.LocalServer;

public class ErrorLogServer extends LocalServer {
    public static final String PATH = "/animestore/rest/error_log";

    /** The file names of the logs taken, in the order they came. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    @Override
    protected void createContexts(HttpServer server) {
        server.createContext(PATH, this::take);
    }

    private void take(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestHeaders().getFirst("x-danime-log-file-name");
        boolean taken = false;
        try (InputStream in = exchange.getRequestBody(); ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry = zip.getNextEntry();
            if ("POST".equals(exchange.getRequestMethod()) && name != null && entry != null
                    && entry.getName().equals(name + ".log") && zip.getNextEntry() == null) {
                received.add(name);
                taken = true;
            }
        }
        exchange.sendResponseHeaders(taken ? 200 : 400, -1);
        exchange.close();
    }
}
