package unnamed;

import java.security.cert.X509Certificate;

/**
 * Maps one certificate to another. Handling of null input is left to implementations.
 */
public interface CertificateResolver {
    /**
     * Resolves the given certificate into an {@link X509Certificate}.
     *
     * @param targetCertificate Target certificate
     */
    X509Certificate resolve(X509Certificate targetCertificate);
}
