/*
 * Decides whether a host's certificate chain fails an OCSP check run by OcspUtil. isSslError takes
 * the host from the URL, and verify fetches the chain, either from a per-domain cache shared by
 * all instances or by opening an HTTPS connection. verifyCertificate then maps the OcspUtil result
 * or exception to a code kept in mOcspCode. A nonzero code drops the cached chain and verifies
 * once more, and only a second nonzero code counts as an error, while an empty chain yields 0.
 */
package com.ixvano.android.danimeapp.http

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.ocsplib.exception.OcspParameterException
import com.ixvano.android.ocsplib.exception.OcspRequestException
import com.ixvano.android.ocsplib.exception.OcspResponseException
import java.security.cert.Certificate
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HttpsURLConnection
import unnamed.OcspUtil

/**
 * SSL証明書をOCSPリクエストで検証.
 */
class OcspCertificateVerifier {

    companion object {

        private const val HTTP_TIMEOUT = 5 * 1000

        /**
         * Keyed by host; only non-empty chains are stored, and an entry is removed when its
         * verification fails.
         */
        var certificateChainMap: ConcurrentHashMap<String, List<Certificate>> =
            ConcurrentHashMap()
    }

    var mOcspCode = 0

    private fun createHttpsConnection(url: URLWrapper): HttpsURLConnection? {
        var connection: HttpsURLConnection? = null
        try {
            connection = url.openConnection()?.apply {
                // Both timeouts are in milliseconds, so connecting and reading each wait at most 5
                // seconds.
                connectTimeout = OcspCertificateVerifier.HTTP_TIMEOUT
                readTimeout = OcspCertificateVerifier.HTTP_TIMEOUT
            }
        } catch (e: Exception) {
            Log.e("openConnection Error.", e)
        }
        return connection
    }

    private fun getCertificateChain(destURL: URLWrapper, domainName: String): List<Certificate> {
        val list = certificateChainMap[domainName]
        if (list != null && list.isNotEmpty()) {
            return list
        }
        // A connection that cannot be opened, or is not HTTPS, gives an empty chain, which
        // verify() reports as 0.
        val connection = createHttpsConnection(destURL) ?: return emptyList()
        var certificateList: List<Certificate>? = null
        try {
            // serverCertificates can be read only after connect(), since the handshake supplies
            // the chain.
            connection.connect()
            certificateList = connection.serverCertificates?.toList()
            if (certificateList.isNullOrEmpty()) {
                certificateList = emptyList()
            } else {
                Log.v("SSLErrorCheck new domain: $domainName")
                certificateChainMap[domainName] = certificateList
            }

        } catch (e: Exception) {
            Log.e("getServerCertificates Error: $e")
            certificateList = emptyList()
        } finally {
            // Runs on both success and failure, after the chain has been copied into a list.
            connection.disconnect()
        }
        return certificateList ?: emptyList()
    }

    private fun verify(destURL: URLWrapper, domainName: String): Int {
        val list = getCertificateChain(destURL, domainName)
        if (list.isEmpty()) {
            Log.w("ServerCertificates empty")
            return 0
        }
        return verifyCertificate(list, domainName)
    }

    private fun verifyCertificate(list: List<Certificate>, domainName: String): Int {
        try {
            val instance = MyApplication.getInstance() ?: return 0
            OcspUtil.init(instance)
            mOcspCode = OcspUtil.verifyCertChain(list.toTypedArray(), domainName, true)
        } catch (e: OcspParameterException) {
            Log.e("verifyCert error OcspParameterException.", e)
            mOcspCode = 91
        } catch (e: OcspRequestException) {
            Log.v("verifyCert error OcspRequestException.", e)
            Log.v("ignore OcspRequestException")
            // A failed OCSP request is treated as no error.
            mOcspCode = 0
        } catch (e: OcspResponseException) {
            Log.e("verifyCert error OcspResponseException.", e)
            mOcspCode = 93
        }
        return mOcspCode
    }

    fun isSslError(url: URLWrapper): Boolean {
        val domainName: String? = url.host()
        if (domainName.isNullOrEmpty()) {
            Log.e("domainName null or Empty")
            return false
        }

        // For example, a first result of 93 clears the cache, and if the refetched chain then
        // yields 0 the method returns false.
        var status = verify(url, domainName)
        if (status != 0) {
            Log.w("SSLError status: $status")
            certificateChainMap.remove(domainName)
            status = verify(url, domainName)
            if (status != 0) {
                Log.e("SSLError status: $status")
                return true
            }
        }
        return false
    }
}
