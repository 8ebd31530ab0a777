/*
 * Sends HTTP requests for e-book data over HttpURLConnection, following redirects by hand, keeping
 * cookies through CookieHelper and writing verbose logs with secret header values masked. The
 * public request and requestThread overloads choose a body and Content-Type, then pass them to the
 * private request loop, which calls execute once per hop. execute checks network availability and
 * runs an OCSP certificate check before it opens a connection, then fills a Response that keeps a
 * result code separate from the HTTP status. The method, timeout, headers, cached User-Agent and
 * the current connection are instance state shared by every call on the same instance, including
 * calls on requestThread's background threads. Request builds url-encoded form bodies.
 */
package com.ixvano.android.danimeapp.http;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.ixvano.android.danimeapp.log.Log;
import com.ixvano.android.danimeapp.network.Network;
import com.ixvano.android.danimeapp.util.ContextUtils;
import com.ixvano.android.danimeapp.util.CookieHelper;
import com.ixvano.android.danimeapp.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 電子書籍用HTTPクライアントクラス。
 */
public class BookHttpClient {
    /**
     * HTTPメソッド定義：GET
     */
    public static final int METHOD_GET = 1;
    /**
     * HTTPメソッド定義：POST
     */
    public static final int METHOD_POST = 2;
    /**
     * HTTPメソッド定義：PATCH
     */
    public static final int METHOD_PATCH = 3;
    /**
     * HTTPメソッド定義：PUT
     */
    public static final int METHOD_PUT = 4;
    /**
     * HTTPメソッド定義：DELETE
     */
    public static final int METHOD_DELETE = 5;

    /**
     * リザルトコード：成功
     */
    public static final int RC_SUCCESS = 0;
    /**
     * リザルトコード：ネットワーク無効
     */
    public static final int RC_NETWORK_DISABLED = 1;
    /**
     * リザルトコード：ソケットタイムアウト
     */
    public static final int RC_TIMEOUT = 2;
    /**
     * リザルトコード：HTTPステータスコードがエラー
     */
    private static final int RC_STATUS_ERROR = 3;
    /**
     * リザルトコード：未知の問題が発生
     */
    private static final int RC_UNKNOWN = 500;
    /**
     * リザルトコード：SSLチェックライブラリエラー
     */
    private static final int RC_SSL_CHECK_LIBRARY_ERROR = 5;
    /**
     * リザルトコード：ストリームデータエラー
     */
    private static final int RC_STREAM_DATA_ERROR = 6;

    /**
     * HTTPステータスコード：No Status.（サーバからのレスポンスなし）
     */
    public static final int STATUS_CODE_NO_STATUS = 0;
    /**
     * HTTPステータスコード：Success.
     */
    public static final int STATUS_CODE_SUCCESS = 200;
    /**
     * HTTPステータスコード：Success No Contents.
     */
    public static final int STATUS_CODE_SUCCESS_NO_CONTENT = 204;
    /**
     * HTTPステータスコード：FORBIDDEN.
     */
    public static final int STATUS_CODE_FORBIDDEN = 403;
    /**
     * HTTPステータスコード：リダイレクト（300）
     */
    public static final int STATUS_CODE_REDIRECT = 300;

    /**
     * リクエストヘッダー：Content-Type：application/json
     */
    private static final String CONTENT_TYPE_APPLICATION_JSON = "application/json";
    /**
     * リクエストヘッダー：Content-Type：application/xml
     */
    private static final String CONTENT_TYPE_APPLICATION_XML = "application/xml";
    /**
     * リクエストヘッダー：Content-Type：application/octet-stream
     */
    private static final String CONTENT_TYPE_OCTET_STREAM = "application/octet-stream";
    /**
     * リクエストヘッダー：Content-Type：text/plain
     */
    private static final String CONTENT_TYPE_TEXT_PLAIN = "text/plain";
    /**
     * リクエストヘッダー：Content-Type：text/html
     */
    private static final String CONTENT_TYPE_TEXT_HTML = "text/html";
    /**
     * リクエストヘッダー：Content-Type：application/x-www-form-urlencoded；charset=utf-8.
     */
    private static final String CONTENT_TYPE_X_WWW_FROM_URLENCODED =
            "application/x-www-form-urlencoded; charset=utf-8";
    /**
     * リクエストヘッダー：Content-Type：application/json；charset=utf-8.
     */
    private static final String CONTENT_TYPE_JSON = "application/json; charset=utf-8";
    /**
     * リクエストヘッダー：Content-Type：指定なし.
     */
    private static final String DEFAULT_CONTENT_TYPE = CONTENT_TYPE_JSON;

