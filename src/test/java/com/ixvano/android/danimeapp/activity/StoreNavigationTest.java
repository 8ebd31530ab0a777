/*
 * Opens the store as the launch screen does and checks where the footer buttons, the global menu
 * and the search item lead. Page changes are read through store.loaded, which returns the next URL
 * that differs from the one last seen. Entries that open another screen are checked by the
 * activity they start. The download badge is checked by its text, and the menu's login entries by
 * the member type and session cookie set before opening.
 */
package com.ixvano.android.danimeapp.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.book.library.BookLibraryActivity;
import com.ixvano.android.danimeapp.downloads.Downloads;
import com.ixvano.android.danimeapp.util.ContextUtils;
import com.ixvano.android.danimeapp.util.MemberTypeUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The footer and global menu, and the search, which picks anime, books or goods by the page shown. */
@RunWith(RobolectricTestRunner.class)
public class StoreNavigationTest {
    @Rule
    public final StoreRule store = new StoreRule();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Waiting for the first page here means a later loaded call returns the URL a tap causes, not
     * the launch page.
     */
    private StoreActivity open() throws Exception {
        StoreActivity activity = store.open(new Intent(app, StoreActivity.class).putExtra("from", "launch"));
        store.loaded(activity);
        return activity;
    }

    /**
     * Clicks the view, runs the posted work and returns the next new URL, or null if none comes
     * within 200 rounds of 25 ms.
     */
    private String tap(StoreActivity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return store.loaded(activity);
    }

    @Test
    public void footerAndMenuOpenTheirPages() throws Exception {
        StoreActivity activity = open();
        // Each tap must load a URL different from the one before it, or loaded would wait for a
        // change that never comes.
        assertEquals("https://animestore.example/animestore/mp", tap(activity, R.id.button_my_page));
        assertEquals("https://store.example/animestore/book/tp", tap(activity, R.id.button_book));
        assertEquals("https://animestore.example/animestore/ec/tp", tap(activity, R.id.button_goods));
        assertEquals("https://animestore.example/animestore/tp", tap(activity, R.id.button_top));

        activity.findViewById(R.id.button_footer_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With the state this test starts in, the menu offers login and hides logout.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.popup_menu_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.global_navigation_login_text).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.global_navigation_logout).getVisibility());
        assertEquals("https://animestore.example/animestore/CF/campaign", tap(activity, R.id.global_navigation_campaign));

        // Settings and the library start their own screens instead of loading a page, so they are
        // checked by the started intent.
        activity.findViewById(R.id.global_navigation_application_setting).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.global_navigation_library).performClick();
        assertEquals(BookLibraryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void footerAndMenuCountADownloadQueuedWhileTheStoreIsOpen() throws Exception {
        StoreActivity activity = open();
        // The row is inserted after the store is open, so the badges must follow a change made
        // while the screen is shown, not only a count taken at opening.
        ContentValues download = new ContentValues();
        download.put("content_id", "12345001");
        download.put("content_destination", ContextUtils.getContentsDir(app).toString());
        download.put("mpd_url", "http://localhost/v/1.mpd");
        app.getContentResolver().insert(Downloads.CONTENT_URI, download);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.badge_footer_download_count).getVisibility());
        // The count is shown padded with one space on each side; both the footer badge and the
        // menu badge show it.
        assertEquals(" 1 ", ((TextView) activity.findViewById(R.id.badge_footer_download_count)).getText().toString());
        assertEquals(" 1 ", ((TextView) activity.findViewById(R.id.badge_download_count)).getText().toString());
    }

    @Test
    public void searchFollowsTheSectionOfThePage() throws Exception {
        StoreActivity activity = open();
        // Opened on the anime top page, the search item loads the anime search.
        shadowOf(activity).clickMenuItem(R.id.menu_search);
        assertEquals("https://animestore.example/animestore/sch", store.loaded(activity));
        // After the book tab, the search item loads the book search.
        tap(activity, R.id.button_book);
        shadowOf(activity).clickMenuItem(R.id.menu_search);
        assertEquals("https://animestore.example/animestore/book/CF/search_book", store.loaded(activity));
        // After the page follows this link, search loads the goods search, so the section is no
        // longer taken from the book tab tapped last.
        StoreRule.follow(activity, "https://animestore.example/animestore/mpe_fav");
        // Consumes the load of the followed link, so the next loaded call returns the search URL.
        store.loaded(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_search);
        assertEquals("https://animestore.example/animestore/ec/CF/search_goods", store.loaded(activity));
    }

    /**
     * Saves the member type, clears cookies, optionally sets the given cookie, opens the store and
     * its menu, and returns the visibility of the login text, the new-member entry and logout, in
     * that order.
     */
    private int[] menuFor(int memberType, String cookie) throws Exception {
        MemberTypeUtil.saveMemberType(app, memberType);
        // Clearing first keeps a session cookie from the previous call from carrying over into
        // this one.
        CookieManager.getInstance().removeAllCookies(null);
        if (cookie != null) {
            CookieManager.getInstance().setCookie("https://streaming.example", cookie);
        }
        StoreActivity activity = open();
        activity.findViewById(R.id.button_footer_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return new int[] {activity.findViewById(R.id.global_navigation_login_text).getVisibility(),
                activity.findViewById(R.id.global_navigation_new_member).getVisibility(),
                activity.findViewById(R.id.global_navigation_logout).getVisibility()};
    }

    @Test
    public void menuEntriesFollowTheLoginState() throws Exception {
        // With a session cookie, login is hidden and logout shown; member type 2 hides the
        // new-member entry and type 1 shows it. With no cookie, login shows, logout hides, and the
        // new-member entry shows even for type 2.
        assertArrayEquals(new int[] {View.GONE, View.GONE, View.VISIBLE}, menuFor(2, "certificate_session_id=s1"));
        assertArrayEquals(new int[] {View.GONE, View.VISIBLE, View.VISIBLE}, menuFor(1, "certificate_session_id=s1"));
        assertArrayEquals(new int[] {View.VISIBLE, View.VISIBLE, View.GONE}, menuFor(2, null));
    }
}
