package com.ixvano.android.danimeapp.book.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvano.android.danimeapp.activity.StoreActivity;
import com.ixvano.android.danimeapp.activity.StoreRule;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import unnamed.BookContentsStore;
import unnamed.ContentMeta;
import unnamed.ReadingPositionRecord;

/**
 * From the store: two books bought one after the other (JS notifyPurchaseBook) sync the library
 * at once. The sync that inserts a volume the other has just stored fails; the other still stores
 * every volume, and the database keeps answering (the failed sync held its transaction open).
 */
@RunWith(RobolectricTestRunner.class)
public class LibrarySyncTest {
    @ClassRule
    public static final BookServerRule server = new BookServerRule(s -> {
        for (int i = 0; i < 600; i++) {
            s.addVolume("v" + i, "t" + i / 10, "Series " + i / 10, i % 10 + 1);
        }
    });
    @Rule public final StoreRule store = new StoreRule();

    @Test
    public void twoPurchasesSyncEveryVolume() throws Exception {
        StoreActivity.JavaKicker bridge = store.bridge();
        bridge.notifyPurchaseBook();
        bridge.notifyPurchaseBook();
        int count = 0;
        for (long end = System.currentTimeMillis() + 30000; count < 600 && System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
            count = CompletableFuture.supplyAsync(() -> new BookContentsStore().countRecords()).get(10, TimeUnit.SECONDS);
        }
        assertEquals(600, count);
    }

    /** The sync's merge: a server position that extends the stored one is a new position. */
    @Test
    public void extendedPositionIsChanged() {
        assertTrue(new ReadingPositionRecord("v1", "page=12", new ContentMeta()).isPositionChanged("page=123"));
    }
}
