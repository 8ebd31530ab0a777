/*
 * Abstract step that reduces a presented certificate chain for a given hostname; buildCleaner has
 * the current Platform build the implementation from an X509TrustManager.
 */
package unnamed

import java.security.cert.Certificate
import javax.net.ssl.X509TrustManager

abstract class CertificateCleaner {
    /**
     * Returns the cleaned certificate chain for `chain` and `hostname`.
     */
    abstract fun cleanChain(chain: List<Certificate>, hostname: String): List<Certificate>

    companion object {
        fun buildCleaner(trustManager: X509TrustManager) : CertificateCleaner {
            return Platform.get().buildCertificateCleaner(trustManager)
        }

    }

}
