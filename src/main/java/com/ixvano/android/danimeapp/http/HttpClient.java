/*
 * Sends GET or POST requests over HttpURLConnection and returns a Response whose result code
 * describes the outcome, instead of throwing from the request loop. The public overloads choose a
 * body and content type and all lead to the private request method. That method calls execute in a
 * loop to follow redirects, resolving each Location against the current URL, and maps any
 * exception to a result code. Each call to execute checks the network and OCSP state, then opens a
 * connection carrying the stored headers, cookies, credentials and user agent, writes the body,
 * and reads the status, body and Set-Cookie headers. The requestThread variants run the same path
 * on a new thread, and cancel disconnects the current connection through a single-thread executor.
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
import java.io.OutputStream;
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
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTPサーバと通信を実行するためのクライアントクラス.
 *
 * <p>
 * 発生した例外は外部に出さず、{@link Response}の結果コードにて返却する.
 */
public class HttpClient {
  /** タイムアウト値を定義. */
  private static final int SOCKET_OPERATION_TIMEOUT = 30_000; // 30秒

  /** GETリクエストを設定. */
  public static final int METHOD_GET = 1;
  /** POSTリクエストを設定. */
  public static final int METHOD_POST = 2;

  /** リクエスト処理成功（処理の結果とは独立している）. */
  public static final int RC_SUCCESS = 0;
  /** リクエストのタイムアウト. */
  public static final int RC_TIMEOUT = 2;
  /** リクエストのHttpステータスエラー. */
  public static final int RC_STATUS_ERROR = 3;
  /** リクエストのSSL接続チェックエラー.*/
  private static final int RC_SSL_CHECK_LIBRARY_ERROR = 5;

  /**
   * Set by execute when the network check fails; no connection is opened and the status code stays
   * 0.
   */
  public final static int RC_NETWORK_DISABLED = 1;

  /** クライアントで未定義のエラー. */
  private static final int RC_UNKNOWN = 500;

  /** 同時再生エラー. */
  public static final int RC_SIMULTANEOUS_PLAYBACK_ERROR = 26;


  public static final int RC_LOGIN_REQUIRED = 86;

  /** HTTPクライアントのステータスコード: 成功. */
  public static final int STATUS_CODE_SUCCESS = 200;
  /** HTTPクライアントのステータスコード: HTTPリダイレクト. */
  public static final int STATUS_CODE_REDIRECT = 300;

  /**
   * Used by request(url) with no body; under the default POST method this Content-Type header is
   * still sent.
   */
  private static final String DEFAULT_CONTENT_TYPE = "application/json; charset=utf-8";
  private static final String CONTENT_TYPE_JSON = "application/json; charset=utf-8";
  private static final String CONTENT_TYPE_X_WWW_FROM_URLENCODED =
      "application/x-www-form-urlencoded; charset=utf-8";

  /**
   * Content type used by the byte[] overload.
   */
  private static final String CONTENT_TYPE_OCTET_STREAM = "application/octet-stream";
  public static final String CONTENT_TYPE_BINARY_DATA = "binary/data";
  /** HTTPリダイレクトを許容する最大回数. */
  private static final int DEFAULT_HTTP_MAX_REDIRECTS = 5;

  private final Context mContext;
  private final HashMap<String, String> mHeaders = new HashMap<>();

  private String mAuthorization;
  /**
   * Default method for every call; the private request restores whatever value was set here after
   * each call.
   */
  private int mMethod = METHOD_POST;
  private int mTimeout = SOCKET_OPERATION_TIMEOUT;
  private String mUserAgent;
  private int mMaxRedirects = DEFAULT_HTTP_MAX_REDIRECTS;
  /**
   * cancel's disconnect and execute's reset of conn both run on this single thread, in the order
   * they were submitted.
   */
  private final ExecutorService mSingleThreadExecutor = Executors.newSingleThreadExecutor();
  /**
   * The connection currently in use, kept in a field so cancel can reach it from another thread.
   */
  private HttpURLConnection conn = null;

  public HttpClient(Context context) {
    mContext = context;
  }

  public HttpClient(Context context, String userAgent) {
    mContext = context;
    // A null user agent is filled in from the first requested URL in execute and then reused for
    // later calls.
    mUserAgent = userAgent;
  }