    /**
     * リクエストヘッダー：Content-Type：binary/data
     */
    public static final String CONTENT_TYPE_BINARY_DATA = "binary/data";

    /**
     * ソケットタイムアウト
     */
    private static final int SOCKET_OPERATION_TIMEOUT = 30000;

    /**
     * 最大リダイレクト回数
     */
    private static final int DEFAULT_HTTP_MAX_REDIRECTS = 5;

    // コンテキスト
    private final Context mContext;
    // HTTPヘッダーマップ
    private final HashMap<String, String> mHeaders = new HashMap<>();

    // HTTPメソッド
    private int mMethod = METHOD_POST;
    // タイムアウト（ミリ秒）
    private int mTimeout = SOCKET_OPERATION_TIMEOUT;
    // 最大リダイレクト回数
    private int mMaxRedirects = DEFAULT_HTTP_MAX_REDIRECTS;

    // Authorizationヘッダー値
    private String mAuthorization;
    // User-Agent値
    private String mUserAgent;

    /**
     * Single worker thread that orders execute's reset of conn with cancel's disconnect. execute
     * blocks with get() until its reset has run.
     */
    private final ExecutorService mSingleThreadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Connection of the request in progress. It is set in execute and read by the log writers and
     * by cancel. After execute returns it still points at the last, already disconnected
     * connection.
     */
    private HttpURLConnection conn = null;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public BookHttpClient(final Context context) {
        mContext = context;
    }

    public void addUuidToHeader(){

    }

    /**
     * HTTPヘッダー追加
     *
     * @param key   key
     * @param value 値
     */
    public void addHeader(String key, String value) {
        // A later put with the same key replaces the earlier value. Headers stay for every later
        // request on this instance, including each redirect hop.
        mHeaders.put(key, value);
    }

    /**
     * HTTPヘッダー追加
     *
     * @param header Map
     */
    public void addHeader(Map<String, String> header) {
        // Entries are copied into mHeaders, overwriting any keys that are already present; the
        // passed map is not kept.
        mHeaders.putAll(header);
    }

    /**
     * 指定URLにリクエスト
     *
     * @param url       URL
     * @param jsonObjet JSONオブジェクト
     * @return HTTPレスポンス
     */
    public Response request(String url, JSONObject jsonObjet) {
        // The body is the JSONObject's text sent as UTF-8 JSON. The conversion runs on the
        // caller's thread, so a failure here is thrown to the caller rather than turned into a
        // result code.
        return request(url, jsonObjet.toString(), CONTENT_TYPE_JSON, false);
    }

    /**
     * 指定URLにリクエスト
     *
     * @param url     URL
     * @param request Request
     * @return HTTPレスポンス
     */
    public Response request(String url, Request request) {
        // Sends a url-encoded form body. An empty Request sends the literal text "non data",
        // because that is what Request.toString returns.
        return request(url, request.toString(), CONTENT_TYPE_X_WWW_FROM_URLENCODED, false);
    }

    /**
     * 指定URLにリクエスト
     *
     * @param url URL
     */
    public Response request(String url) {
        // No body, but Content-Type is still set to the JSON default. With the default POST
        // method, output is enabled and nothing is written.
        return request(url, null, DEFAULT_CONTENT_TYPE, false);
    }

    /**
     * 指定URLにリクエスト
     *
     * @param url         URL
     * @param contentType Content-Type
     */
    public Response request(String url, String contentType) {
        return request(url, null, contentType, false);
    }

    /**
     * 指定URLにリクエスト
     *
     * @param url  URL
     * @param body boyd
     */
    public Response request(String url, byte[] body) {
        // Raw bytes are written unchanged; the request log shows only their size.
        return request(url, body, CONTENT_TYPE_OCTET_STREAM, false);
    }

