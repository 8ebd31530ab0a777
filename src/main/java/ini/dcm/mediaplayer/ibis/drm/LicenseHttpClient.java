package ini.dcm.mediaplayer.ibis.drm;

import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Posts DRM key and provisioning requests to a licence server and returns its answer whatever the
 * HTTP status, following redirects up to a limit.
 */
public class LicenseHttpClient {
    private static final int TIMEOUT_MS = 8000;

    private final int maxRedirects;

    public LicenseHttpClient() {
        this(5);
    }

    public LicenseHttpClient(int maxRedirects) {
        this.maxRedirects = maxRedirects;
    }

    /** Sets the header to the one value; a null value leaves the headers as they are. */
    public static void addHeader(Map<String, List<String>> headers, String name, @Nullable String value) {
        if (value != null) {
            headers.put(name, Collections.singletonList(value));
        }
    }

    /** Adds each "Name: value" line of the text; a line without a colon is skipped. */
    public static void addHeaders(Map<String, List<String>> headers, @Nullable String headerLines) {
        if (headerLines == null) {
            return;
        }
        for (String line : headerLines.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                addHeader(headers, line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
    }

    /** Posts the body (an empty POST when it is null), one request property per header value, and reads the answer. */
    public Response post(String url, @Nullable Map<String, List<String>> headers, @Nullable byte[] body) throws IOException {
        String target = url;
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
            try {
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                if (headers != null) {
                    for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                        for (String value : header.getValue()) {
                            connection.addRequestProperty(header.getKey(), value);
                        }
                    }
                }
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    if (body != null) {
                        out.write(body);
                    }
                }
                int status = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                if (status >= 300 && status < 400 && location != null && redirects < maxRedirects) {
                    target = new URL(new URL(target), location).toString();
                    continue;
                }
                InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                return new Response(target, status, connection.getHeaderFields(), readAll(in));
            } finally {
                connection.disconnect();
            }
        }
    }

    private static byte[] readAll(@Nullable InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    /** A licence server's answer: the URL that gave it, the HTTP status, headers and body. */
    public static final class Response {
        public final String url;
        public final int statusCode;
        @Nullable
        public final Map<String, List<String>> headers;
        @Nullable
        public final byte[] body;

        public Response(String url, int statusCode, @Nullable Map<String, List<String>> headers, @Nullable byte[] body) {
            this.url = url;
            this.statusCode = statusCode;
            this.headers = headers;
            this.body = body;
        }

        public boolean isSuccessful() {
            return statusCode >= 200 && statusCode < 300;
        }
    }
}