  /**
   * requestJson must be non-null; its toString() becomes the UTF-8 body with the JSON content
   * type.
   */
  @NonNull
  public Response request(String url, JSONObject requestJson) {
    return request(url, requestJson.toString(), CONTENT_TYPE_JSON);
  }

  /**
   * The listener is called on the new worker thread, not on the caller's thread.
   */
  public void requestThread(String url, Request requestParams, OnResponseListener listener) {
    requestThread(url, requestParams.toString(),
        CONTENT_TYPE_X_WWW_FROM_URLENCODED, listener);
  }

  /**
   * The Request params are joined as key=value pairs without further encoding; an empty Request
   * sends the text "non data" as its body.
   */
  public Response request(String url, Request requestParams) {
    return request(url, requestParams.toString(), CONTENT_TYPE_X_WWW_FROM_URLENCODED);
  }

  /**
   * Sends no body, but under POST the given Content-Type header is still set.
   */
  public void requestThread(String url, String contentType, OnResponseListener listener) {
    requestThread(url, null, contentType, listener);
  }

  public Response request(String url) {
    return request(url, null, DEFAULT_CONTENT_TYPE);
  }

  public void requestThread(String url, String body, String contentType, OnResponseListener listener) {
    // Each call starts its own thread, and all of them share this instance's method, headers and
    // conn field.
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        Response response = request(url, body, contentType);
        if (listener != null) {
          listener.onResponse(response);
        }
      }
    });
    thread.start();
  }

  @NonNull
  public Response request(String url, String contentType) {
    return request(url, null, contentType);
  }

  /**
   * The byte array is written unchanged when the method is POST.
   */
  public Response request(String url, byte[] body) {
    return request(url, body, CONTENT_TYPE_OCTET_STREAM);
  }

  public void requestThread(String url, JSONObject json, OnResponseListener listener) {
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        Response response = request(url, json);
        if (listener != null) {
          listener.onResponse(response);
        }
      }
    });
    thread.start();
  }

  @NonNull
  private Response request(String url, Object body, String contentType) {
    Response response = new Response();
    // Counts redirects that have been followed; the post-increment below compares the value from
    // before the increment.
    int requestRedirectCount = 0;
    // Saved so that a 303 switch to GET lasts only for this call.
    final int originalMethod = mMethod;
    try {
      for (;;) {
        // If execute throws, response keeps the previous hop's object (or the empty one above), so
        // the status code seen in the catch blocks can be 0.
        response = execute(url, body, contentType);

        if (isRedirect(response.mStatusCode)) {
          // A 3xx response without a Location header cannot be followed and is reported as
          // RC_STATUS_ERROR.
          if (response.mRedirectUrl == null) {
            throw new HttpResponseException(response.mStatusCode,
                "http request failed. status code " + response.mStatusCode
                    + ", but location header is null.");
          }

          URI originalUri, resolvedUri;
          try {
            originalUri = new URI(url);
            resolvedUri = originalUri.resolve(new URI(response.mRedirectUrl));
            url = resolvedUri.toString();
          } catch (URISyntaxException ex) {
            //原因は入力データミスのため、ライブラリ例外は出さない.
            throw new HttpResponseException(
                response.mStatusCode,
                "Couldn't resolve redirectUrl "
                    + response.mRedirectUrl
                    + " for "
                    + url);
          }

          // With mMaxRedirects 5, the counter values 0 to 4 pass, so five redirects are followed
          // and the sixth fails; with 0, the first redirect fails.
          if (requestRedirectCount++ < mMaxRedirects) {
            // A 303 switches this client to GET through setMethod. The original method is
            // restored before this call returns, so later calls on this instance keep it.
            if (response.mStatusCode == HttpURLConnection.HTTP_SEE_OTHER) {
              setMethod(METHOD_GET);
            }
            // Under GET, whether originally set or switched by a 303, the body and content type
            // are dropped; 301, 302, 307 and 308 on POST send the same body again.
            if (mMethod == METHOD_GET) {
              body = null;
              contentType = null;
            }
          } else {
            int code = response.mStatusCode;
            throw new HttpResponseException(code, "http request failed. status code "
                + code + ", too many redirects.");
          }
          continue;
        }
        break;
      }
    } catch (HttpResponseException e) {
      Log.w("failed.", e);
      response.mResultCode = RC_STATUS_ERROR;
    } catch (SocketTimeoutException e) {
      Log.w("failed.", e);
      response.mResultCode = RC_TIMEOUT;
    } catch (Exception e) {
      Log.w("failed.", e);
      response.mResultCode = RC_UNKNOWN;
    }
    // Runs after every outcome, because all exceptions are caught above.
    mMethod = originalMethod;
    return response;
  }

  private Response execute(String url, Object body,  String contentType)
      throws IOException, InterruptedException, ExecutionException {
    Response response = new Response();

    // Checked on every hop, before any certificate or socket work.
    if (!Network.getInstance().isNetworkOk()) {
      Log.w("network error.");
      response.mResultCode = RC_NETWORK_DISABLED;
      return response;
    }

    OcspCertificateVerifier ocspCertificateVerifier = new OcspCertificateVerifier();
    // The OCSP check runs on every hop, including redirect targets, and its code is kept even when
    // the check passes.
    boolean sslError = ocspCertificateVerifier.isSslError(new URLWrapper(url));
    response.mOcspCode = ocspCertificateVerifier.getMOcspCode();
    if (sslError) {
      response.mResultCode = RC_SSL_CHECK_LIBRARY_ERROR; 
      Log.e("ssl error. status=" + response.mOcspCode + ", url=[" + url + "]");
      return response;
    }

    // get() blocks until the reset has run; because the executor runs tasks in order on one
    // thread, any cancel queued earlier has already finished and cannot disconnect the new
    // connection.
    mSingleThreadExecutor
        .submit(() -> {
          conn = null;
        })
        .get();

    try {
      // Clears the process-wide default handler so that HttpURLConnection does not manage cookies
      // itself; cookies are handled through CookieHelper below.
      CookieHandler.setDefault(null);


      // The connection is wrapped for Firebase performance monitoring.
      conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
      setCookie(conn, url);
      // A value of 0 or below keeps the connection's default timeouts.
      if (mTimeout > 0) {
        conn.setConnectTimeout(mTimeout);
        conn.setReadTimeout(mTimeout);
      }
      // Redirects are followed by the request loop instead, so each hop gets its own OCSP check,
      // cookies and method handling.
      conn.setInstanceFollowRedirects(false);

      // Other method values leave the connection's default, which is GET.
      if (mMethod == METHOD_GET) {
        conn.setRequestMethod("GET");
      } else if (mMethod == METHOD_POST) {
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
      }
      for (Map.Entry<String, String> e : mHeaders.entrySet()) {
        conn.addRequestProperty(e.getKey(), e.getValue());
      }
      // setRequestProperty replaces any Content-Type that was added through addHeader.
      if (contentType != null) {
        conn.setRequestProperty("Content-Type", contentType);
      }

      if (mAuthorization != null) {
        conn.setRequestProperty("Authorization", "Basic " + mAuthorization);
      }

      //UAを設定Nullなら自動設定

      if (mUserAgent == null) {
        // The user agent is derived from this first URL and stored, so later calls and redirect
        // hops reuse it.
        mUserAgent = ContextUtils.getUserAgent(url);
      }
      conn.setRequestProperty("User-Agent", mUserAgent);

      conn.setDoInput(true);
      // Logged before connect because request properties can no longer be read once the connection
      // is made.
      writeRequestLog(url, conn, body);
      conn.connect();

      // Under GET the body is ignored even if one was given.
      if (body != null && mMethod == METHOD_POST) {
        if (body instanceof byte[]) {
          setBody(conn, (byte[]) body);
        } else {
          setBody(conn, body.toString().getBytes(StandardCharsets.UTF_8));
        }
      }

      int code = conn.getResponseCode();
      response.mStatusCode = code;

      // 3xx redirects only record Location; isError treats every other code of 300 or above, such
      // as 304, 404 and 500, as a failure, while codes below 300 take the success path.
      if (isRedirect(code)) {
        response.mRedirectUrl = conn.getHeaderField("Location");
      } else if (isError(code)) {
        throw new HttpResponseException(code,
            "http status code=" + code + ", reason=" + conn.getResponseMessage());
      } else {
        // レスポンスボディを読み込む
        response.mBody = IOUtils.streamToBytes(conn.getInputStream());
        response.mResultCode = RC_SUCCESS;
        // When the header is missing the length stays 0, and an unparsable value also gives 0.
        String value = conn.getHeaderField("Content-Length");
        if (value != null) {
          try {
            response.mContentLength = Integer.parseInt(value);
          } catch (NumberFormatException e) {
            // 無視
            response.mContentLength = 0;
          }
        }
      }
      // Cookies from redirect responses are stored before the next hop, so that hop sends them;
      // error statuses throw earlier and their cookies are not stored.
      if (conn.getHeaderFields().containsKey("Set-Cookie")) {
        CookieHelper.setCookie(url,
            conn.getHeaderFields().get("Set-Cookie"));
      }
    } finally {
      // Runs even when an exception was thrown; if conn is null, the logger's own catch block
      // absorbs the failure.
      writeResponseLog(conn, response);
      if (conn != null) {
        try {
          conn.disconnect();
        } catch (Exception ignored) {
        }
      }
    }
    return response;
  }

  private boolean isError(int code) {
    // Callers check isRedirect first, so here 300 or above means a non-redirect failure.
    return code >= STATUS_CODE_REDIRECT;
  }

  /**
   * 307 and 308 are written as literals alongside the HttpURLConnection constants for 301 to 303.
   */
  public static boolean isRedirect(int code) {
    return code == HttpURLConnection.HTTP_MOVED_PERM
        || code == HttpURLConnection.HTTP_MOVED_TEMP
        || code == HttpURLConnection.HTTP_SEE_OTHER
        || code == 307
        || code == 308;
  }


  private void setBody(HttpURLConnection conn, byte[] body) throws IOException {
    // Must be called after the request headers are set; opening the output stream commits them.
    OutputStream out = conn.getOutputStream();
    out.write(body);
    out.close();
  }

  private void setCookie(HttpURLConnection connection, String url) {
    // Cookies come from CookieHelper because the default CookieHandler was cleared in execute.
    String cookie = CookieHelper.getCookie(url);

    if (!TextUtils.isEmpty(cookie)) {
      connection.addRequestProperty("Cookie", cookie);
    }
  }

  /**
   * Authorization and Cookie values are masked as *** in the log.
   */
  private void writeRequestLog(String url, HttpURLConnection connection, Object body) {
    StringBuilder sb = new StringBuilder();
    sb.append("[Request]:").append(this).append("\n");
    try {
      sb.append("--> Url=[").append(url).append("]\n");
      sb.append("--> Method=").append(mMethod == METHOD_POST ? "POST" : "GET")
          .append("\n");
      sb.append("--> ConnectTimeout=").append(connection.getConnectTimeout()).append("\n");
      sb.append("--> ReadTimeout=").append(connection.getReadTimeout()).append("\n");
      sb.append("--> Header").append("\n");
      Map<String, List<String>> map = connection.getRequestProperties();
      for (String key : map.keySet()) {
        sb.append("----> ").append(key).append("=");
        // 認証情報はログに残さない
        if ("Authorization".equalsIgnoreCase(key) || "Cookie".equalsIgnoreCase(key)) {
          sb.append("***");
        } else {
          sb.append(map.get(key));
        }
        sb.append("\n");
      }
      if (mMethod == METHOD_POST) {
        sb.append("--> Body=");
        if (body instanceof byte[]) {
          sb.append("binary data. size=").append(((byte[]) body).length);
          sb.append("\n");
        } else {
          // Under POST without a body this throws, and the catch block below logs the exception
          // message instead.
          sb.append(body.toString()).append("\n");
        }
      }
    } catch (Exception e) {
      sb.append("--> Exception.").append(e.getMessage());
    }
    Log.v(sb.toString());
  }

  private void writeResponseLog(HttpURLConnection connection, Response response) {
    StringBuilder sb = new StringBuilder();
    sb.append("[Response]:").append(this).append("\n");
    try {
      sb.append("--> Header").append("\n");
      Map<String, List<String>> map = connection.getHeaderFields();
      for (String key : map.keySet()) {
        sb.append("----> ").append(key).append("=");
        // 認証情報はログに残さない
        if ("Set-Cookie".equalsIgnoreCase(key)) {
          sb.append("***");
        } else {
          sb.append(map.get(key));
        }
        sb.append("\n");
      }
      if (response.getBodyText() != null) {
        sb.append("--> Body=").append(response.getBodyText()).append("\n");
      }
      connection.getResponseMessage();
    } catch (Exception e) {
      sb.append("--> Exception.").append(e.getMessage());
    }
    Log.v(sb.toString());
  }

  /**
   * Headers stay on the instance and are sent with every later request; a repeated key replaces
   * the earlier value.
   */
  public void addHeader(String key, String value) {
    mHeaders.put(key, value);
  }

  /**
   * 処理の中断を実施します.<br>
   * 接続中のコネクションを切断します.<br>
   */
  public void cancel() {
    // Asynchronous: it returns at once and disconnects whatever conn holds when the task runs.
    mSingleThreadExecutor.submit(() -> {
      if (conn != null) {
        try {
          conn.disconnect();
        } catch (Exception ignored) {
        }
      }
    });
  }

  /**
   * The value is sent after "Basic ", so it must already be in encoded credential form.
   */
  public void setAuthorization(String authorization) {
    mAuthorization = authorization;
  }

  public void setHttpMaxRedirects(int maxRedirects) {
    mMaxRedirects = maxRedirects;
  }

  /**
   * Takes effect from the next request; request restores this value when it returns, even after a
   * 303 switch.
   */
  public void setMethod(int method) {
    mMethod = method;
  }

  /**
   * In milliseconds; 0 or below keeps the connection's defaults.
   */
  public void setTimeout(int timeout) {
    mTimeout = timeout;
  }


  public static class Request {
    /**
     * Pair order follows HashMap iteration, not insertion order.
     */
    private final HashMap<String, String> mParams = new HashMap<>();

    public void addParam(String key, String value) {
      mParams.put(key, value);
    }

    public void addParam(String key, int value) {
      addParam(key, Integer.toString(value));
    }

    public void addParam(String key, long value) {
      addParam(key, Long.toString(value));
    }

    // 出力形式：key=value&key=value
    @NonNull
    @Override
    public String toString() {
      if (mParams.isEmpty()) {
        // This text is sent as the body when no params were added.
        return "non data";
      }
      Iterator<HashMap.Entry<String, String>> i = mParams.entrySet().iterator();
      StringBuilder sb = new StringBuilder();
      while (i.hasNext()) {
        Map.Entry<String, String> e = i.next();
        sb.append("&").append(e.getKey()).append("=").append(e.getValue());
      }
      // Removes the "&" that was added before the first pair.
      return sb.toString().substring(1);
    }
  }


  public interface OnResponseListener {
    void onResponse(@NonNull Response response);
  }

  public static class Response {

    private byte[] mBody;
    /**
     * Stays RC_UNKNOWN unless execute or request sets another code.
     */
    private int mResultCode = RC_UNKNOWN;
    private String mRedirectUrl;
    private int mContentLength;
    private int mStatusCode;
    private int mOcspCode;

    public byte[] getBody() {
      return mBody;
    }

    public String getBodyText() {
      if (mBody == null) {
        return null;
      }
      // Decoded with the platform default charset.
      return new String(mBody);
    }

    public int getContentLength() {
      return mContentLength;
    }

    /**
     * jsonの取得.
     *
     * @return JSONオブジェクト
     * @throws JSONException JSON解析中のエラー.
     */
    public JSONObject getJson() throws JSONException {
      String bodyText = getBodyText();
      if (bodyText == null) {
        throw new JSONException("null body");
      }
      return new JSONObject(bodyText);
    }

    public int getOcspCode() {
      return mOcspCode;
    }

    /**
     * 通信処理に対する結果コードを取得.
     * <br>
     * レスポンスコードでないことに注意
     *
     * @return 通信結果コード
     */
    public int getResultCode() {
      return mResultCode;
    }

    public int getStatusCode() {
      return mStatusCode;
    }

    /**
     * 各メソッドが正常動作したか否かを判定.
     *
     * @return 正常なら True.
     */
    public boolean isOK() {
      // Requires exactly 200, so 201 or 204 give false here while isSuccessStatusCode returns
      // true.
      return mResultCode == RC_SUCCESS && mStatusCode == STATUS_CODE_SUCCESS;
    }

    /**
     * SSLライブラリエラーの判定.
     *
     * @return SSLライブラリエラーなら true.
     */
    public boolean isSSLError() {
      return mResultCode == RC_SSL_CHECK_LIBRARY_ERROR;
    }

    /** サーバステータスが200番台かの判定.
     *
     * @return 成功なら true.
     */
    public boolean isSuccessStatusCode() {
      // Accepts any code from 200 to 299 when the request itself succeeded.
      return mResultCode == RC_SUCCESS && mStatusCode >= STATUS_CODE_SUCCESS && mStatusCode < STATUS_CODE_REDIRECT;
    }
  }
}
