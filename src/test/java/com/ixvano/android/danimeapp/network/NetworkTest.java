package com.ixvano.android.danimeapp.network;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.WebView;

import com.ixvano.android.danimeapp.presentation.settings.QualitySettingDefinition;
import com.ixvano.android.danimeapp.presentation.settings.WebViewQualitySetting;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** A change of the default network reaches the store WebView's quality setting. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private ConnectivityManager cm;

    private void connect(int transport) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @Test
    public void switchFromWifiToMobileSendsTheMobileQualityToTheWebView() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The process-wide Network keeps the ConnectivityManager of the first application created
        // in this JVM (tests share it), so the change is made on that one.
        Field manager = Network.class.getDeclaredField("mConnectivityMgr");
        manager.setAccessible(true);
        cm = (ConnectivityManager) manager.get(Network.getInstance());
        connect(NetworkCapabilities.TRANSPORT_WIFI);
        WebView web = new WebView(app);
        WebViewQualitySetting.INSTANCE.setWebView(web);
        WebViewQualitySetting.INSTANCE.setQuality();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(web).getLastLoadedUrl().contains(
                "streaming = " + QualitySettingDefinition.HIGHEST.getDASServerInterfaceValue() + ";"));

        connect(NetworkCapabilities.TRANSPORT_CELLULAR);
        // What the default-network callback calls on a new default network (the callback itself
        // is registered with the first application of the JVM and cleared between tests).
        Network.getInstance().onNetworkRouteChangedInner();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(web).getLastLoadedUrl().contains(
                "streaming = " + QualitySettingDefinition.MIDDLE.getDASServerInterfaceValue() + ";"));
    }
}
