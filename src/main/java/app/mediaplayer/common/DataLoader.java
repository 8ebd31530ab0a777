/*
 * Loads the whole content of a URI into memory. openResponse chooses by scheme: no scheme or file
 * reads a local file through openFile, http and https go through requestUrl, and other schemes are
 * rejected. Either path drains the stream with readAll and wraps the bytes in a Response. File
 * responses carry no headers and status 0, while HTTP responses carry the server's status code and
 * header map. requestUrl sends a GET, or a POST when a body byte array is given, and closes its
 * streams and connection before returning or throwing.
 */
package app.mediaplayer.common;

import android.net.Uri;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class DataLoader {

    public static class Response {

        public byte[] getData() {
            return data;
        }

        public int getStatusCode() {
            return statusCode;
        }

        /**
         * Matches header names case-insensitively and returns the values of the first matching key
         * in iteration order. A null name matches the null key, which HttpURLConnection uses for
         * the status line. Returns an empty array when there are no headers, as for file
         * responses, or no match.
         */
        public String[] getHeaderValues(String pName) {
            if (headers != null) {
                Iterator iterator = headers.keySet().iterator();
                do {
                    if (!iterator.hasNext())
                        break;
                    String key = (String) iterator.next();
                    if (key == null && pName == null || key != null && key.equalsIgnoreCase(pName)) {
                        List values = (List) headers.get(key);
                        return (String[]) values.toArray(new String[values.size()]);
                    }
                } while (true);
            }
            return new String[0];
        }

        private byte data[];
        private String protocol;
        private Map headers;
        private int statusCode;

        public Response(byte pData[], String pProtocol, Map headerMap, int statusCode) {
            data = pData;
            protocol = pProtocol;
            this.headers = headerMap;
            this.statusCode = statusCode;
        }
    }

    public static abstract class RequestBody {

        public RequestBody() {
        }
    }

    public static class RequestOptions {

        /**
         * Milliseconds; requestUrl applies it as both the connect and the read timeout.
         */
        int connectTimeoutMs;

        public RequestOptions() {
            connectTimeoutMs = 5000;
        }
    }


    public static byte[] loadBytes(Uri pUri) throws IOException {
        Response response = openResponse(pUri);
        // Throws IOException for any scheme other than file, http or https.
        return response == null ? null : response.getData();
    }

    public static Response openResponse(Uri pUri) throws IOException {
        Response response = null;
        if (pUri == null)
            throw new IllegalArgumentException();
        String scheme = pUri.getScheme();
        // A URI without a scheme is taken as a plain path, so its whole string is the file name; a
        // file URI contributes only its path component.
        if (scheme == null || scheme.equals("file"))
            response = openFile(scheme == null ? pUri.toString() : pUri.getPath());
        else if (scheme.equals("http") || scheme.equals("https"))
            response = openUrl(pUri.toString());
        else
            throw new IOException("unsupported URI scheme: " + scheme);
        return response;
    }

    public static Response openFile(String pFile)
            throws IOException {
        InputStream fileInputStream = null;
        Response response;
        try {
            fileInputStream = new FileInputStream(pFile);
            // The file is read fully before the finally block closes it; a missing file surfaces
            // as the IOException from FileInputStream.
            response = new Response(readAll(fileInputStream), "file", null, 0);
        } finally {
            if (fileInputStream != null)
                fileInputStream.close();
        }
        return response;
    }

    private static Response openUrl(String pUrl) {
        return openUrlWithOptions(pUrl, null);
    }

    private static Response openUrlWithOptions(String pUrl, RequestOptions options) {
        return requestUrl(pUrl, options, null, null);
    }

    public static Response requestUrl(String pUserUrl, RequestOptions options, RequestBody contentBodies[], byte data[]) {
        try {
            URL userUrl = null;
            HttpURLConnection httpConnection = null;
            InputStream inputStream = null;
            OutputStream output = null;

            try {
                if (options == null)
                    options = new RequestOptions();

                userUrl = new URL(pUserUrl);
                // The connection is wrapped by Firebase Performance so the request is measured;
                // the cast requires an http or https URL.
                httpConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(userUrl.openConnection());
                httpConnection.setConnectTimeout(options.connectTimeoutMs);
                httpConnection.setReadTimeout(options.connectTimeoutMs);
                httpConnection.setInstanceFollowRedirects(true);

                // A null or empty body sends a GET, and any non-empty body switches to POST with
                // output enabled. The method is checked again after connect to decide whether to
                // write the body.
                if (data == null || data.length == 0) {
                    httpConnection.setRequestMethod("GET");
                    httpConnection.setDoOutput(false);
                } else {
                    httpConnection.setRequestMethod("POST");
                    httpConnection.setDoOutput(true);
                }

                if (contentBodies != null && contentBodies.length > 0) {
                    // passing request bodies always fails
                    throw new NullPointerException();
                }
                httpConnection.connect();

                if (httpConnection.getRequestMethod().equals("POST")) {
                    output = httpConnection.getOutputStream();
                    output.write(data);
                }

                // The status and headers are read after the body is written. For error statuses
                // HttpURLConnection.getInputStream throws, so such responses reach the caller as
                // an exception rather than as a Response.
                int statusCode = httpConnection.getResponseCode();
                Map headerFields = httpConnection.getHeaderFields();
                inputStream = new BufferedInputStream(httpConnection.getInputStream());

                return new Response( readAll(inputStream), userUrl.getProtocol(), headerFields, statusCode);
            } finally {
                if (inputStream != null)
                    inputStream.close();

                if (output != null)
                    output.close();

                if (httpConnection != null)
                    httpConnection.disconnect();
            }
        } catch (Throwable err) {
            // Every failure, checked or not, propagates unchanged, so an IOException escapes even
            // though requestUrl does not declare it.
            throw rethrow(err);
        }
    }

    private static byte[] readAll(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(4096);
        byte buffer[] = new byte[4096];

        // Copies in 4096-byte chunks until read returns -1; the stream is not closed here, which
        // is left to the caller.
        for (int i; (i = inputStream.read(buffer, 0, buffer.length)) != -1; byteArrayOutputStream.write(buffer, 0, i)) {

        }
        return byteArrayOutputStream.toByteArray();
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
