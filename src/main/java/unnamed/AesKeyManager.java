/*
 * Encrypts and decrypts strings with one AES key kept in the Android Keystore under a fixed alias,
 * using CBC mode with PKCS7 padding. encrypt gets the key through getSecretKey, which creates it
 * through createSecretKey on first use. It returns the ciphertext and the IV the cipher chose as
 * two Base64 strings joined by a dot. decrypt reads the same alias directly, splits that string
 * and reverses the steps. Every failure is logged and reported as a null return rather than an
 * exception.
 */
package unnamed;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.security.auth.x500.X500Principal;

public abstract class AesKeyManager {

    /**
     * Generates a new AES key inside the Android Keystore under the alias, limited to encryption
     * and decryption in CBC with PKCS7; the provider stores it, so later lookups by alias find it.
     * Returns null after logging when the provider or the parameters are rejected.
     */
    public static SecretKey createSecretKey() {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder("dac_key_alias",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setCertificateSubject(new X500Principal("CN=dac_key_alias"))
                    .setCertificateSerialNumber(BigInteger.ONE)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).build();
            // The block mode and padding allowed by this spec must match the transformation string
            // built in encrypt and decrypt, or cipher.init rejects the key.
            keyGenerator.init(keyGenParameterSpec);
            return keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
            AppLogger.logException(e, "Failed to createAESKey");
        }
        return null;
    }

    /**
     * Decrypts a "ciphertext.iv" string (both Base64) produced by {@link #encrypt(String)}.
     */
    public static String decrypt(String str) {
        try {
            if (TextUtils.isEmpty(str)) {
                AppLogger.logError("Failed to decrypt" + ":" + "str is null");
                return null;
            }
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // A null load parameter opens the Android Keystore; the store must be loaded before
            // getKey may be called.
            keyStore.load(null);
            SecretKey secretKey = (SecretKey) keyStore.getKey("dac_key_alias", null);
            // Unlike encrypt, decrypt never creates a key; with no key under the alias nothing
            // could have been encrypted with it, so it returns null.
            if (secretKey == null) {
                AppLogger.logError("Failed to decrypt" + ":" + "secretKey is null");
                return null;
            }
            // Expects exactly one dot: with NO_WRAP Base64 (flag 2) neither part contains one, so
            // "abc.def" gives two parts, while "abc" or "a.b.c" give one or three and return null.
            String[] split = str.split("\\.");
            if (split.length != 2) {
                AppLogger.logError("Failed to decrypt" + ":" + "iv is null");
                return null;
            }
            // The IV is the second part; CBC decryption needs the same IV that encrypt read back
            // from the cipher.
            IvParameterSpec ivParameterSpec = new IvParameterSpec(Base64.decode(split[1], 2));
            Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);

            // Mode 2 is Cipher.DECRYPT_MODE; a wrong key, wrong IV or damaged ciphertext fails
            // with an exception, which the catch turns into null.
            cipher.init(2, secretKey, ivParameterSpec);
            return new String(cipher.doFinal(Base64.decode(split[0], 2)));
        } catch (Exception e) {
            AppLogger.logException(e, "Failed to decrypt");
        }
        return null;
    }


    public static String encrypt(String str) {
        try {
            if (TextUtils.isEmpty(str)) {
                AppLogger.logError("Failed to encrypt" + ":" + "str is null");
                return null;
            }
            // Empty and null input were rejected above, so doFinal always gets at least one byte
            // of UTF-8 data.
            byte[] bytes = str.getBytes("UTF-8");
            SecretKey secretKey = getSecretKey();
            if (secretKey == null) {
                AppLogger.logError("Failed to encrypt" + ":" + "secretKey is null");
                return null;
            }
            Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            // Mode 1 is Cipher.ENCRYPT_MODE; no IV is passed, so the keystore-backed cipher
            // generates a random one, which is read back after doFinal.
            cipher.init(1, secretKey);
            String encodeToString = Base64.encodeToString(cipher.doFinal(bytes), 2);
            // Decryption cannot work without this IV, so it is appended after the dot instead of
            // being discarded.
            byte[] iv = cipher.getIV();
            if (iv == null) {
                AppLogger.logError("Failed to encrypt" + ":" + "iv is null");
                return null;
            }
            return encodeToString + "." + Base64.encodeToString(iv, 2);
        } catch (NoSuchAlgorithmException | IOException | NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            AppLogger.logException(e, "Failed to encrypt");
        }
        return null;
    }


    /**
     * Returns the key stored under the alias or, when none exists yet, the one createSecretKey
     * makes, so the first encrypt also sets up the key. Returns null after logging on keystore
     * errors or when creation fails.
     */
    public static SecretKey getSecretKey() {
        SecretKey secretKey;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // getEntry returns null when nothing is stored under the alias, which is the first-use
            // case handled below.
            KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry("dac_key_alias", null);
            if (secretKeyEntry == null) {
                secretKey = createSecretKey();
            } else {
                secretKey = secretKeyEntry.getSecretKey();
            }
            return secretKey;
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException | UnrecoverableEntryException e) {
            AppLogger.logException(e, "Failed to getSecretKey");
        }
        return null;
    }

}
