// Shared start and stop of the stand-in servers under stubs/java (no stand-in itself): each one is
// a JDK HttpServer (an HttpsServer for a stand-in that speaks https) on a free port of 127.0.0.1.
// A stand-in adds its paths in createContexts; start() starts it and gives its address, stop()
// ends it.
package localserver;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public abstract class LocalServer {
    private HttpServer server;

    /** The new server, not started yet: plain HTTP unless the stand-in speaks https. */
    protected HttpServer create(InetSocketAddress address) throws IOException {
        return HttpServer.create(address, 0);
    }

    /** Adds the stand-in's paths (and what else it needs before it starts) to the new server. */
    protected abstract void createContexts(HttpServer server) throws Exception;

    /** Starts on a free port of this machine and returns its address (url()). */
    public String start() throws Exception {
        server = create(new InetSocketAddress("127.0.0.1", 0));
        createContexts(server);
        server.start();
        return url();
    }

    /** "http://127.0.0.1:port" ("https://" for an HttpsServer), e.g. the address to give -Ddanimeapp.server. */
    public String url() {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }
}
