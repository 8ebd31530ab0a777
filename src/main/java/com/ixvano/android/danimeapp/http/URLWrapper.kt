/*
 * Parses a URL string up front, logging and rethrowing a malformed one, and opens connections
 * wrapped by Firebase Performance monitoring. openConnection returns null when the connection is
 * not HTTPS, and it does not connect.
 */
package com.ixvano.android.danimeapp.http

import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.ixvano.android.danimeapp.log.Log
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class URLWrapper(urlString: String){
    private val url: URL = try {
        URL(urlString)
    }catch (e: Exception){
        Log.e("create URL failure")
        throw e
    }

    private fun createHttpsConnection(url: URL): HttpsURLConnection?{
        return (FirebasePerfUrlConnection.instrument(url.openConnection()) as? HttpsURLConnection)
    }

    fun host(): String? {
        return url.host
    }

    fun openConnection(): HttpsURLConnection?{
        return createHttpsConnection(url)
    }
}
