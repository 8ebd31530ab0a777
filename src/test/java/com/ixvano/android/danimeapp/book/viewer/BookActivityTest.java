package com.ixvano.android.danimeapp.book.viewer;

import static com.ixvano.android.danimeapp.book.library.BookServerRule.comicPack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AppTheme;
import unnamed.BookContentType;
import unnamed.BookViewInfo;
import unnamed.ContentState;
import unnamed.ContentType;
import unnamed.EpubFile;
import unnamed.FontSizeSetting;
import unnamed.FontSizeStep;
import unnamed.PagePosition;
import unnamed.PrerenderCache;
import unnamed.ReadEndInformation;
import unnamed.ReaderBase;
import unnamed.SaleInfo;
import unnamed.StatusHolder;

/** F6, F7: a stored comic opens in the viewer; a stored EPUB novel opens in the viewer, and one tap on a larger font or a theme changes it. */
@RunWith(RobolectricTestRunner.class)
public class BookActivityTest {

    private static void entry(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
    }

    private BookActivity viewer;

    /** Opens the volume as the app does (openByDataType) and shows it in the viewer. */
    private ReaderBase openInViewer(BookViewInfo info) {
        List<Object> opened = new ArrayList<>();
        info.openByDataType(book -> { opened.add(book); return kotlin.Unit.INSTANCE; },
                error -> { opened.add(error); return kotlin.Unit.INSTANCE; });
        shadowOf(Looper.getMainLooper()).idle();
        ReaderBase book = (ReaderBase) opened.get(0);

        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        viewer = Robolectric.buildActivity(BookActivity.class,
                BookActivity.Companion.createIntent(launcher, book, info.getBookPreviousNextInfo(), null)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return book;
    }

    @Test
    public void storedNovelOpensInTheViewer() throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new EpubFile("n1").getEpubPath()))) {
            entry(zip, "mimetype", "application/epub+zip");
            entry(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            entry(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"id\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"id\">n1</dc:identifier><dc:title>Novel</dc:title></metadata>"
                    + "<manifest><item id=\"p1\" href=\"p1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest><spine><itemref idref=\"p1\"/></spine></package>");
            entry(zip, "OEBPS/p1.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>Once.</p></body></html>");
        }
        BookViewInfo info = new BookViewInfo("n1", "", "Novel", "Vol. 1", new StatusHolder("", "", ""), new PagePosition(""),
                ContentType.REFLOW, BookContentType.LIGHT_NOVEL, "t1", "", ContentState.Default.INSTANCE, "", "",
                new ReadEndInformation(), SaleInfo.NotOnSale.INSTANCE);
        ReaderBase book = openInViewer(info);
        assertFalse(viewer.isFinishing());
        assertNotNull(viewer.findViewById(com.ixvano.android.danimeapp.R.id.bookPageView));

        viewer.onFontSizeChanged(FontSizeStep.INCREASE);
        viewer.onThemeChanged(AppTheme.DARK_THEME);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FontSizeSetting.FontSize.LARGER, book.getFontSizeInfo());
        assertEquals(AppTheme.DARK_THEME, book.getTheme());
    }

    /** F6: a stored comic (no CDN URL) reads its page configuration from the stored files. */
    @Test
    public void storedComicOpensInTheViewer() throws Exception {
        new PrerenderCache("m1").writeBytes(comicPack(2), "configuration_pack.json");
        BookViewInfo info = new BookViewInfo("m1", "", "Comic", "Vol. 1", new StatusHolder("", "", ""), new PagePosition(""),
                ContentType.FIX, BookContentType.COMIC, "t1", "", ContentState.Default.INSTANCE, "", "",
                new ReadEndInformation(), SaleInfo.NotOnSale.INSTANCE);
        openInViewer(info);
        assertFalse(viewer.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