    /**
     * 指定URLにリクエスト
     *
     * @param url       URL
     * @param jsonObjet JSONオブジェクト
     * @param listener  レスポンス受取用コールバック
     */
    public void requestThread(String url, JSONObject jsonObjet, OnResponseListener listener) {
        // Each call starts a new unpooled thread. The listener runs on that background thread, so
        // any UI work must be posted by the listener.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Response response = request(url, jsonObjet);
                if (listener != null) {
                    listener.onResponse(response);
                }
            }
        }).start();
    }

    /**
     * 指定URLにリクエスト
     *
     * @param url       URL
     * @param jsonObjet JSONオブジェクト
     * @param listener  レスポンス受取用コールバック
     * @param isChangeToByteArgs Boolean
     */
    public void requestThread(String url, String jsonObjet, OnResponseListener listener, Boolean... isChangeToByteArgs) {
        // The varargs are forwarded unchanged; only their first element is ever read.
        requestThread(url, jsonObjet, CONTENT_TYPE_JSON, listener, isChangeToByteArgs);
    }

    /**
     * 指定URLにリクエスト
     *
     * @param url      URL
     * @param request  Request
     * @param listener レスポンス受取用コールバック
     */
    public void requestThread(String url, Request request, OnResponseListener listener) {
        // The Request is turned into its form string on the caller's thread, before the worker
        // thread starts.
        requestThread(url, request.toString(), CONTENT_TYPE_X_WWW_FROM_URLENCODED, listener);
    }

    /**
     * 指定URLにリクエスト
     *
     * @param url         URL
     * @param bodyText    データ
     * @param contentType Content-Type
     * @param listener    レスポンス受取用コールバック
     * @param isChangeToByteArgs Boolean
     */
    public void requestThread(final String url, final String bodyText, final String contentType, final OnResponseListener listener, final Boolean... isChangeToByteArgs) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With no flag the response body is read as a string; with true it is read as
                // bytes. Any flags after the first are ignored.
                Boolean isChangeToByteArray = (isChangeToByteArgs.length == 0) ? false : isChangeToByteArgs[0];
                // The listener gets a Response even on failure; getResultCode tells which kind of
                // failure occurred.
                final Response response = request(url, bodyText, contentType, isChangeToByteArray);
                if (listener != null) {
                    listener.onResponse(response);
                }
            }
        }).start();
    }

    /**
     * 指定URLにリクエスト後、リダイレクト処理を行う
     *
     * @param url            URL
     * @param body           body
     * @param contentType    Content-Type
     * @param isChangeToByteArray boolean
     * @return HTTPレスポンス
     */
    private Response request(String url, Object body, String contentType, Boolean isChangeToByteArray) {
        // If the first execute throws, this empty Response (status 0) is the one returned, with
        // its result code set by the matching catch block.
        Response response = new Response();
        // The method is saved so that a switch to GET after a 303 lasts only for this call. It is
        // restored below on both the normal and the caught-exception paths.
        final int originalMethod = mMethod;
        try {
            int redirectCount = 0;
            while (true) {
                // Each hop is a full execute, including the network check, the OCSP check and the
                // cookie handling. Any non-redirect status, including an error status, ends the
                // loop with execute's result code.
                response = execute(url, body, contentType, isChangeToByteArray);
                if (!isRedirect(response.mStatusCode)) {
                    break;
                }
                // A redirect without a Location header cannot be followed, so it is reported as a
                // status error.
                if (response.mRedirectUrl == null) {
                    throw new HttpResponseException(
                            response.mStatusCode, "http request failed. status code "
                            + response.mStatusCode + ", but location header is null.");
                }
                try {
                    final URI uri = new URI(url);
                    // Relative locations are resolved against the current hop's URL; for example,
                    // ".../books/list" with Location "detail?id=3" becomes
                    // ".../books/detail?id=3".
                    url = uri.resolve(new URI(response.mRedirectUrl)).toString();
                } catch (URISyntaxException e) {
                    throw new HttpResponseException(
                            response.mStatusCode,
                            "Couldn't resolve redirectUrl "
                                    + response.mRedirectUrl + " for " + url);
                }

                // The count rises before the next hop. With the default of 5, the sixth redirect
                // response in a row throws, so one call makes at most six requests.
                if (++redirectCount > mMaxRedirects) {
                    throw new HttpResponseException(
                            response.mStatusCode, "http request failed. status code "
                            + response.mStatusCode + ", too many redirects.");
                }
                // A 303 switches this client to GET through setMethod. The original method is
                // restored before this call returns, so later calls on this instance keep it.
                if (response.mStatusCode == HttpURLConnection.HTTP_SEE_OTHER) {
                    setMethod(METHOD_GET);
                }
                // Once the method is GET, whether from a 303 or set by the caller, the body and
                // Content-Type are dropped for the remaining hops. A POST answered with 301, 302,
                // 307 or 308 resends the same body.
                if (mMethod == METHOD_GET) {
                    body = null;
                    contentType = null;
                }
            }
        } catch (HttpResponseException e) {
            // Covers a missing Location, an unresolvable Location and too many redirects. The last
            // hop's status code is kept and its result code is overwritten.
            Log.w("failed.", e);
            response.mResultCode = RC_STATUS_ERROR;
        } catch (SocketTimeoutException e) {
            Log.w("failed.", e);
            // Raised when connecting or reading exceeds mTimeout.
            response.mResultCode = RC_TIMEOUT;
        } catch (Exception e) {
            Log.w("failed.", e);
            // Everything else lands here, including IOException and the InterruptedException or
            // ExecutionException from the executor wait in execute.
            response.mResultCode = RC_UNKNOWN;
        }
        // Runs after every caught failure as well, so a temporary GET from a 303 never carries
        // over to the next call.
        mMethod = originalMethod;

        return response;
    }

    /**
     * 指定されたステータスコードがエラーか否か判定する
     *
     * @param statusCode HTTPステータスコード
     * @return true:エラーである / false:エラーでない
     */
    private boolean isError(int statusCode) {
        // Every status of 300 or more counts. execute tests isRedirect first, so 301, 302, 303,
        // 307 and 308 never get here, but 300 and 304 do.
        return (statusCode >= STATUS_CODE_REDIRECT);
    }

    /**
     * 指定されたステータスコードがリダイレクトか否か判定する
     *
     * @param statusCode HTTPステータスコード
     * @return true:リダイレクトである / false:リダイレクトでない
     */
    public static boolean isRedirect(int statusCode) {
        // Only these five codes are followed. 300 and 304 are handled as errors by execute.
        return statusCode == HttpURLConnection.HTTP_MOVED_PERM
                || statusCode == HttpURLConnection.HTTP_MOVED_TEMP
                || statusCode == HttpURLConnection.HTTP_SEE_OTHER
                || statusCode == 307
                || statusCode == 308;
    }

    /**
     * リクエストメソッドをセットする
     *
     * @param method リクエストメソッド
     */
    public void setMethod(int method) {
        // Takes effect on the next request and persists across calls. A value outside
        // METHOD_GET..METHOD_DELETE sets no method on the connection, which then uses
        // HttpURLConnection's default of GET, and the request log shows no method line.
        mMethod = method;
    }

    /**
     * タイムアウトをセットする
     *
     * @param timeout タイムアウト(ミリ秒)
     */
    public void setTimeout(int timeout) {
        // The same value is used for both connect and read. Zero or a negative value skips both
        // setters, so the connection's own defaults apply.
        mTimeout = timeout;
    }


    private void setBody(byte[] body) throws IOException {
        // Called after connect and before getResponseCode, because reading the response code ends
        // the request.
        OutputStream out = conn.getOutputStream();
        out.write(body);
        out.close();
    }

    private void setCookie(String url) {
        // Looked up with the current hop's URL, so each redirect target gets its own stored
        // cookies.
        String cookie = CookieHelper.getCookie(url);
        if (!TextUtils.isEmpty(cookie)) {
            conn.addRequestProperty("Cookie", cookie);
        }
    }

    @NonNull
    private Boolean shouldOutputResponseBody(String contentType) {
        // A substring match, so "application/json; charset=utf-8" passes; the match is
        // case-sensitive. Binary types are never printed to the log.
        if (contentType.contains(CONTENT_TYPE_APPLICATION_JSON)
                || contentType.contains(CONTENT_TYPE_APPLICATION_XML)
                || contentType.contains(CONTENT_TYPE_TEXT_PLAIN) || contentType.contains(CONTENT_TYPE_TEXT_HTML)) {
            return true;
        }
        return false;
    }

    // 認証情報を含むヘッダーはログに値を出力しない
    private static boolean isSecretHeader(String key) {
        // The match ignores case. Only the values are masked; the header names still appear in the
        // log.
        return "Cookie".equalsIgnoreCase(key)
                || "Set-Cookie".equalsIgnoreCase(key)
                || "Authorization".equalsIgnoreCase(key);
    }

    /**
     * Called before connect, while the connection still allows getRequestProperties. Any exception
     * is appended to the log text instead of being thrown.
     */
    private void writeRequestLog(String url, Object body) {
        StringBuilder sb = new StringBuilder();
        sb.append("[Request]:");
        sb.append(toString());
        sb.append("\n");
        try {
            sb.append("--> Url=[");
            sb.append(url);
            sb.append("]\n");
            if (mMethod == METHOD_POST) {
                sb.append("--> Method=");
                sb.append("POST");
                sb.append("\n");
            } else if (mMethod == METHOD_GET) {
                sb.append("--> Method=");
                sb.append("GET");
                sb.append("\n");
            } else if (mMethod == METHOD_PATCH) {
                sb.append("--> Method=");
                sb.append("PATCH");
                sb.append("\n");
            } else if (mMethod == METHOD_PUT) {
                sb.append("--> Method=");
                sb.append("PUT");
                sb.append("\n");
            } else if (mMethod == METHOD_DELETE) {
                sb.append("--> Method=");
                sb.append("DELETE");
                sb.append("\n");
            }
            sb.append("--> ConnectTimeout=");
            sb.append(conn.getConnectTimeout());
            sb.append("\n");
            sb.append("--> ReadTimeout=");
            sb.append(conn.getReadTimeout());
            sb.append("\n");
            sb.append("--> Header");
            sb.append("\n");
            Map<String, List<String>> requestPropertyMap = conn.getRequestProperties();
            Set<String> requestHeaderKeys = requestPropertyMap.keySet();
            for (String key : requestHeaderKeys) {
                List<String> values = requestPropertyMap.get(key);
                sb.append("----> ");
                sb.append(key);
                sb.append("=");
                sb.append(isSecretHeader(key) ? "[masked]" : values);
                sb.append("\n");
            }
            // Uses the same method condition that execute applies when it writes the body, so the
            // log reflects what is actually sent.
            if (body != null && (mMethod == METHOD_POST || mMethod == METHOD_PATCH
                    || mMethod == METHOD_PUT || mMethod == METHOD_DELETE)) {
                sb.append("--> Body=");
                if (body instanceof byte[]) {
                    sb.append("binary data. size=");
                    sb.append(((byte[]) body).length);
                    sb.append("\n");
                } else {
                    // Text bodies are logged in full, form values included.
                    sb.append(body.toString());
                    sb.append("\n");
                }
            } else {
                sb.append("--> Body=none");
            }
        } catch (Exception e) {
            sb.append("--> Exception.");
            sb.append(e.getMessage());
        }
        Log.v(sb.toString());
    }

    /**
     * Called from execute's finally block, even after a failure. If conn is null, the exception is
     * caught and its message is appended to the log.
     */
    private void writeResponseLog(Response response) {
        StringBuilder sb = new StringBuilder();
        sb.append("[Response]:");
        sb.append(toString());
        sb.append("\n");
        try {
            sb.append("--> Header");
            sb.append("\n");
            Map<String, List<String>> responsePropertyMap = conn.getHeaderFields();
            Set<String> responseHeaderKeys = responsePropertyMap.keySet();
            for (String key : responseHeaderKeys) {
                List<String> values = responsePropertyMap.get(key);
                sb.append("----> ");
                sb.append(key);
                sb.append("=");
                sb.append(isSecretHeader(key) ? "[masked]" : values);
                sb.append("\n");
            }
            // Only the first Content-Type value decides whether the body text is logged.
            List<String> contentTypes = responsePropertyMap.get("Content-Type");
            if ((response.getBodyText() != null) && (contentTypes != null)) {
                if (shouldOutputResponseBody(contentTypes.get(0))) {
                    sb.append("--> Body=");
                    sb.append(response.getBodyText());
                    sb.append("\n");
                }
            }
            conn.getResponseMessage();
        } catch (Exception e) {
            sb.append("--> Exception.");
            sb.append(e.getMessage());
        }
        Log.v(sb.toString());
    }

    /**
     * キャンセル
     */
    public void cancel() {
        // The task reads conn when it runs, not when cancel is called, and it is queued behind any
        // pending reset from execute.
        mSingleThreadExecutor.submit(() -> {
            HttpURLConnection connection = conn;
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * 指定URLにリクエスト
     *
     * @param url         URL
     * @param body        body
     * @param contentType Content-Type
     * @param isChangeToByteArray boolean
     * @return HTTPレスポンス
     * @throws IOException
     */
    public Response execute(String url, Object body, String contentType, Boolean isChangeToByteArray) throws IOException, InterruptedException, ExecutionException {
        Response response = new Response();
        // Checked first, so an offline device yields RC_NETWORK_DISABLED with status 0, which
        // isDisconnect reports as disconnected.
        if (!Network.getInstance().isNetworkOk()) {
            Log.w("network error.");
            response.mResultCode = RC_NETWORK_DISABLED;
            return response;
        }
        OcspCertificateVerifier verifier = new OcspCertificateVerifier();
        // The OCSP result code is copied into the Response whether or not the check fails.
        boolean isSSLError = verifier.isSslError(new URLWrapper(url));
        response.mOcspCode = verifier.getMOcspCode();
        if (isSSLError) {
            response.mResultCode = RC_SSL_CHECK_LIBRARY_ERROR;
            Log.e("ssl error. status=" + response.mOcspCode + ", url=[" + url + "]");
            return response;
        }
        // Clearing conn through the executor orders it with queued cancel tasks. get() can throw
        // InterruptedException or ExecutionException, which request maps to RC_UNKNOWN.
        mSingleThreadExecutor.submit(() -> {
            conn = null;
        }).get();
        try {
            // デフォルトのCookieHandlerをnullにする
            CookieHandler.setDefault(null);
            // URL Connectionの生成。
            conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
            // クッキーをセット
            setCookie(url);
            // タイムアウトが設定されていれば適用する。
            if (mTimeout > 0) {
                // The default is 30000 ms for both connecting and reading.
                conn.setConnectTimeout(mTimeout);
                conn.setReadTimeout(mTimeout);
            }
            // 手動でリダイレクトを処理するので無効にする。
            conn.setInstanceFollowRedirects(false);
            // リクエストメソッドを設定する。
            if (mMethod == METHOD_GET) {
                conn.setRequestMethod("GET");
            } else if (mMethod == METHOD_POST) {
                conn.setRequestMethod("POST");
                // POSTではOutputが必須
                conn.setDoOutput(true);
            } else if (mMethod == METHOD_PATCH) {
                conn.setRequestMethod("PATCH");
                // POSTではOutputが必須
                conn.setDoOutput(true);
            } else if (mMethod == METHOD_PUT) {
                conn.setRequestMethod("PUT");
                // POSTではOutputが必須
                conn.setDoOutput(true);
            } else if (mMethod == METHOD_DELETE) {
                // Output is enabled for every method except GET, matching the method condition
                // under which the body is written below.
                conn.setRequestMethod("DELETE");
                // POSTではOutputが必須
                conn.setDoOutput(true);
            }

            for (Map.Entry<String, String> entry : mHeaders.entrySet()) {
                // addRequestProperty appends, so these headers sit alongside the Cookie header.
                // Content-Type, Authorization and User-Agent below use setRequestProperty and
                // replace any custom header with the same name.
                conn.addRequestProperty(entry.getKey(), entry.getValue());
            }

            if (contentType != null) {
                // A null Content-Type, as after a switch to GET, leaves the header unset.
                conn.setRequestProperty("Content-Type", contentType);
            }
            if (mAuthorization != null) {
                // The stored value is sent after the "Basic " prefix, unencoded here.
                conn.setRequestProperty("Authorization", "Basic " + mAuthorization);
            }
            // Computed once from the first request's URL and cached, so later requests to any URL
            // reuse it.
            if (mUserAgent == null) {
                // デフォルトのUser-Agent
                mUserAgent = ContextUtils.getUserAgent(url);
            }
            conn.setRequestProperty("User-Agent", mUserAgent);

            // リクエスト全体のInputを有効化する
            conn.setDoInput(true);
            // ログ出力
            writeRequestLog(url, body);
            // HTTP接続
            conn.connect();
            // リクエストに対してBodyを指定する。
            if (body != null && (mMethod == METHOD_POST
                    || mMethod == METHOD_PATCH
                    || mMethod == METHOD_PUT
                    || mMethod == METHOD_DELETE)) {
                // A byte array is written as is. Anything else is sent as its toString text in
                // UTF-8, for example the JSON string or the form string.
                if (body instanceof byte[]) {
                    setBody((byte[]) body);
                } else {
                    setBody(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // レスポンスコードを取得する。
            int code = conn.getResponseCode();
            // Set before any body is read, so a failure while reading still leaves the status code
            // in the Response.
            response.mStatusCode = code;
            // A one-byte default, so getErrorBody is not null once a status has been read. Only a
            // non-null error stream replaces it.
            response.mErrorBody = new byte[]{0};
            if (isRedirect(code)) {
                // The raw Location is stored and request resolves it; redirect bodies are not
                // read.
                response.mRedirectUrl = conn.getHeaderField("Location");
            } else if (isError(code)) {
                // getErrorStream can be null for an error response with no body; the one-byte
                // default then stays.
                InputStream err = conn.getErrorStream();
                if (err != null) {
                    response.mErrorBody = IOUtils.streamToBytes(err);
                }
                response.mResultCode = RC_STATUS_ERROR;
            } else if (isChangeToByteArray == true) {
                // In byte mode, a null result from streamToBytes is reported as
                // RC_STREAM_DATA_ERROR, which isDisconnect treats as disconnected.
                response.mBody = IOUtils.streamToBytes(conn.getInputStream());
                if (response.mBody == null) {
                    response.mResultCode = RC_STREAM_DATA_ERROR;
                } else {
                    response.mResultCode = RC_SUCCESS;
                }
                // A missing header leaves mContentLength at 0. An unparsable value, such as text
                // or a number above the int range, also sets 0.
                String contentLength = conn.getHeaderField("Content-Length");
                if (contentLength != null) {
                    try {
                        response.mContentLength = Integer.parseInt(contentLength);
                    } catch (NumberFormatException e) {
                        response.mContentLength = 0;
                    }
                }
            } else {
                // Stringで受け取る
                response.mStringBody = IOUtils.streamToString(conn.getInputStream());
                // The body text is stored as returned by IOUtils.streamToString, and the result
                // becomes RC_SUCCESS.
                response.mResultCode = RC_SUCCESS;
            }
            Map<String, List<String>> headerFields = conn.getHeaderFields();
            // Cookies are saved for this hop's URL, including on redirect responses, so the next
            // hop's setCookie can send them.
            if (headerFields.containsKey("Set-Cookie")) {
                List<String> cookies = headerFields.get("Set-Cookie");
                CookieHelper.setCookie(url, cookies);
            }
        } finally {
            // The log is written even when an exception is thrown. The connection is then
            // disconnected, but the field keeps its reference.
            writeResponseLog(response);
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ignored) {
                }
            }
        }
        return response;
    }

    /**
     * レスポンス受取用コールバックインターフェース
     */
    public interface OnResponseListener {
        /**
         * 指定URLにリクエスト後のレスポンスを受け取る。
         *
         * @param response HTTPレスポンス
         */
        void onResponse(Response response);
    }

    /**
     * A class for http custom response.
     */
    public static class Response {
        // body.
        private byte[] mBody;

        // body as a string.
        private String mStringBody;

        // error body.
        private byte[] mErrorBody;

        // result code.
        private int mResultCode = RC_UNKNOWN;

        // http status code of response.
        private int mStatusCode;

        // redirect url.
        private String mRedirectUrl;

        // OCSP result code.
        private int mOcspCode;

        // content length.
        private int mContentLength;


        /**
         * check result code is successful.
         *
         * @return success or not
         */
        public boolean isSuccessStatusCode() {
            // True only for a status from 200 to 299 together with RC_SUCCESS; for example, 204
            // gives true, while a final redirect carries RC_STATUS_ERROR and gives false.
            if ((mResultCode == RC_SUCCESS)
                    && (mStatusCode >= STATUS_CODE_SUCCESS && mStatusCode < STATUS_CODE_REDIRECT)) {
                return true;
            }
            return false;
        }

        public boolean isDisconnect() {
            // Status 0 means no response code was read: either the network check failed or an
            // exception came before getResponseCode. A timeout is not counted here. A stream data
            // error counts at any status.
            if ((mStatusCode == STATUS_CODE_NO_STATUS)
                    && (mResultCode == RC_NETWORK_DISABLED || mResultCode == RC_UNKNOWN)) {
                return true;
            } else if (mResultCode == RC_STREAM_DATA_ERROR) {
                return true;
            }
            return false;
        }

        /**
         * check result code is SSL error.
         *
         * @return ssl error or not
         */
        public boolean isSSLError() {
            return mResultCode == RC_SSL_CHECK_LIBRARY_ERROR;
        }

        /**
         * get response body as binary.
         *
         * @return binary response body
         */
        public byte[] getBody() {
            return mBody;
        }

        /**
         * get response body as string.
         *
         * @return string response body
         */
        public String getBodyText() {
            // The string body takes precedence. Byte bodies are decoded with the platform default
            // charset.
            if (mStringBody != null) {
                return mStringBody;
            }
            if (mBody != null) {
                return new String(mBody);
            }
            return null;
        }

        /**
         * get error body.
         *
         * @return binary error body
         */
        public byte[] getErrorBody() {
            return mErrorBody;
        }

        /**
         * get error body as a string.
         *
         * @return string error body
         */
        public String getErrorBodyText() {
            // Null only when no status was read. Otherwise there is at least the default zero
            // byte, which becomes a one-character string.
            if (mErrorBody == null) {
                return null;
            }
            return new String(mErrorBody);
        }

        /**
         * get response body as JSON object.
         *
         * @return JSON object response body
         */
        public JSONObject getJson() throws JSONException {
            // Error statuses fill only the error body, so calling this after one throws "null
            // body".
            String s = getBodyText();
            if (s == null) {
                throw new JSONException("null body");
            }

            return new JSONObject(s);
        }

        /**
         * get response content length.
         *
         * @return response content length
         */
        public int getContentLength() {
            // Non-zero only in byte mode when the Content-Length header parsed.
            return mContentLength;
        }

        /**
         * get result code.
         *
         * @return result code
         */
        public int getResultCode() {
            return mResultCode;
        }

        /**
         * get status code of response.
         *
         * @return status code
         */
        public int getStatusCode() {
            return mStatusCode;
        }

        /**
         * get ocsp result code
         */
        public int getOcspCode() {
            return mOcspCode;
        }

        /**
         * check status code of response is successful or not.
         *
         * @return success or not
         */
        public boolean isOK() {
            // Exactly 200 only. A 204 needs isOKNoContent instead.
            return (mResultCode == RC_SUCCESS && mStatusCode == STATUS_CODE_SUCCESS);
        }

        /**
         * check status code of response is successful with no content or not.
         *
         * @return success or not
         */
        public boolean isOKNoContent() {
            return (mResultCode == RC_SUCCESS && mStatusCode == STATUS_CODE_SUCCESS_NO_CONTENT);
        }

    }

    /**
     * 任意のkey=valueをサーバにリクエストパラメータとして送信するためのクラス。
     */
    public static class Request {
        // リクエストパラメータ
        private final HashMap<String, String> mParams = new HashMap<>();

        /**
         * リクエストパラメータを追加する。
         *
         * @param key   key
         * @param value value
         */
        public void addParam(String key, String value) {
            // A duplicate key replaces its value. HashMap order makes the parameter order in
            // toString unspecified.
            mParams.put(key, value);
        }

        public void addParam(String key, int value) {
            addParam(key, Integer.toString(value));
        }

        /**
         * リクエストパラメータを追加する。
         *
         * @param key   key
         * @param value value
         */
        public void addParam(String key, long value) {
            addParam(key, Long.toString(value));
        }

        /**
         * 文字列に変換する。
         *
         * @return 文字列
         */
        @NonNull
        @Override
        public String toString() {
            // An empty Request yields this literal text, which is sent as the body unchanged.
            if (mParams.isEmpty()) {
                return "non data";
            }

            Set<Map.Entry<String, String>> entrySet = mParams.entrySet();
            Iterator<Map.Entry<String, String>> itr = entrySet.iterator();
            StringBuilder data = new StringBuilder();
            while (itr.hasNext()) {
                final Map.Entry<String, String> entry = itr.next();
                String value;
                try {
                    // Only values are encoded; keys are appended raw.
                    value = java.net.URLEncoder.encode(entry.getValue(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.w("failed to encode.:", e);
                    // A value that cannot be encoded is dropped together with its key.
                    continue;
                }

                // Each pair is prefixed with "&"; for example, key a with value "x y" appends
                // "&a=x+y".
                data.append("&").append(entry.getKey()).append("=").append(value);
            }
            String retValue = data.toString();
            if (retValue.isEmpty()) {
                // Reached only when every pair was dropped.
                return "fail to encode";
            }

            // Removes the leading "&": "&a=1&b=2" becomes "a=1&b=2".
            return retValue.substring(1);
        }
    }

}
