/*
 * Opens BookComicTocActivity with a dynamic proxy in place of the viewer's BookTocEventListener.
 * The proxy records the item passed to jumpToTocItem and runs its third argument, a callback. It
 * answers false to boolean methods and null to every other method. One test taps the second row
 * and expects an error dialog while the list stays open. The other passes an empty map and expects
 * no rows.
 */
package com.ixvano.android.danimeapp.book.toc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import com.ixvano.android.danimeapp.R;

import java.lang.reflect.Proxy;
import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import unnamed.BookTocEventListener;
import unnamed.BookTocItem;
import unnamed.BookTocThumbnail;

/** A chapter the viewer cannot move to shows an error and keeps the list; an empty table of contents lists nothing (a move that works: BookActivityTest). */
@RunWith(RobolectricTestRunner.class)
public class BookComicTocActivityTest {
    /**
     * Written by the proxy when a row is tapped, then read by the test.
     */
    private BookTocItem jumped;

    /**
     * The cast of args[2] to Function0<Unit> is unchecked, hence the annotation.
     */
    @SuppressWarnings("unchecked")
    private final BookTocEventListener viewer = (BookTocEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {BookTocEventListener.class}, (proxy, method, args) -> {
                // Only jumpToTocItem is handled: args[0] is the tapped item and args[2] the
                // callback. Running that callback leads to the error dialog that
                // failedJumpShowsAnErrorAndKeepsTheList expects.
                if (method.getName().equals("jumpToTocItem")) {
                    jumped = (BookTocItem) args[0];
                    ((Function0<Unit>) args[2]).invoke();
                }
                // Returning null from a boolean method would fail when the proxy unboxes the
                // result, so those methods get false.
                return method.getReturnType() == boolean.class ? false : null;
            });

    /**
     * An item with just an index and a title; other fields keep BookTocItem's defaults.
     */
    private static BookTocItem item(int index, String title) {
        BookTocItem item = new BookTocItem();
        item.setIndex(index);
        item.setTitle(title);
        return item;
    }

    private BookComicTocActivity tapSecondRow() {
        // The map holds items with their thumbnails; a HashMap gives no iteration order, so the
        // expected order rests on the items' indexes.
        HashMap<BookTocItem, BookTocThumbnail> items = new HashMap<>();
        // Chapter 1 is put first but has index 1; the test expects it as row 1, after the Prologue
        // with index 0.
        items.put(item(1, "Chapter 1"), new BookTocThumbnail(new byte[0]));
        items.put(item(0, "Prologue"), new BookTocThumbnail(new byte[0]));
        // createIntent passes the listener, and the extras give the list's title and its items.
        Intent intent = BookComicTocActivity.Companion.createIntent(RuntimeEnvironment.getApplication(), viewer)
                .putExtra("bookComicTocTitle", "Vol. 1").putExtra("bookComicTocItem", items);
        BookComicTocActivity toc = Robolectric.buildActivity(BookComicTocActivity.class, intent).setup().get();
        // Idling lets the activity fill its list before rows are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup rows = toc.findViewById(R.id.book_toc_list);
        rows.getChildAt(1).findViewById(R.id.book_toc_dialog_list_item_link_btn).performClick();
        // Idling runs the tap's work, including the proxy's callback and the dialog it leads to.
        shadowOf(Looper.getMainLooper()).idle();
        return toc;
    }

    @Test
    public void failedJumpShowsAnErrorAndKeepsTheList() {
        BookComicTocActivity toc = tapSecondRow();
        assertEquals("Chapter 1", jumped.getTitle());
        assertNotNull(ShadowDialog.getLatestDialog());
        // An error keeps the list open, unlike the successful move in BookActivityTest, which
        // finishes it.
        assertFalse(toc.isFinishing());
    }

    @Test
    public void emptyTableOfContentsShowsAnEmptyList() {
        Intent intent = BookComicTocActivity.Companion.createIntent(RuntimeEnvironment.getApplication(), viewer)
                .putExtra("bookComicTocTitle", "Vol. 1").putExtra("bookComicTocItem", new HashMap<BookTocItem, BookTocThumbnail>());
        BookComicTocActivity toc = Robolectric.buildActivity(BookComicTocActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // An empty map gives a list with no child views rather than an error.
        assertEquals(0, ((ViewGroup) toc.findViewById(R.id.book_toc_list)).getChildCount());
    }
}
