/*
 * Seeds the agreement versions and one stored content row with a license expiry, then launches
 * LaunchActivity. The test checks that the launch set isProvisioningRevoked and reset that row's
 * expiry to 0.
 */
package com.ixvano.android.danimeapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;

import com.ixvano.android.danimeapp.contents.Contents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The first launch revokes DRM provisioning once and marks it done. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningRevokeTest {

    @Test
    public void launchRevokesProvisioningOnce() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", 0);
        // With these agreed versions stored, the launch takes the agreed path on which the revoke
        // runs.
        prefs.edit().putInt("agreedAPPVersion", 8).putInt("agreedPermissionVersion", 1)
                .putInt("agreedNotificationPermissionVersion", 2).commit();
        ContentValues values = new ContentValues();
        values.put(Contents.COLUMN_CONTENT_ID, "11111001");
        values.put(Contents.COLUMN_TITLE, "Episode 1");
        // A non-zero expiry, so a 0 afterwards shows the launch cleared it.
        values.put(Contents.COLUMN_LICENSE_EXPIRATION_DATE, 4102444800000L);
        app.getContentResolver().insert(Contents.CONTENT_URI, values);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(LaunchActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(prefs.getBoolean("isProvisioningRevoked", false));
        // Only the one inserted row exists, so the first row read is that row.
        try (Cursor cursor = app.getContentResolver().query(Contents.CONTENT_URI,
                new String[] {Contents.COLUMN_LICENSE_EXPIRATION_DATE}, null, null, null)) {
            cursor.moveToFirst();
            System.out.println("expiry after revoke: " + cursor.getLong(0));
            assertEquals(0L, cursor.getLong(0));
        }
    }
}
