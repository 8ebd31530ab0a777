package com.ixvano.android.danimeapp.book.viewer;

import static com.ixvano.android.danimeapp.book.library.BookLibraryActivityTest.waitFor;
import static com.ixvano.android.danimeapp.book.library.BookServerRule.comicPack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.book.library.BookServerRule;
import com.ixvano.android.danimeapp.book.toc.BookComicTocActivity;
import com.talbeza.bookreader.BookPageView;
import com.talbeza.bookreader.TapListener;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.welvimex.android.mars.core.MarsView;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AppTheme;
import unnamed.BookContentType;
import unnamed.BookTocItem;
import unnamed.BookViewInfo;
import unnamed.ContentState;
import unnamed.ContentType;
import unnamed.DaniMeError;
import unnamed.EpubFile;
import unnamed.FontSizeSetting;
import unnamed.FontSizeStep;
import unnamed.PageDirection;
import unnamed.PageLayoutCalculator;
import unnamed.PagePosition;
import unnamed.PrerenderCache;
import unnamed.ReadEndInformation;
import unnamed.ReaderBase;
import unnamed.SaleInfo;
import unnamed.StatusHolder;

/** A stored comic opens in the viewer, and its table of contents moves it to a chapter; a stored EPUB novel opens in the viewer, and one tap on a larger font or a theme changes it. */
@RunWith(RobolectricTestRunner.class)
public class BookActivityTest {

    private static void entry(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
    }

    private ActivityController<BookActivity> controller;
    private BookActivity viewer;

    /** The book API server on this machine, which knows no volume: its viewer API answers "not found". */
    @ClassRule
    public static final BookServerRule server = new BookServerRule(s -> { });

