/*
 * Adapts an X509TrustManager to CertificateCleaner by having the Android platform's
 * X509TrustManagerExtensions check a server chain for a hostname and return the chain it verified.
 * The wrap factory builds instances, and equality and hashing follow the identity of the wrapped
 * trust manager.
 */
package unnamed

import android.net.http.X509TrustManagerExtensions

import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.X509TrustManager

class PlatformChainVerifier(private val trustManager: X509TrustManager, private val x509TrustManagerExtensions: X509TrustManagerExtensions) : CertificateCleaner() {
    /**
     * Uses "RSA" as the auth type. The returned list is the chain the platform built, which may
     * differ from the input. A CertificateException is rethrown as SSLPeerUnverifiedException,
     * keeping the original as its cause.
     */
    override fun cleanChain(chain: List<X509Certificate>, hostname: String): List<X509Certificate> {
        return try {
            x509TrustManagerExtensions.checkServerTrusted(chain.toTypedArray(), "RSA", hostname)
        } catch (e: CertificateException) {
            val ssle = SSLPeerUnverifiedException(e.message)
            ssle.initCause(e)
            throw ssle
        }
    }

    /**
     * Compares the trust managers by reference, so two wrappers of the same manager are equal;
     * this matches the identity hash below.
     */
    override fun equals(other: Any?): Boolean {
        return other is PlatformChainVerifier && other.trustManager === trustManager
    }

    override fun hashCode(): Int {
        return System.identityHashCode(trustManager)
    }

    companion object {
        /**
         * Returns null when the X509TrustManagerExtensions constructor rejects the manager with
         * IllegalArgumentException, because extensions is still unset at that point.
         */
        fun wrap(trustManager: X509TrustManager): PlatformChainVerifier? {
            var extensions: X509TrustManagerExtensions? = null
            try {
                extensions = X509TrustManagerExtensions(trustManager)
            } catch (re: IllegalArgumentException) {
                return if (extensions != null) PlatformChainVerifier(trustManager, extensions) else null
            }

            return if (extensions != null) PlatformChainVerifier(trustManager, extensions) else null
        }
    }
}
