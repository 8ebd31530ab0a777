/*
 * Acts as the final chain step: it writes the request headers and body through the chain's
 * exchange, then reads the response headers and opens the response body. Request-side IOExceptions
 * are held back so a response the server already sent can still be read. They are rethrown later,
 * with any read failure attached as suppressed. An Expect: 100-continue request reads headers
 * before deciding whether to send the body. One informational interim response is skipped to reach
 * the next one.
 */
package unnamed

import java.io.IOException
import java.net.ProtocolException
import okhttp3.internal.http2.ConnectionShutdownException

/**
 * リクエストを送信し、レスポンスを読み込むインターセプター。
 */
class HttpCallInterceptor(private val forWebSocket: Boolean) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val realChain = chain as RealInterceptorChain
        // Works only with a RealInterceptorChain that carries an exchange; any other chain fails
        // on the cast or the !!.
        val exchange = realChain.exchange()!!
        val request = realChain.request()
        val requestBody = request.body()
        // Recorded before anything is written, so the response's sent time covers the whole write.
        val sentRequestMillis = System.currentTimeMillis()

        // Tracks whether responseHeadersStart is still owed, so the early header read for
        // 100-continue does not signal it a second time.
        var invokeStartEvent = true
        var responseBuilder: Response.Builder? = null
        var exception: IOException? = null
        try {
            exchange.writeRequestHeaders(request)
            if (HttpMethod.permitsRequestBody(request.method()) && requestBody != null) {
                if ("100-continue".equals(request.header("Expect"), ignoreCase = true)) {
                    exchange.flushRequest()
                    // A null result leads to writing the body below. A non-null builder means
                    // headers already arrived, so the body is skipped.
                    responseBuilder = exchange.readResponseHeaders(true)
                    exchange.responseHeadersStart()
                    invokeStartEvent = false
                }
                if (responseBuilder == null) {
                    if (requestBody.isDuplex()) {
                        // 双方向のリクエストボディは先にフラッシュし、閉じずに書き込む。
                        exchange.flushRequest()
                        requestBody.writeTo(exchange.createRequestBody(request, true).buffer())
                    } else {
                        // バッファ経由でリクエストボディを書き込み、閉じる。
                        val bufferedRequestBody = exchange.createRequestBody(request, false).buffer()
                        requestBody.writeTo(bufferedRequestBody)
                        bufferedRequestBody.close()
                    }
                } else {
                    // レスポンスヘッダを受信済みのため、リクエストボディは送信しない。
                    exchange.noRequestBody()
                    // The body was never sent, so a non-multiplexed connection is barred from
                    // further exchanges.
                    if (exchange.connection().isMultiplexed().not()) {
                        exchange.noNewExchangesOnConnection()
                    }
                }
            } else {
                exchange.noRequestBody()
            }
            // A duplex body stays open past this point, so the request is finished only when there
            // is no body or a non-duplex one.
            if (requestBody == null || !requestBody.isDuplex()) {
                exchange.finishRequest()
            }
        } catch (e: IOException) {
            exception = e
        }

        // A shut-down connection is rethrown at once, without any attempt to read a response.
        if (exception is ConnectionShutdownException) {
            throw exception
        }

        // A write failure is rethrown unless exchange.hasFailure() is true. In that case the code
        // still tries to read a response.
        if (exception != null && !exchange.hasFailure()) {
            throw exception
        } else {
            try {
                if (responseBuilder == null) {
                    responseBuilder = exchange.readResponseHeaders(false)!!
                    if (invokeStartEvent) {
                        exchange.responseHeadersStart()
                        invokeStartEvent = false
                    }
                }

                var response = responseBuilder!!.request(request)
                    .handshake(exchange.connection().handshake())
                    .sentRequestAtMillis(sentRequestMillis)
                    .receivedResponseAtMillis(System.currentTimeMillis())
                    .build()
                var code = response.code()
                // An interim response (100, or 102 to 199; 101 is excluded) is replaced by the
                // next headers read. For example, a 103 followed by a 200 yields the 200.
                if (isInformationalStatus(code)) {
                    responseBuilder = exchange.readResponseHeaders(false)!!
                    if (invokeStartEvent) {
                        exchange.responseHeadersStart()
                    }
                    response = responseBuilder!!.request(request)
                        .handshake(exchange.connection().handshake())
                        .sentRequestAtMillis(sentRequestMillis)
                        .receivedResponseAtMillis(System.currentTimeMillis())
                        .build()
                    code = response.code()
                }
                exchange.responseHeadersEnd(response)
                // For a WebSocket interceptor, a 101 upgrade gets EMPTY_RESPONSE instead of the
                // exchange's body stream.
                val response2 = if (forWebSocket && code == 101) {
                    // WebSocket へのアップグレードでは空のボディを設定する。
                    response
                        .newBuilder()
                        .body(EMPTY_RESPONSE)
                        .build()
                } else {
                    response
                        .newBuilder()
                        .body(exchange.openResponseBody(response))
                        .build()
                }
                // Connection: close on either the request or the response stops further exchanges
                // on this connection.
                if ("close".equals(response2.request().header("Connection"), ignoreCase = true) ||
                    "close".equals(response2.header("Connection"), ignoreCase = true)) {
                    exchange.noNewExchangesOnConnection()
                }
                // 204 and 205 responses must carry no body, so a positive Content-Length is a
                // protocol error. An unknown length (null body, or -1) passes.
                if ((code == 204 || code == 205) && (response2.body()?.contentLength() ?: -1L) > 0L) {
                    throw ProtocolException(
                        "HTTP "
                                + code
                                + " had non-zero Content-Length: "
                                + response2.body()?.contentLength()
                    )
                }
                return response2
            } catch (e: IOException) {
                // A read failure that follows an earlier write failure is attached to it as
                // suppressed, and the first failure is rethrown.
                if (exception != null) {
                    exception.addSuppressed(e)
                    throw exception
                }
                throw e
            }

        }
    }

    /**
     * Example: 100 and 103 return true, while 101 and 200 return false.
     */
    fun isInformationalStatus(responseCode: Int): Boolean {
        return responseCode == 100 || responseCode >= 102 && responseCode < 200
    }
}