    /** The viewer is closed within the test, so no answer of its background work reaches a later test's screen. */
    @After
    public void closeViewer() {
        if (controller != null) {
            viewer.finish();
            controller.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens the volume as the app does (openByDataType) and shows it in the viewer. */
    private ReaderBase openInViewer(BookViewInfo info) {
        List<Object> opened = new ArrayList<>();
        info.openByDataType(book -> { opened.add(book); return kotlin.Unit.INSTANCE; },
                error -> { opened.add(error); return kotlin.Unit.INSTANCE; });
        shadowOf(Looper.getMainLooper()).idle();
        if (opened.get(0) instanceof DaniMeError) {
            fail("not opened: " + ((DaniMeError) opened.get(0)).getErrorCode());
        }
        ReaderBase book = (ReaderBase) opened.get(0);

        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        controller = Robolectric.buildActivity(BookActivity.class,
                BookActivity.Companion.createIntent(launcher, book, info.getBookPreviousNextInfo(), null)).setup();
        viewer = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        return book;
    }

    /** Stores a one-chapter EPUB novel under {@code id} and opens it in the viewer. */
    private ReaderBase openStoredNovel(String id) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new EpubFile(id).getEpubPath()))) {
            entry(zip, "mimetype", "application/epub+zip");
            entry(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            entry(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"id\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"id\">" + id + "</dc:identifier><dc:title>Novel</dc:title></metadata>"
                    + "<manifest><item id=\"p1\" href=\"p1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest><spine><itemref idref=\"p1\"/></spine></package>");
            entry(zip, "OEBPS/p1.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>Once.</p></body></html>");
        }
        BookViewInfo info = new BookViewInfo(id, "", "Novel", "Vol. 1", new StatusHolder("", "", ""), new PagePosition(""),
                ContentType.REFLOW, BookContentType.LIGHT_NOVEL, "t1", "", ContentState.Default.INSTANCE, "", "",
                new ReadEndInformation(), SaleInfo.NotOnSale.INSTANCE);
        return openInViewer(info);
    }

    @Test
    public void storedNovelOpensInTheViewer() throws Exception {
        ReaderBase book = openStoredNovel("n1");
        assertFalse(viewer.isFinishing());
        assertNotNull(viewer.findViewById(R.id.bookPageView));

        viewer.onFontSizeChanged(FontSizeStep.INCREASE);
        viewer.onThemeChanged(AppTheme.DARK_THEME);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FontSizeSetting.FontSize.LARGER, book.getFontSizeInfo());
        assertEquals(AppTheme.DARK_THEME, book.getTheme());
    }

    /** A novel blocked at its first page shows no end-of-read view; blocked at its last page it shows it, as a comic does. */
    @Test
    public void novelShowsTheEndOfReadViewOnlyAtItsLastPage() throws Exception {
        openStoredNovel("n3");
        BookPageView pageView = viewer.findViewById(R.id.bookPageView);
        MarsView mars = null;
        for (int i = 0; i < pageView.getChildCount(); i++) {
            if (pageView.getChildAt(i) instanceof MarsView) {
                mars = (MarsView) pageView.getChildAt(i);
            }
        }
        Field field = MarsView.class.getDeclaredField("movingBlockListener");
        field.setAccessible(true);
        MarsView.C blocked = (MarsView.C) field.get(mars);
        ViewGroup endOfRead = viewer.findViewById(R.id.endOfReadView);

        blocked.a(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, endOfRead.getChildCount());
        blocked.b(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(endOfRead.getChildCount() > 0);
    }

    /**
     * The viewer's menu → Contents lists the pack's chapters ("Dawn" on page 1, "Dusk" on page 3, from the content
     * files' PageToBookmark); a tap on "Dusk" moves the viewer to its page ("c") and closes the list. The list is
     * dialog-themed, so the viewer is paused while it shows and resumed after it closes, and stays on page 3.
     */
    @Test
    public void contentsListTheChaptersAndATapMovesThere() throws Exception {
        // The menu's Contents button opens the table of contents.
        BookPageView pageView = openThreePagesWithMenu("m2", "", ",\"PageToBookmark\":[[0,1,\"Dawn\"]]",
                ",\"PageToBookmark\":[[0,1,\"Dusk\"]]", ContentType.FIX);
        viewer.findViewById(R.id.book_header_toc).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent contents = shadowOf(viewer).getNextStartedActivity();
        controller.pause();
        BookComicTocActivity toc = Robolectric.buildActivity(BookComicTocActivity.class, contents).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup rows = toc.findViewById(R.id.book_toc_list);
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            listed.add(((TextView) rows.getChildAt(i).findViewById(R.id.book_toc_dialog_list_item_title)).getText().toString());
        }
        assertEquals("[Dawn, Dusk]", listed.toString());
        Map<String, String> pages = new TreeMap<>();
        for (Object item : ((Map<?, ?>) contents.getSerializableExtra("bookComicTocItem")).keySet()) {
            pages.put(((BookTocItem) item).getTitle(), ((BookTocItem) item).getPageLabel());
        }
        assertEquals("{Dawn=1, Dusk=3}", pages.toString());

        rows.getChildAt(1).findViewById(R.id.book_toc_dialog_list_item_link_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toc.isFinishing());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[c]", shownPage(pageView));
        assertEquals("3", ((TextView) viewer.findViewById(R.id.book_page_count_current)).getText().toString());
    }

    /** A stored comic whose page has no FixedLayoutSpec, and a link no Href, opens in the viewer at that page. */
    @Test
    public void comicWithoutLayoutSpecOrLinkHrefOpens() {
        new PrerenderCache("m7").writeBytes(("{\"configuration\":{\"contents\":[{\"file\":\"a\",\"type\":\"jpeg\"}]},\"a\":{\"FileLinkInfo\":"
                + "{\"PageCount\":1,\"PageLinkInfoList\":[{\"Page\":{\"LinkList\":[{\"Link\":{}}]}}]}}}").getBytes(), "configuration_pack.json");
        openInViewer(new BookViewInfo("m7", "", "Comic", "Vol. 1", new StatusHolder("", "", ""), new PagePosition(""),
                ContentType.FIX, BookContentType.COMIC, "t1", "", ContentState.Default.INSTANCE, "", "",
                new ReadEndInformation(), SaleInfo.NotOnSale.INSTANCE));
        assertEquals("[a]", shownPage(viewer.findViewById(R.id.bookPageView)));
    }

    /**
     * The viewer opens the next volume (prepareBookActivity starts a new viewer and finishes itself); the host
     * pauses the old viewer, creates, starts and resumes the new one, and only then stops and destroys the old one.
     * The new volume's slider still moves it to its last page.
     */
    @Test
    public void nextVolumeMovesByItsSliderOnceThePreviousViewerIsGone() throws Exception {
        openThreePagesWithMenu("m5", "", "", "", ContentType.FIX);
        ActivityController<BookActivity> previous = controller;
        viewer.finish();
        previous.pause();
        openThreePagesWithMenu("m6", "", "", "", ContentType.FIX);
        previous.stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[c]", dragSlider(R.id.portrait_horizontal_page_slider_area, 0.9f, 0.5f));
    }

    /**
     * Opens a stored 3-page comic (pages a, b, c, one file each; the pack's configuration begins with {@code direction},
     * and pages a and c end with {@code aEnd}, {@code cEnd}) and shows the viewer's menu with a tap on the page's centre.
     */
    private BookPageView openThreePagesWithMenu(String id, String direction, String aEnd, String cEnd, ContentType type) {
        String page = "\"FileLinkInfo\":{\"PageCount\":1},\"FixedLayoutSpec\":{\"PageSide\":0,\"RenditionLayout\":0,"
                + "\"DeviceOrientation\":0,\"RenditionSpread\":0,\"AccessOrientation\":0,\"AccessScroll\":0}";
        new PrerenderCache(id).writeBytes(("{\"configuration\":{" + direction + "\"contents\":[{\"file\":\"a\",\"type\":\"jpeg\",\"index\":1},"
                + "{\"file\":\"b\",\"type\":\"jpeg\",\"index\":2},{\"file\":\"c\",\"type\":\"jpeg\",\"index\":3}]},"
                + "\"a\":{" + page + aEnd + "},\"b\":{" + page + "},\"c\":{" + page + cEnd + "}}").getBytes(), "configuration_pack.json");
        openInViewer(new BookViewInfo(id, "", "Comic", "Vol. 2", new StatusHolder("", "", ""), new PagePosition(""),
                type, BookContentType.COMIC, "t1", "", ContentState.Default.INSTANCE, "", "",
                new ReadEndInformation(), SaleInfo.NotOnSale.INSTANCE));
        BookPageView pageView = viewer.findViewById(R.id.bookPageView);
        viewer.onTapped(new TapListener.TapEvent(pageView.getWidth() / 2f, pageView.getHeight() / 2f, TapListener.TapTargetType.NONE));
        shadowOf(Looper.getMainLooper()).idle();
        return pageView;
    }

    /** The viewer's current position, as the list the page view reports. */
    private static String shownPage(BookPageView pageView) {
        List<Object> position = new ArrayList<>();
        pageView.requestCurrentPosition(position::add);
        return position.toString();
    }

    /** Opens the 3-page comic ({@code direction} begins its configuration) with its menu and drags the slider of {@code area}. */
    private String dragSlider(String direction, ContentType type, int area, float x, float y) throws Exception {
        openThreePagesWithMenu("m3", direction, "", "", type);
        return dragSlider(area, x, y);
    }

    /** Drags the shown slider of {@code area} from its start to the point {@code x}, {@code y} (fractions of its size); gives the viewer's page. */
    private String dragSlider(int area, float x, float y) {
        BookPageView pageView = viewer.findViewById(R.id.bookPageView);
        View slider = viewer.findViewById(area).findViewById(R.id.page_slider);
        assertTrue(slider.isShown());
        x *= slider.getWidth();
        y *= slider.getHeight();
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        return shownPage(pageView);
    }

    /** A webtoon is read downwards, so its page slider stands at the right edge and a drag down its height moves the viewer. */
    @Test
    public void webtoonSliderMovesDownItsHeight() throws Exception {
        assertEquals("[c]", dragSlider("", ContentType.WEBTOON, R.id.vertical_page_slider_area, 0.5f, 0.9f));
    }

    /** A right-to-left comic's slider runs right to left: its left end is the last page. */
    @Test
    public void rightToLeftSliderEndsOnTheLeft() throws Exception {
        assertEquals("[c]", dragSlider("\"page-progression-direction\":\"rtl\",", ContentType.FIX,
                R.id.portrait_horizontal_page_slider_area, 0.1f, 0.5f));
    }

    /**
     * After a drag of the slider to page 3, Contents opened and closed unused leaves the viewer on page 3. The
     * list is dialog-themed, so the viewer is paused while it shows and resumed after it closes.
     */
    @Test
    public void contentsClosedUnusedKeepsTheSliderPage() throws Exception {
        assertEquals("[c]", dragSlider("", ContentType.FIX, R.id.portrait_horizontal_page_slider_area, 0.9f, 0.5f));
        viewer.findViewById(R.id.book_header_toc).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause();
        BookComicTocActivity toc = Robolectric.buildActivity(BookComicTocActivity.class,
                shadowOf(viewer).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        toc.findViewById(R.id.book_toc_dialog_close_button).performClick();
        assertTrue(toc.isFinishing());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[c]", shownPage(viewer.findViewById(R.id.bookPageView)));
    }

    /**
     * A stored comic (no CDN URL) reads its page configuration from the stored files and opens in the viewer at the
     * pack's first content (without the pack it does not open: S121-19). The page's file is not stored and there is no
     * CDN to fetch it from, so the viewer offers a retry; it reads the pack's right-to-left direction. The viewer API, asked
     * for a CDN URL, does not know the volume, so the viewer reads the stored files again and offers the retry again.
     * Turning the screen keeps the viewer on its page.
     */
    @Test
    public void storedComicOpensInTheViewer() throws Exception {
        // Read right to left: the viewer's footer buttons, slider and taps follow the pack's direction.
        new PrerenderCache("m1").writeBytes(new String(comicPack(2)).replace("\"contents\"",
                "\"page-progression-direction\":\"rtl\",\"contents\"").getBytes(), "configuration_pack.json");
        BookViewInfo info = new BookViewInfo("m1", "", "Comic", "Vol. 1", new StatusHolder("", "", ""), new PagePosition(""),
                ContentType.FIX, BookContentType.COMIC, "t1", "", ContentState.Default.INSTANCE, "", "",
                new ReadEndInformation(), SaleInfo.NotOnSale.INSTANCE);
        AlertDialog retry;
        // The server handles each request under its own lock: held here, the viewer API answers only once the page has
        // been read (a download thread reports its missing file) and the retry closed.
        synchronized (server) {
            openInViewer(info);
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            retry = (AlertDialog) ShadowDialog.getLatestDialog();
            assertNotNull("no retry dialog", retry);
            assertFalse(viewer.isFinishing());
            assertEquals("[a]", shownPage(viewer.findViewById(R.id.bookPageView)));
            assertEquals(PageDirection.RIGHT_TO_LEFT, new PageLayoutCalculator().direction());
            assertEquals("S121-19", shadowOf(retry).getTitle().toString());
            assertEquals(viewer.getString(R.string.dialog_message_error_empty_cdn_url), shadowOf(retry).getMessage().toString());
            retry.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        }
        waitFor(() -> ShadowDialog.getLatestDialog() != retry);
        assertTrue(server.requests.contains("PUT /api/volume/viewer"));
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(retry, again);
        assertEquals("S121-19", shadowOf(again).getTitle().toString());

        // Turning the screen keeps the viewer on its open page.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(viewer, controller.get());
        assertEquals("[a]", shownPage(viewer.findViewById(R.id.bookPageView)));
    }
}
