/*
 * Tests the end-of-read view group under Robolectric. A dynamic proxy stands in as the listener,
 * logging each callback name and keeping the recommendation it is handed. One test binds
 * unfinished information, finishes it, binds again, and then drives the JavaScript bridge. The
 * other binds information that failed and checks the listener calls and a shown dialog.
 */
package com.ixvano.android.danimeapp.book.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.ixvano.android.danimeapp.R;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import unnamed.BookRecommendation;
import unnamed.JsBridge;
import unnamed.ReadEndInformation;
import unnamed.ReadEndListener;

/** The end-of-read page loads once its information is in, and a pick on it opens the next volume. */
@RunWith(RobolectricTestRunner.class)
public class EndOfReadViewGroupTest {
    /**
     * Every listener call appends its method name here in call order, so the failure test can
     * compare the whole sequence.
     */
    private final List<String> calls = new ArrayList<>();
    private BookRecommendation picked;
    private final ReadEndListener viewer = (ReadEndListener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {ReadEndListener.class}, (proxy, method, args) -> {
                calls.add(method.getName());
                // Only onEndOfReadTransition is captured; its first argument is the recommendation
                // that the pick produced.
                if (method.getName().equals("onEndOfReadTransition")) picked = (BookRecommendation) args[0];
                // Methods returning boolean get false, and every other method gets null.
                return method.getReturnType() == boolean.class ? false : null;
            });

    /**
     * Builds a fresh set-up activity, inflates the layout with no parent, sets it as content and
     * binds. It then idles the main looper so posted work has run before the caller asserts.
     */
    private EndOfReadViewGroup bind(ReadEndInformation info) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EndOfReadViewGroup group = (EndOfReadViewGroup) activity.getLayoutInflater().inflate(R.layout.viewgroup_end_of_read, null);
        activity.setContentView(group);
        group.bindReadEnd(info, viewer);
        shadowOf(Looper.getMainLooper()).idle();
        return group;
    }

    @Test
    public void recommendationPageLoadsAndItsPickOpensTheNextVolume() {
        ReadEndInformation info = new ReadEndInformation();
        EndOfReadViewGroup group = bind(info);
        WebView web = group.findViewById(R.id.bookEndRecommendWebview);
        // Before the information is completed, nothing has been loaded.
        assertNull(shadowOf(web).getLastLoadedUrl());

        info.complete("https://store.example/end?c=1", false);
        // The group is bound a second time so that it reads the now-completed information.
        group.bindReadEnd(info, viewer);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://store.example/end?c=1", shadowOf(web).getLastLoadedUrl());

        ((JsBridge) shadowOf(web).getJavascriptInterface("dAnimeStoreJk")).transition("%7B%22contentId%22%3A%22c2%22%7D");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("c2", picked.getNextBookId());
    }

    @Test
    public void failedFetchIsReportedWithARetry() {
        ReadEndInformation info = new ReadEndInformation();
        info.complete(null, true);
        bind(info);
        // List equality requires exactly these two calls in this order and no other listener call.
        assertEquals(List.of("reportError", "sendErrorScreenLog"), calls);
        assertNotNull(ShadowDialog.getLatestDialog());
    }
}
