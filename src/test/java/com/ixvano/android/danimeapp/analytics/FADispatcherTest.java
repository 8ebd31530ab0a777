package com.ixvano.android.danimeapp.analytics;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.measurement.AppMeasurementService;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import unnamed.AnalyticsEvent;

/** An event sent through FADispatcher reaches Firebase Analytics, whose measurement service logs it. */
@RunWith(RobolectricTestRunner.class)
public class FADispatcherTest {

    @Test
    public void eventReachesFirebaseAnalytics() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLog.setLoggable("FA", Log.VERBOSE);
        // What a device grants at install and does on a bind: Robolectric is handed the binder of the
        // measurement service that the manifest declares.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        ComponentName name = new ComponentName(app, AppMeasurementService.class);
        Intent bind = new Intent("com.google.android.gms.measurement.START").setComponent(name);
        AppMeasurementService service = Robolectric.buildService(AppMeasurementService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, service.onBind(bind));

        Bundle bundle = new Bundle();
        bundle.putString("value", "wifi_only");
        // The app's start bound the service before the binder was handed over; the library binds
        // again for a later event once its retry time has passed.
        for (int i = 0; i < 100 && !logged(); i++) {
            FADispatcher.getInstance().sendEvent(AnalyticsEvent.CHANGE_SETTING, bundle);
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            Thread.sleep(300);
        }
        assertTrue(logged());
    }

    private static boolean logged() {
        return ShadowLog.getLogsForTag("FA").stream()
                .anyMatch(item -> item.msg.startsWith("Logging event") && item.msg.contains("name=change_setting"));
    }
}
