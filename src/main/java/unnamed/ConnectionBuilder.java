package unnamed;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * Opens the HTTP connections of the sign-in SDK's server requests.
 */
public interface ConnectionBuilder {
    HttpURLConnection openConnection(Uri uri) throws IOException;

    /** Plain HttpURLConnection with fixed connect and read timeouts, redirects not followed. */
    ConnectionBuilder DEFAULT = uri -> {
        HttpURLConnection conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
        conn.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(15));
        conn.setReadTimeout((int) TimeUnit.SECONDS.toMillis(10));
        conn.setInstanceFollowRedirects(false);
        return conn;
    };
}
