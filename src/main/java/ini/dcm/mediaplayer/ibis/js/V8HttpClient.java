/*
 * Performs one HTTP request and reports the outcome through a Callback. Callers set the target
 * with open and optional headers with addHeader, then start with sendText or sendBytes. Those
 * methods pick the response format and run executeRequest on a new thread or inline.
 * executeRequest turns the outcome, including timeouts and errors, into a Response and posts its
 * delivery to the Handler made at construction. cancel clears that handler under the shared lock
 * and sets the flag that deliverResponse checks.
 */
package ini.dcm.mediaplayer.ibis.js;

import android.os.Handler;
import android.text.TextUtils;

import com.google.android.exoplayer2.util.Util;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import ini.dcm.mediaplayer.ibis.MediaLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * HTTPリクエストを行うクラス
 */

public class V8HttpClient implements Cancelable {
	private static final String TAG_NAME = "Neo:V8ttpClient";
	private byte[] requestBody = null;
	/**
	 * Guards handler between executeRequest posting the result and cancel clearing it, so no post
	 * can slip in after cancel removed pending work.
	 */
	private final Object lock = new Object();
	private Handler handler;
	private Callback callback;
	private ResponseType responseType;
	private Response response;
	private boolean canceled;
	private String method;
	private String url;
	private boolean async;
	private Map headers;

	/**
	 * open メソッドはHTTPリクエストの通信先を受け取ります
	 * 
	 * @param method
	 *            メソッド（"GET" or "POST"）
	 * @param url
	 *            通信先のURL
	 * @param async
	 *            非同期フラグ
	 */
	public void open(String method, String url, boolean async) {
		this.method = method;
		this.url = url;
		this.async = async;

	}

	/**
	 * sendText メソッドはHTTPリクエストのbodyをテキストで受け取ります
	 * 
	 * @param body
	 *            bodyとなる文字列
	 * @param responseType
	 *            レスポンスの種類 "arraybuffer" or "text"
	 */
	public void sendText(String body, String responseType) {
		// Encoded as UTF-8. An empty string gives a zero-length body, which doHttpRequest sends as
		// GET.
		byte[] bytes = body.getBytes(Charset.forName("UTF-8"));
		sendBytes(bytes, responseType);
	}

	/**
	 * runAsyncはsendBytes内で呼ばれる、非同期にHTTPリクエストを実行するメソッド
	 * 
	 * @param obj
	 */
	public static void runAsync(V8HttpClient obj) {
		obj.executeRequest();
	}

	/**
	 * externalCallbackにレスポンスを通達する(canceled状態の場合は抜き返す)
	 */
	private void deliverResponse() {
		if (canceled) {// cancel()直後にhandlerを途中でフラッシュしているのに、キャンセルした途中の処理にまで到達してしまった場合
			MediaLog.warn(
					TAG_NAME,
					"HTTPRequest already canceled");
			return;
		}
		this.callback.onResponse(this, this.response);
	}

	/**
	 * executeRequest はHTTPリクエストの実行本体
	 */
	private void executeRequest() {
		// On a timeout or any other exception this fresh Response is kept, with only timeout, or
		// errorCode 1 and errorMessage, set, so status stays 0.
		Response response = new Response();
		try {
			// HTTPリクエストを実行してレスポンスを取得
			response = this.doHttpRequest();
		} catch (SocketTimeoutException e) {// タイムアウトエラー
			response.timeout = true;
		} catch (Exception e) {// その他エラー
			response.errorCode = 1;
			response.errorMessage = e.toString();
		}
		this.response = response;

		// Even a synchronous request is delivered through the handler queue, not by a direct
		// callback from here. After cancel, handler is null and nothing is posted.
		synchronized (this.lock) {// HTTPリクエストが終了したら、handlerにレスポンス発信を依頼
			if (this.handler != null) {
				this.handler.post(new Runnable() {
					public void run() {
						V8HttpClient.notifyCompletion(V8HttpClient.this);
					}
				});
			}
		}

	}

	/**
	 * notifyCompletionはdeliverResponseを呼ぶ
	 * 
	 * @param obj
	 */
	public static void notifyCompletion(V8HttpClient obj) {
		obj.deliverResponse();
	}

	/**
	 * addHeader メソッドはHTTPリクエストのヘッダーを受け取ります
	 * 
	 * @param headerKey
	 *            ヘッダーのキー
	 * @param headerBody
	 *            ヘッダーの値
	 */
	public void addHeader(String headerKey, String headerBody) {
		// Values build up per key in the order added, and a repeated value is kept twice.
		if (!this.headers.containsKey(headerKey)) {
			this.headers.put(headerKey, new ArrayList());
		}
		((List) this.headers.get(headerKey)).add(headerBody);

	}

	/**
	 * sendBytes メソッドはHTTPリクエストのレスポンスの種類を受け取ります
	 *
	 * @param bytes
	 *            リクエストのbody値
	 * @param responseType
	 *            レスポンスの種類(Text or ArrayBuffer)
	 */
	public void sendBytes(byte[] bytes, String responseType) {
		
		this.requestBody = bytes;
		
		//responseTypeの決定
		if(TextUtils.isEmpty(responseType)) {
			// Null, empty and unknown types all fall back to Text. Only "arraybuffer" keeps raw
			// bytes.
			this.responseType = ResponseType.Text;
		}else if (responseType.equals("arraybuffer")) {
			this.responseType = ResponseType.ArrayBuffer;
		}else if (responseType.equals("text")) {
			this.responseType = ResponseType.Text;
		}else {
			MediaLog.warn(TAG_NAME, "unsupported responseType of HTTPRequest: " + responseType);
			this.responseType = ResponseType.Text;
		}
		
		
		// リクエストが非並行か否かで処理を変える
		if (this.async) {
			// The new thread runs the whole request. With async false, the calling thread blocks
			// in executeRequest until the response or failure.
			new Thread() {
				public void run() {
					V8HttpClient.runAsync(V8HttpClient.this);
				}
			}.start();
		} else {
			executeRequest();
		}
	}

