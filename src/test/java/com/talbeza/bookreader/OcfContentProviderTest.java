/*
 * Serves book entries through the platform ContentResolver. An in-memory ContentProvider is held
 * weakly by a WeakContentSource, and a CancellableDownload built from it exposes
 * session.session.key, which is prefixed to each entry path to form a URI. Reads go through
 * openAssetFileDescriptor; the page and the 30000-byte entry must come back byte for byte, an
 * unknown path must throw FileNotFoundException, and nothing is served after release.
 */
package com.talbeza.bookreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.ContentProvider;
import unnamed.WeakContentSource;

/** Entries of an opened EPUB are served through the provider's content URIs. */
@RunWith(RobolectricTestRunner.class)
public class OcfContentProviderTest {
    private static final byte[] PAGE = "<html>page</html>".getBytes(StandardCharsets.UTF_8);
    /**
     * The test sets its last byte to 7, so a read that drops the tail no longer matches.
     */
    private static final byte[] MOVIE = new byte[30000];
    private static final Map<String, byte[]> FILES = Map.of("OEBPS/p1.xhtml", PAGE, "OEBPS/m.mp4", MOVIE);

    /**
     * getContentSize returns -1 for a path not in FILES, which the read of none.xhtml relies on to
     * get FileNotFoundException.
     */
    private final ContentProvider book = new ContentProvider() {
        @Override public long getContentSize(String path) {
            byte[] b = FILES.get(path);
            return b == null ? -1 : b.length;
        }
        @Override public InputStream openStream(String path) {
            return new ByteArrayInputStream(FILES.get(path));
        }
        @Override public void close() {}
    };

    /**
     * Opens through the resolver in read mode; try-with-resources closes both the stream and the
     * descriptor.
     */
    private static byte[] read(ContentResolver cr, Uri uri) throws IOException {
        try (AssetFileDescriptor afd = cr.openAssetFileDescriptor(uri, "r");
             InputStream in = afd.createInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void servesEntriesOfARegisteredBookUntilReleased() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MOVIE[29999] = 7;
        WeakContentSource source = new WeakContentSource();
        // The source holds the book only weakly; the test's field keeps it reachable for the whole
        // test.
        source.setContentRef(new WeakReference<>(book));
        CancellableDownload session = new CancellableDownload(context, source);
        ContentResolver cr = context.getContentResolver();

        assertArrayEquals(PAGE, read(cr, Uri.parse(session.session.key + "OEBPS/p1.xhtml")));
        assertArrayEquals(MOVIE, read(cr, Uri.parse(session.session.key + "OEBPS/m.mp4")));
        assertThrows(FileNotFoundException.class,
                () -> read(cr, Uri.parse(session.session.key + "OEBPS/none.xhtml")));

        // After release the same key no longer resolves, so even a known entry is not found.
        session.release();
        assertThrows(FileNotFoundException.class,
                () -> read(cr, Uri.parse(session.session.key + "OEBPS/p1.xhtml")));
    }
}
