/*
 * Fetches raw bytes from a URL with a GET request on a background request thread and a 60-second
 * timeout. The bytes go to a ResultListener, or null on any failure.
 */
package com.ixvano.android.danimeapp.book.image

import android.content.Context
import com.ixvano.android.danimeapp.http.BookHttpClient
import com.ixvano.android.danimeapp.log.Log

internal class BookImageRequest(private val context: Context, private val url: String) {
    fun fetch(listener: ResultListener) {
        val client = BookHttpClient(context)

        client.setMethod(BookHttpClient.METHOD_GET)
        // Milliseconds: 60000 is one minute.
        client.setTimeout(60000)
        client.requestThread(url, null, "binary/data", { response ->
            onResponse(listener, response)
        }, true)
    }

    internal interface ResultListener {
        fun onResult(data: ByteArray?)
    }

    companion object {
        /**
         * Every failure case collapses to null, so the listener cannot tell an HTTP error from an
         * empty or truncated body.
         */
        private fun onResponse(listener: ResultListener, response: BookHttpClient.Response) {
            if (response.isOK) {
                val data = response.body
                if (data != null && data.isNotEmpty()) {
                    // The body is accepted only when its size equals the reported content length.
                    // For example, a 1000-byte body with contentLength 998 is rejected.
                    if (response.contentLength == data.size) {
                        Log.v("download succeed.")
                        listener.onResult(data)
                    } else {
                        Log.w("download succeed. but body size is mismatch")
                        listener.onResult(null)
                    }
                } else {
                    Log.w("download succeed. but body is empty.")
                    listener.onResult(null)
                }
            } else {
                Log.w("download failed. status=${response.statusCode}")
                listener.onResult(null)
            }
        }
    }
}
