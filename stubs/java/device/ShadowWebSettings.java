// Stand-in for the device's WebView engine (the system Chromium WebView), which the Robolectric
// host lacks: its WebView names no engine in its user agent ("user"), so the store found no Chrome
// version and showed its WebView error (U0) at every start. It is a Robolectric shadow, registered
// for the host in src/test/resources/robolectric.properties, with the one member the app calls
// (WebSettings.getDefaultUserAgent, read by unnamed.WebViewUserAgent): the user agent a system
// WebView gives, built from this device's Android release, model and build id, and naming the
// Chromium version of the engine it stands for.
package device;

import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebSettings.class)
public class ShadowWebSettings {
    /** The Chromium version of the WebView engine this stands for. */
    private static final String CHROME_VERSION = "124.0.6367.179";

    @Implementation
    protected static String getDefaultUserAgent(Context context) {
        return "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + " Build/" + Build.ID
                + "; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/" + CHROME_VERSION + " Mobile Safari/537.36";
    }
}
