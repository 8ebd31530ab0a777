// Stand-in for the vendor's native crypto library behind CypherDRM's CryptoJni, which the host
// lacks (its native calls fail with UnsatisfiedLinkError). It is a Robolectric shadow, registered
// for the host in src/test/resources/robolectric.properties (which also has Robolectric instrument
// CryptoJni), with only the native members that the app's licence requests call (LicenseIdDialog,
// LicenseManager, DeviceManager, ResponseParser), done with the JDK:
// - createRandomByteJni: that many bytes from SecureRandom;
// - encryptoDataJni: the SHA-256 digest of the data for the algorithm eSHA256 (mode "nothing", no
//   key), the only one the callers ask for; null for any other;
// - encryptoBase64Jni: the data in Base64 (the standard alphabet, padded), as ASCII bytes;
// - encryptoRequestXMLJni: the request XML (the text the caller hands it) in UTF-8, AES-CBC with
//   PKCS#7 padding under the given key (AES-128 for 16 bytes) and iv; it writes the encrypted data,
//   the session key and the iv, each in Base64, into slots 0, 1 and 2 and returns 1 (0 when it
//   cannot encrypt). The session key goes as it is: the vendor's wrapping of it is not in the tree,
//   so this layout is this build's own. The licence server stand-in refuses anyway.
package device;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.ralbedor.android.cypherdrm.crypto.CryptoJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CryptoJni.class)
public class ShadowCryptoJni {
    private static final SecureRandom random = new SecureRandom();

    @Implementation
    protected byte[] createRandomByteJni(int byteSize) {
        byte[] bytes = new byte[byteSize];
        random.nextBytes(bytes);
        return bytes;
    }

    @Implementation
    protected byte[] encryptoDataJni(int algorithm, int modeId, byte[] key, byte[] iv, byte[] substance) {
        if (algorithm != CryptoJni.Algorithm.eSHA256.ordinal()) {
            return null;
        }
        try {
            return MessageDigest.getInstance("SHA-256").digest(substance);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected byte[] encryptoBase64Jni(byte[] substance) {
        return Base64.getEncoder().encode(substance);
    }

    @Implementation
    protected int encryptoRequestXMLJni(String responceXMLPath, byte[] symetricKey, byte[] ivPara, String[] cypherData) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(symetricKey, "AES"), new IvParameterSpec(ivPara));
            byte[] encrypted = cipher.doFinal(responceXMLPath.getBytes(StandardCharsets.UTF_8));
            Base64.Encoder base64 = Base64.getEncoder();
            cypherData[0] = base64.encodeToString(encrypted);
            cypherData[1] = base64.encodeToString(symetricKey);
            cypherData[2] = base64.encodeToString(ivPara);
            return 1;
        } catch (GeneralSecurityException e) {
            return 0;
        }
    }
}
