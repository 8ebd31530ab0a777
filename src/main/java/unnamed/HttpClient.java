/*
 * Sends one request over HttpURLConnection and reads the whole answer into memory, so callers get
 * a status and a byte array and never touch a stream. The connect and read timeouts are the same
 * value. An error status does not throw: its body comes back like any other, and the caller
 * decides with isSuccessful. The connection is dropped after each call, on success or failure.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * A plain HTTP client for the ad servers: POST when there is a body, GET otherwise.
 */
public class HttpClient {
    private static final int DEFAULT_TIMEOUT_MS = 8000;

    /** The HTTP status and the body of an answer. */
    public static final class Response {
        public final int responseCode;
        public final byte[] body;

        public Response(int responseCode, byte[] body) {
            this.responseCode = responseCode;
            this.body = body;
        }

        /**
         * Only 2xx counts as success: 204 gives true, while 304 and 404 give false.
         */
        public boolean isSuccessful() {
            return responseCode >= 200 && responseCode < 300;
        }
    }

    /** A timeout of -1 or less uses the default of 8000 ms. */
    public Response send(String url, Map<String, String> headers, byte[] body, int timeoutMs) throws IOException {
        // A timeout of 0 passes through unchanged, and HttpURLConnection treats 0 as no timeout at
        // all.
        int timeout = timeoutMs < 0 ? DEFAULT_TIMEOUT_MS : timeoutMs;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            // Headers must be set before the body is written, because getOutputStream starts the
            // request.
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            // For a status of 400 or more, getInputStream would throw, so the error stream is read
            // instead. That stream can be null, and then the body stays empty.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream input = in) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        data.write(buffer, 0, read);
                    }
                }
            }
            return new Response(status, data.toByteArray());
        } finally {
            // Runs even when writing or reading throws, so the connection is always released.
            connection.disconnect();
        }
    }
}
