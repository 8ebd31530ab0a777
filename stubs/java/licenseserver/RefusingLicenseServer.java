// Stand-in for the CypherDRM licence server and its authentication server, which cannot be had
// here. It runs on this machine and answers every request with a refusal: the licence server's
// "error" result with status 392 (not purchased; LicenseServerClient reports 623) and the
// authentication server's status 201 (not purchased; AuthClient reports 702). It issues no
// licence, key or auth URL, so nothing passes the licence check through it. It keeps the last
// request it refused (path, headers, body).
package licenseserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import localserver.LocalServer;

public class RefusingLicenseServer extends LocalServer {
    public static final String REFUSAL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<response><result>error</result><description>392</description>"
            + "<status>201</status></response>";

    public volatile int requestCount;
    public volatile String lastPath;
    public volatile Headers lastHeaders;
    public volatile byte[] lastBody;

    @Override
    protected void createContexts(HttpServer server) {
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                InputStream in = exchange.getRequestBody();
                lastBody = in.readAllBytes();
                lastHeaders = exchange.getRequestHeaders();
                lastPath = exchange.getRequestURI().getPath();
                requestCount++;
                byte[] body = REFUSAL.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
    }

    /** The URL to give the client (start() returns it). */
    @Override
    public String url() {
        return super.url() + "/";
    }
}
