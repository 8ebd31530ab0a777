package unnamed;

import jp.co.ralbedor.android.cypherdrm.crypto.CryptoJni;

/**
 * Encrypts a request body for the licence server with the given key: out receives the encrypted
 * data, the session key and the iv, in that order.
 */
public class ResponseParser {

    public boolean parse(String xml, byte[] key, String[] out) {
        CryptoJni crypto = new CryptoJni();
        return crypto.encryptRequestXml(xml, key, crypto.createRandomBytes(16), out);
    }
}
