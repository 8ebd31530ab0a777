/*
 * Tests OcspUtil and OcspCache against certificates and OCSP responses built in memory with Bouncy
 * Castle, so no responder is contacted. A one-time setup makes a self-signed CA and a server
 * certificate signed by it, with serial 0x1234 and an OCSP URL in its authority information access
 * extension. response builds a successful answer, signed with the CA key, for any serial and
 * status. OcspUtil.init runs before each test. validateResponse must return 0 for a good answer
 * and 1 for a revoked one, and must throw OcspResponseException when the serial differs or
 * nextUpdate has passed.
 */
package unnamed;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.ixvano.android.ocsplib.exception.OcspResponseException;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

/** The OCSP check reads a signed responder answer for the certificate's serial number. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OcspUtilTest {
    /**
     * One hour in milliseconds, the unit of every Date offset below.
     */
    private static final long HOUR = 3_600_000L;
    private static KeyPair caKeys;
    private static ContentSigner caSigner;
    private static X509CertificateHolder caCert;
    private static X509Certificate serverCert;

    @BeforeClass
    public static void createCertificates() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key is enough to sign and verify in these tests and is quick to generate.
        generator.initialize(1024);
        caKeys = generator.generateKeyPair();
        caSigner = new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate());
        // Validity runs from an hour ago to a day ahead, so the certificates are current while the
        // tests run after setup.
        Date from = new Date(System.currentTimeMillis() - HOUR);
        Date to = new Date(System.currentTimeMillis() + 24 * HOUR);
        X500Name ca = new X500Name("CN=Test CA");
        // The issuer and subject are the same name and the certificate is signed with its own key,
        // which makes it a self-signed CA with serial 1.
        caCert = new JcaX509v3CertificateBuilder(ca, BigInteger.ONE, from, to, ca, caKeys.getPublic()).build(caSigner);
        KeyPair serverKeys = generator.generateKeyPair();
        // Serial 0x1234 becomes "1234" through toString(16), which is also the string the mismatch
        // test passes.
        JcaX509v3CertificateBuilder server = new JcaX509v3CertificateBuilder(ca, BigInteger.valueOf(0x1234), from, to,
                new X500Name("CN=server.example"), serverKeys.getPublic());
        // A non-critical extension holding one OCSP access description; the last test expects its
        // URI back.
        server.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                new AccessDescription(AccessDescription.id_ad_ocsp,
                        new GeneralName(GeneralName.uniformResourceIdentifier, "http://ocsp.example/"))));
        // Converted to a java.security X509Certificate, the type passed to getOcspResponderUrl
        // below.
        serverCert = new JcaX509CertificateConverter().getCertificate(server.build(caSigner));
    }

    /** The application exists only once a test runs, not yet in @BeforeClass. */
    @Before
    public void initLibrary() throws Exception {
        OcspUtil.init(RuntimeEnvironment.getApplication());
    }

    private static OCSPResp response(BigInteger serial, CertificateStatus status) throws Exception {
        // By default nextUpdate is an hour ahead, so the answer is fresh.
        return response(serial, status, HOUR);
    }

    /** nextUpdate lies the given time from now. */
    private static OCSPResp response(BigInteger serial, CertificateStatus status, long next) throws Exception {
        // A CertificateID names a certificate by SHA-1 hashes of the issuer's name and key plus
        // its serial; caCert supplies the issuer part, so only the serial differs between answers.
        DigestCalculator sha1 = new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1);
        // The responder is identified by the CA public key, the same key the tests pass to
        // validateResponse.
        BasicOCSPRespBuilder builder = new JcaBasicOCSPRespBuilder(caKeys.getPublic(), sha1);
        Date now = new Date();
        // thisUpdate is an hour ago and nextUpdate is now plus next; the trailing null adds no
        // single-response extensions.
        builder.addResponse(new CertificateID(sha1, caCert, serial), status,
                new Date(now.getTime() - HOUR), new Date(now.getTime() + next), null);
        // The outer status is always SUCCESSFUL, so only the inner answer varies; it is signed by
        // the CA with producedAt set to now and no certificate chain attached.
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(caSigner, null, now));
    }

    @Test
    public void validateResponse_readsGoodAndRevoked() throws Exception {
        // validateResponse takes the expected serial as a base-16 string, here "1234".
        BigInteger serial = serverCert.getSerialNumber();
        assertEquals(0, OcspUtil.validateResponse(response(serial, CertificateStatus.GOOD),
                caKeys.getPublic(), serial.toString(16), "good"));
        // A revoked status with revocation time now and reason code 1.
        assertEquals(1, OcspUtil.validateResponse(response(serial, new RevokedStatus(new Date(), 1)),
                caKeys.getPublic(), serial.toString(16), "revoked"));
    }

    @Test
    public void validateResponse_refusesAnswerForAnotherCertificate() throws Exception {
        // Serial 99 is 0x63, while the expected serial is "1234", so validation must throw rather
        // than return a status.
        OCSPResp other = response(BigInteger.valueOf(99), CertificateStatus.GOOD);
        assertThrows(OcspResponseException.class,
                () -> OcspUtil.validateResponse(other, caKeys.getPublic(), "1234", "other"));
    }

    @Test
    public void validateResponse_refusesAnswerPastNextUpdate() throws Exception {
        BigInteger serial = serverCert.getSerialNumber();
        // With next = -HOUR / 2, nextUpdate falls 30 minutes in the past while thisUpdate is an
        // hour ago, so the answer is well formed but stale.
        OCSPResp stale = response(serial, CertificateStatus.GOOD, -HOUR / 2);
        assertThrows(OcspResponseException.class,
                () -> OcspUtil.validateResponse(stale, caKeys.getPublic(), serial.toString(16), "stale"));
    }

    @Test
    public void cacheKeepsSerialsWithSamePrefixApart() {
        Date now = new Date();
        // Stores value 1 under the key "issuer_1f3", valid from an hour ago to an hour ahead.
        OcspCache.createCacheFile("issuer_1f3", 1, new Date(now.getTime() - HOUR), new Date(now.getTime() + HOUR));
        // "issuer_1f" is a prefix of the stored key, yet it must give 2 rather than the stored 1,
        // so lookups match the whole key.
        assertEquals(2, OcspCache.getCacheStatus("issuer_1f"));
    }

    @Test
    public void responderUrlComesFromAuthorityInformationAccess() {
        // The URI put into the server certificate's authority information access extension is read
        // back unchanged.
        assertEquals("http://ocsp.example/", OcspUtil.getOcspResponderUrl(serverCert));
    }
}
