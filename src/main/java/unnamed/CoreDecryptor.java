package unnamed;

import java.nio.charset.StandardCharsets;

import jp.co.ralbedor.android.cypherdrm.crypto.CryptoJni;

/**
 * Decrypts the encrypted part of a licence server reply with the device key and the reply's iv;
 * the plain XML goes into out[0] (left null on failure).
 */
public class CoreDecryptor {

    public void decrypt(String content, byte[] key, String iv, String[] out) {
        new CryptoJni().decryptResponseXml(content, key, iv.getBytes(StandardCharsets.US_ASCII), out);
    }
}
