/*
 * Runs a local HTTP server for the whole class and sets the access-point system property to its
 * address. The server answers only the library-listing path, with one bought volume, and sends 404
 * for every other path while recording every path it is asked for. The test calls
 * notifyPurchaseBook on the bridge, polls the book store until a record appears, then checks which
 * API paths were requested.
 */
package com.ixvano.android.danimeapp.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixvano.android.danimeapp.AccessPoint;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.BookContentsStore;

/** A book bought on a store page (JS notifyPurchaseBook) is fetched into the local library. */
@RunWith(RobolectricTestRunner.class)
public class StoreBookPurchaseTest {
    /**
     * Static and copy-on-write because the server's handler threads append paths while the test
     * thread reads them.
     */
    private static final List<String> requests = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    @Rule
    public final StoreRule store = new StoreRule();

    @BeforeClass
    public static void startServer() throws Exception {
        // The library API as the store serves it once the volume is bought.
        byte[] library = ("{\"total_count\":1,\"volumes\":[{\"content_id\":\"B0001\",\"title_id\":\"T01\","
                + "\"book_title\":\"Sea\",\"book_volume_title\":\"Sea 1\",\"book_volume_count\":1,\"purchase_have_status\":1,"
                + "\"book_reading_completed\":0,\"archive_status\":0,\"content_data_type\":\"FIX\","
                + "\"purchase_date_at\":\"2026-01-01 00:00:00\"}]}").getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system choose a free port; the chosen port is read back into the server
        // property below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            boolean list = exchange.getRequestURI().getPath().equals("/api/volume/list_library_all");
            // A length of -1 sends the 404 with no body; the listing is sent with its exact byte
            // length.
            exchange.sendResponseHeaders(list ? 200 : 404, list ? library.length : -1);
            if (list) {
                exchange.getResponseBody().write(library);
            }
            exchange.close();
        });
        server.start();
        System.setProperty(AccessPoint.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
        // Clearing the property keeps later test classes from resolving the server address to this
        // stopped server.
        System.clearProperty(AccessPoint.SERVER_PROPERTY);
    }

    @Test
    public void boughtBookIsFetchedIntoTheLibrary() throws Exception {
        StoreActivity.JavaKicker bridge = store.bridge();
        // Zero records before the call shows that the record counted later comes from the
        // purchase.
        assertEquals(0, new BookContentsStore().countRecords());
        bridge.notifyPurchaseBook();
        // Up to 200 rounds of 25 ms, idling the main looper each time so the fetch's posted
        // results are applied.
        for (int i = 0; i < 200 && new BookContentsStore().countRecords() == 0; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only paths under /api/ are compared, with duplicates removed, so repeated listing calls
        // still pass; any other API path fails the test.
        assertEquals(List.of("/api/volume/list_library_all"), requests.stream().filter(p -> p.startsWith("/api/")).distinct().toList());
        assertEquals(1, new BookContentsStore().countRecords());
    }
}