	/**
	 * Callbackインタフェース
	 * 
	 */
	public interface Callback {
		public void onResponse(V8HttpClient src, Response response);

		public void onCancelled(V8HttpClient src);
	}

	/**
	 * レスポンスの種類。 Text: テキスト, ArrayBuffer: ArrayBuffer
	 * 
	 */
	public static enum ResponseType {
		Text, ArrayBuffer
	}

	/**
	 * Constructor
	 * 
	 * @param callback
	 *            コールバック
	 */
	public V8HttpClient(
			ini.dcm.mediaplayer.ibis.js.V8HttpClient.Callback callback) {
		this.method = "GET";
		// If open is never called, url stays null, so building the URL in doHttpRequest fails and
		// the request ends with errorCode 1.
		this.url = null;
		this.async = false;
		this.headers = new HashMap();
		assert (callback != null);
		this.callback = callback;
		// This fixes the delivery thread: the constructing thread's looper if it has one,
		// otherwise the main looper.
		this.handler = Util.createHandlerForCurrentOrMainLooper();
	}

	/**
	 * HTTPリクエストの実行本体
	 * 
	 * @return レスポンス
	 * @throws IOException
	 * 
	 */
	private Response doHttpRequest() throws IOException {
		// request an url
		HttpURLConnection connection = null;
		BufferedInputStream is = null;
		OutputStream os = null;
		try {
			URL requestUrl = new URL(this.url);
			connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(requestUrl.openConnection());
			if (this.requestBody != null && this.requestBody.length != 0) {
				// The method depends only on the body: a non-null, non-empty body gives POST, and
				// anything else gives GET, whatever open received.
				connection.setRequestMethod("POST");// "GET"/"POST"
				connection.setDoOutput(true);
			} else {
				connection.setRequestMethod("GET");
				connection.setDoOutput(false);
			}
			for (Iterator it = this.headers.keySet().iterator(); it.hasNext();) {
				String key = (String) it.next();
				for (Iterator valueIterator = ((List) this.headers.get(key))
						.iterator(); valueIterator.hasNext();) {
					String value = (String) valueIterator.next();
					// addRequestProperty keeps earlier values, so for a key with several
					// values every value added is sent.
					connection.addRequestProperty(key, value);
				}
			}
			// connect to server
			connection.connect();

			// The body is written after connect and before getResponseCode reads the reply.
			if (connection.getRequestMethod().equals("POST")
					&& this.requestBody != null) {
				os = connection.getOutputStream();
				os.write(this.requestBody);
			}

			// parse response
			Response response = new Response();
			response.status = connection.getResponseCode();
			response.statusText = connection.getResponseMessage();
			// Integer division keeps the hundreds digit. 204 / 100 = 2 reads the input stream, and
			// 404 / 100 = 4 reads the error stream, which may be null and is then replaced by an
			// empty stream.
			boolean isSuccess = ((response.status / 100) == 2);
			InputStream stream = isSuccess ? connection
					.getInputStream() : connection.getErrorStream();
			is = new BufferedInputStream(stream != null ? stream
					: new ByteArrayInputStream(new byte[0]));
			// conversion to output format
			byte bytes[] = readFully(is);
			if (this.responseType == ResponseType.ArrayBuffer) {
				response.message = bytes;
			} else if (this.responseType == ResponseType.Text) {
				try {
					// If decoding fails, message stays null and status is still returned.
					response.message = new String(bytes, "UTF-8");
				} catch (Exception exception) {
					MediaLog.warn(TAG_NAME,
							"failed to convert the response to String");
				}
			}

			return response;
		} finally {
			// Runs on success and on exception, so streams and the connection are released either
			// way.
			Util.closeQuietly((Closeable) is);
			Util.closeQuietly(os);
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * responseをbyte配列で読み取る
	 * 
	 * @param inputStream
	 *            レスポンス
	 * @return byte配列版のレスポンス
	 * @throws IOException
	 */
	private static byte[] readFully(InputStream inputStream)
			throws IOException {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(
				4096);
		// Copies at most 4096 bytes per read until read returns -1. For example, a 10000-byte body
		// needs at least three reads.
		byte buffer[] = new byte[4096];
		for (;;) {
			int i = inputStream.read(buffer, 0, buffer.length);
			if (i == -1)
				break;
			byteArrayOutputStream.write(buffer, 0, i);
		}

		return byteArrayOutputStream.toByteArray();
	}

	public void cancel() {
		// With the flag set, deliverResponse returns without calling back if a delivery still
		// runs. Pending posts are removed and handler is nulled under the lock, then onCancelled
		// runs on the calling thread.
		this.canceled = true;
		synchronized (this.lock) {
			if (this.handler != null) {
				this.handler.removeCallbacksAndMessages(null);
			}
			this.handler = null;
		}
		this.callback.onCancelled(this);
	}

	/**
	 * Fields keep their defaults unless set: status is 0 and message is null when no server reply
	 * was read, and timeout or errorCode describes a failure.
	 */
	public static final class Response implements Serializable {
		Object message = null;
		int status = 0;
		String statusText = null;
		int errorCode = 0;
		String errorMessage = null;
		boolean timeout = false;
		boolean aborted = false;

		public Response() {
		}
	}
}
