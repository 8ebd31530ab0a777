/*
 * Runs GET requests through HttpClient and retries with a doubling delay, either through a
 * callback or by blocking the caller. The callback form hands each raw result to a single-thread
 * executor, so result handling and cancel() are serialized there. A retry is scheduled on the main
 * looper through RetryTimer and starts a fresh HttpClient. retryCount and retryIntervalMillis are
 * never reset, so every call on the same instance shares one retry budget.
 */
package com.ixvano.android.danimeapp.http

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.log.Log
import java.util.concurrent.Executors

class HttpClientWithRetry() : ConnectionHandle {

    private val context: Context = MyApplication.getInstance()
    private var retryIntervalMillis = 1000L
    private var retryCount = 0
    private var httpClient: HttpClient? = null
    private val retryTimer = RetryTimer()
    /**
     * Set once a result or a cancellation has been delivered, and read and written only on
     * serialQueue, so callback or cancelCallback runs at most once per instance.
     */
    private var hasNotified = false
    private var cancelCallback: (() -> Unit)? = null
    private val serialQueue = Executors.newSingleThreadExecutor()

    enum class ContentType{
        JSON,
        DEFAULT
    }

    companion object {
        private const val MAX_RETRY_COUNT = 3
        private const val TIMEOUT = 30000
        private const val METHOD_GET = 1
    }

    fun request(url: String,
                contentType: ContentType,
                callback: (Response) -> Unit,
                cancelCallback: () -> Unit): ConnectionHandle {

        // Overwritten on every retry, because each retry re-enters this method with the same
        // cancelCallback.
        this.cancelCallback = cancelCallback

        val type = when(contentType) {
            ContentType.JSON -> "application/json"
            ContentType.DEFAULT -> "application/json; charset=utf-8"
        }

        // Replaced on each attempt, so cancel() stops the attempt that is currently running.
        httpClient = HttpClient(context).apply {
            setTimeout(TIMEOUT)
            setMethod(METHOD_GET)
            requestThread(url, null, type) { res ->
                serialQueue.submit {
                    if (hasNotified) {
                        Log.v("already notified")
                        return@submit
                    }
                    val response = Response(res)
                    if (!response.needRetry()) {
                        callback(response)
                        hasNotified = true
                    } else {
                        // With MAX_RETRY_COUNT at 3, the waits are 1000, 2000 and 4000 ms, and a
                        // fourth response that still needs a retry goes to callback.
                        if (retryCount < MAX_RETRY_COUNT) {
                            retryCount++
                            retryTimer.schedule(retryIntervalMillis) {
                                serialQueue.submit {
                                    if (hasNotified) {
                                        Log.v("already notified")
                                        return@submit
                                    }
                                }
                                request(url, contentType, callback, cancelCallback)
                            }
                            retryIntervalMillis *= 2
                        } else {
                            callback(response)
                            hasNotified = true
                        }
                    }
                }
            }
        }
        // Returns this instance so the caller can cancel through ConnectionHandle.
        return this
    }

    fun request(url: String, contentType: ContentType): Response {

        val type = when(contentType) {
            ContentType.JSON -> "application/json"
            ContentType.DEFAULT -> "application/json; charset=utf-8"
        }

        val client = HttpClient(context)
        client.setMethod(METHOD_GET)
        val res = client.request(url, type)
        val response = Response(res)
        // needRetry() is always true when isOK() is false, so this path retries only non-OK
        // results and returns an OK 5xx response unchanged.
        if (!response.isOK() && response.needRetry()) {
            if (retryCount < MAX_RETRY_COUNT) {
                retryCount++
                Thread.sleep(retryIntervalMillis)
                retryIntervalMillis *= 2
                return request(url,contentType)
            }
        }
        return response
    }

    override fun cancel() {
        // cancelCallback runs only if no response was delivered before this task reaches
        // serialQueue.
        Handler(Looper.getMainLooper()).post {
            serialQueue.submit {
                Log.v("cancel")
                httpClient?.cancel()
                retryTimer.invalidate()
                if (!hasNotified) {
                    cancelCallback?.invoke()
                    hasNotified = true
                }
            }
        }
    }

    class Response(private val res: HttpClient.Response) {
        companion object {
            private const val STATUS_CODE_RETRY_MIN = 500
            private const val STATUS_CODE_RETRY_MAX = 599
        }

        val body get() = res.body
        val bodyText get() = res.bodyText
        val ocspCode get() = res.ocspCode
        val resultCode get() = res.resultCode
        val statusCode get() = res.statusCode

        fun isOK(): Boolean{
            return res.isOK()
        }

        fun isSSLError(): Boolean{
            return res.isSSLError()
        }

        /**
         * Any non-OK result needs a retry, and an OK result needs one only for a status from 500
         * to 599, so 503 retries and 404 does not.
         */
        fun needRetry(): Boolean {
            if (!isOK()){
                return true
            } else {
                return statusCode in STATUS_CODE_RETRY_MIN..STATUS_CODE_RETRY_MAX
            }
        }
    }
}
