/*
 * Feeds data messages to the messaging service and reads the notifications it posts, then plays
 * the notification tap by hand. The content intent's broadcast is resolved through the manifest
 * and handed to the receiver. The test then checks the page this opens and the opening report sent
 * to the push server.
 */
package com.ixvano.android.danimeapp.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;
import com.ixvano.android.danimeapp.ServerRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import pushserver.PushServer;

/** A push message becomes a notification, and its tap opens the page and reports the opening. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagingServiceTest {
    @Rule
    public final ServerRule servers = new ServerRule();
    private final PushServer server = new PushServer();
    private Application app;

    @Before
    public void setUp() throws Exception {
        servers.serve(server);
        app = RuntimeEnvironment.getApplication();
    }

    private List<Notification> receive(RemoteMessage message) {
        // Each call creates a fresh service instance and returns every notification posted so far.
        Robolectric.setupService(PushMessagingService.class).onMessageReceived(message);
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void messageWithoutTextShowsNothing() {
        // A title alone, with no msg_text, posts no notification.
        assertEquals(0, receive(new RemoteMessage.Builder("push@fcm").addData("msg_title", "News").build()).size());
    }

    @Test
    public void tappedNotificationOpensItsPageAndReportsTheOpening() throws Exception {
        // The device is registered so the receiver has a data id to report the opening against.
        String dataId = server.register("", "1");
        TokenManager.storeDataId(app, dataId);
        List<Notification> shown = receive(new RemoteMessage.Builder("push@fcm")
                .addData("msg_title", "News").addData("msg_text", "New episode")
                .addData("key1", "https://store.example/store/news?id=7").addData("xAPL_msg_id", "M42").build());
        assertEquals(1, shown.size());

        // The tap: the notification's broadcast goes to the receiver that the manifest declares.
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(tap, 0);
        assertEquals(PushReceiver.class.getName(), receivers.get(0).activityInfo.name);
        // Called directly with the saved intent, after checking that the intent resolves to this
        // receiver.
        new PushReceiver().onReceive(app, tap);

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        Uri uri = opened.getData();
        // The receiver opens a view intent on the app's own scheme, carrying the key1 page as its
        // url parameter, and the launch activity handles that intent.
        assertEquals("danimestore://openWebView", uri.getScheme() + "://" + uri.getHost());
        assertEquals("https://store.example/store/news?id=7", uri.getQueryParameter("url"));
        ResolveInfo launcher = app.getPackageManager().resolveActivity(opened, 0);
        assertEquals("com.ixvano.android.danimeapp.activity.LaunchActivity", launcher.activityInfo.name);

        // The report is sent on another thread; this polls up to 100 times at 50 ms each for the
        // id sent as xAPL_msg_id.
        for (int i = 0; i < 100 && server.openedMessages.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(List.of("M42"), server.openedMessages);
    }
}
