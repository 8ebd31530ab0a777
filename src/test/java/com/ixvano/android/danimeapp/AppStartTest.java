/*
 * Boots the application named in the manifest and follows the launcher intent through each
 * activity that starts another, up to five hops. It prints the visible view tree of the activity
 * it ends on and checks which activity that is. With empty preferences the first start lands on
 * the introduction; with the agreement versions stored it lands on the store. For the whole class,
 * https connections go through a proxy on the loopback address.
 */
package com.ixvano.android.danimeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (mvn -B -o test -Dtest=AppStartTest), also part of the plain test run: Robolectric creates the application that the manifest
 * names, the launcher intent goes to its activity, each activity that the app starts next is
 * followed, and the landing (the activity and the views it shows) is printed and checked.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** https goes through a closed local proxy port: the store page's certificate check stays on this machine. */
    @org.junit.BeforeClass
    public static void stayOnThisMachine() {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
    }

    @org.junit.AfterClass
    public static void clearProxy() {
        // Cleared after the class so later test classes in the same JVM connect without the proxy.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    @Test
    public void firstStartLandsOnTheIntroduction() throws Exception {
        Activity landing = start();
        assertEquals("com.ixvano.android.danimeapp.activity.IntroductionActivity", landing.getClass().getName());
        // The view pager must be present, which shows the introduction layout was inflated.
        assertNotNull(landing.findViewById(R.id.viewPager));
    }

    @Test
    public void agreedStartLandsOnTheStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The default preference file: package name plus "_preferences", opened in private mode
        // (0).
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", 0);
        // commit() writes synchronously, so the values are in place before start() launches
        // anything.
        prefs.edit().putInt("agreedAPPVersion", 8).putInt("agreedPermissionVersion", 1)
                .putInt("agreedNotificationPermissionVersion", 2).commit();
        Activity landing = start();
        assertEquals("com.ixvano.android.danimeapp.activity.StoreActivity", landing.getClass().getName());
    }

    private Activity start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.ixvano.android.danimeapp.MyApplication", app.getClass().getName());
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity in the manifest", intent);
        Activity current = null;
        // Stops early once an activity starts nothing further; current is the last activity
        // launched.
        for (int hop = 0; intent != null && hop < 5; hop++) {
            System.out.println("start: " + intent.getComponent().getClassName());
            current = launch(intent);
            // Runs posted work, so an activity that starts the next one from a Handler is caught
            // as well.
            shadowOf(Looper.getMainLooper()).idle();
            // Takes the next started-activity intent from the application's shadow; null ends the
            // loop.
            intent = shadowOf(app).getNextStartedActivity();
        }
        // current is non-null here because intent was asserted non-null before the first hop.
        System.out.println("landed on " + current.getClass().getName() + (current.isFinishing() ? " (finishing)" : ""));
        print(current.getWindow().getDecorView(), "  ");
        return current;
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // The intent names the class, so it is loaded by reflection; the cast is unchecked.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() drives create, start, postCreate, resume and visible with this intent.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void print(View view, String indent) {
        // Views that are invisible or gone are skipped together with their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : " #" + name(view);
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static String name(View view) {
        try {
            // A lookup of an id that is not a resource, such as a generated one, throws
            // Resources.NotFoundException, and the number is printed instead.
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return Integer.toString(view.getId());
        }
    }
}
