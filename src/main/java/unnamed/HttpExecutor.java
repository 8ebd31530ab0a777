/*
 * Sends an HTTP request and reads the answer into ResponseData, then lets a checker reject it. The
 * two execute overloads differ only in how a rejection surfaces: a ResponseHandler's DrmException
 * is rewrapped as an AuthException, while a ResponseCallback's DrmException propagates unchanged.
 * A request's session store carries the session between calls. send puts the stored session into
 * the Cookie header and stores the response's Set-Cookie values back, so later requests that share
 * the store send the same session.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import error.DrmException;
import net.ConnectionException;

/**
 * Sends an HttpRequest and hands the response to a handler, which throws when the response is an
 * error. Redirects are not followed: callers see 3xx responses themselves.
 */
public class HttpExecutor {

    /** Checks a licence server response. */
    public interface ResponseHandler {
        void handleResponse(ResponseData response) throws DrmException;
    }

    /** Checks an authentication server response. */
    public interface ResponseCallback {
        void handleResponse(ResponseData response) throws DrmException;
    }

    /** A handler's error comes back as an AuthException with the handler's code and message. */
    public static ResponseData execute(HttpRequest request, ResponseHandler handler)
            throws auth.error.AuthException, IOException {
        ResponseData response = send(request);
        try {
            // The handler runs only after the whole body has been read.
            handler.handleResponse(response);
        } catch (DrmException e) {
            // Keeps the handler's error code and message, with the original exception as the
            // cause.
            throw new auth.error.AuthException(e.getErrorCode(), e.getMessage(), e);
        }
        return response;
    }

    public static ResponseData execute(HttpRequest request, ResponseCallback callback)
            throws DrmException, IOException {
        ResponseData response = send(request);
        callback.handleResponse(response);
        return response;
    }

    public static ResponseData send(HttpRequest request) throws ConnectionException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.url).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(request.method);
            if (request.contentType != null) {
                connection.setRequestProperty("Content-Type", request.contentType);
            }
            // The Cookie header is added only when the store already holds a session.
            if (request.sessionStore != null && request.sessionStore.getSession() != null) {
                connection.setRequestProperty("Cookie", request.sessionStore.getSession());
            }
            if (request.body != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(request.body);
                } finally {
                    out.close();
                }
            }
            ResponseData response = new ResponseData();
            response.setStatusCode(connection.getResponseCode());
            response.setMimeType(connection.getContentType());
            // Cookies are taken from every response, error statuses included, before the body is
            // read.
            if (request.sessionStore != null) {
                request.sessionStore.putAll(connection.getHeaderFields().get("Set-Cookie"));
            }
            // With redirects off, a 3xx status is below 400 and so reads the normal input stream.
            // An error stream can be null, which leaves the response without data.
            InputStream in = response.getStatusCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in != null) {
                try {
                    response.readData(in);
                } finally {
                    in.close();
                }
            }
            return response;
        } catch (IOException e) {
            // Any I/O failure becomes a ConnectionException. This covers connecting, writing the
            // body and reading the answer, and the URL is named in the message.
            throw new ConnectionException("cannot reach " + request.url, e);
        } finally {
            // connection stays null when opening the URL failed, so there is nothing to
            // disconnect.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
