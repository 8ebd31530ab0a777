/*
 * Builds RS256-signed JWTs with an RSA key held in the Android keystore. createKeyPair generates a
 * 3072-bit signing key under an alias from createKeyGenSpec's spec, and getPublicKey does the same
 * and returns the public half. sign fetches the private key by alias through getPrivateKey, signs
 * the encoded header and claims, and stores the expiry in the static field that getExpiration
 * returns. The key and signing methods log and swallow their caught exceptions and return null.
 */
package unnamed;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.Payload;
import com.nimbusds.jwt.JWTClaimsSet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Calendar;

/**
 * A class for JWT signing.
 */
public abstract class TokenSigner {

    public static final String TAG = "VZ";

    /**
     * Set only by a successful sign, so it is null until then. Being static, it holds the expiry
     * of the most recent token across all aliases.
     */
    public static String expiration;

    /**
     * Creates a key pair and returns it as an KeyPair object.
     *
     * @param keyAlias Key alias.
     * @return Key Pair.
     */
    public static KeyPair createKeyPair(final String keyAlias) {
        final String TAG_METHOD = "createKeyPair";
        final String TAG_PARAM = null;

        AppLogger.logStart(TAG, TAG_METHOD, TAG_PARAM);

        try {
            // Asking for the AndroidKeyStore provider keeps the generated private key inside the
            // platform keystore under keyAlias.
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");

            keyPairGenerator.initialize(createKeyGenSpec(keyAlias));

            KeyPair keyPair = keyPairGenerator.generateKeyPair();

            AppLogger.logEnd(TAG, TAG_METHOD, TAG_PARAM, keyPair);
            return keyPair;

        } catch (NoSuchAlgorithmException
                | NoSuchProviderException
                | InvalidAlgorithmParameterException
                | RuntimeException e) {

            // Failures, unchecked ones included, are only logged; control falls through to the
            // null return.
            AppLogger.logError(TAG, TAG_METHOD, TAG_PARAM, e);
        }

        AppLogger.logEnd(TAG, TAG_METHOD, TAG_PARAM, null);
        return null;
    }

    public static KeyGenParameterSpec createKeyGenSpec(final String keyAlias) {
        final String TAG_METHOD = "createKeyPairGeneratorSpec";
        final String TAG_PARAM = null;

        AppLogger.logStart(TAG, TAG_METHOD, TAG_PARAM);

        // The key may only sign, using PKCS#1 padding and SHA-256, which matches the SHA256withRSA
        // signature created in sign.
        KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_SIGN)
                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setKeySize(3072)
                .build();

        AppLogger.logEnd(TAG, TAG_METHOD, TAG_PARAM, keyGenParameterSpec);

        return keyGenParameterSpec;
    }

    /**
     * Gets the expiration date acquired from JWT payload.
     *
     * @return Expiration.
     */
    public static String getExpiration() {
        final String TAG_METHOD = "getExp";
        final String TAG_PARAM = null;

        AppLogger.logStart(TAG, TAG_METHOD, TAG_PARAM);
        AppLogger.logEnd(TAG, TAG_METHOD, TAG_PARAM, expiration);

        return expiration;
    }

    public static PrivateKey getPrivateKey(final String keyAlias) {
        final String TAG_METHOD = "getPrivateKey";
        final String TAG_PARAM = null;

        AppLogger.logStart(TAG, TAG_METHOD, TAG_PARAM);

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore is opened by loading with null, with no stream or password.
            keyStore.load(null);

            // getKey gives null when no entry exists for the alias, for example if no key pair was
            // ever generated for it, and that case returns null.
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(keyAlias, null);

            if (privateKey == null) {
                AppLogger.logEnd(TAG, TAG_METHOD, TAG_PARAM, null);
                return null;
            }

            AppLogger.logEnd(TAG, TAG_METHOD, TAG_PARAM, privateKey);

            return privateKey;
        } catch (GeneralSecurityException | IOException e) {
            AppLogger.logError(TAG, TAG_METHOD, TAG_PARAM, e);
        }

        AppLogger.logEnd(TAG, TAG_METHOD, TAG_PARAM, null);
        return null;
    }

    /**
     * Creates a key pair and returns its public key.
     *
     * @param keyAlias Key alias.
     * @return Public key.
     */
    public static PublicKey getPublicKey(final String keyAlias) {
        final String TAG_METHOD = "getPublicKey";
        final String TAG_PARAM = null;

        AppLogger.logStart(TAG, TAG_METHOD, TAG_PARAM);

        // Generates a new pair rather than reading a stored one; a pair must exist under the
        // alias, through this or createKeyPair, before sign can find a private key.
        KeyPair keyPair = createKeyPair(keyAlias);
        if (keyPair == null) {
            AppLogger.logEnd(TAG, TAG_METHOD, TAG_PARAM, null);
            return null;
        }

        PublicKey publicKey = keyPair.getPublic();

        AppLogger.logEnd(TAG, TAG_METHOD, TAG_PARAM, publicKey);

        return publicKey;
    }

    /**
     * Creates a signed JWT carrying the given token.
     * <p>
     * The header and the payload are Base64Url encoded, joined by a dot and signed with SHA256withRSA
     * using the private key stored under the given alias. The payload expires one day from now.
     * </p>
     *
     * @param message The token to sign.
     * @param context A context.
     * @param keyAlias Key alias.
     * @return A signed JWT string.
     */
    public static String sign(final String message, final Context context, final String keyAlias) {
        final String TAG_METHOD = "sign";
        final String TAG_PARAM = null;

        // The token itself is not logged.
        AppLogger.logStartWithArgs(TAG, TAG_METHOD, TAG_PARAM, "***", context);

        try {
            // A null or empty message returns null before any claim or key work.
            if (TextUtils.isEmpty(message)) {
                AppLogger.logEnd(TAG, TAG_METHOD, TAG_PARAM, null);
                return null;
            }

            // Creates a header object.
            JWSHeader header = new JWSHeader.Builder(JWSAlgorithm.RS256)
                    .keyID("1")
                    .type(JOSEObjectType.JWT)
                    .build();

            // Creates a payload object.
            Calendar cal = Calendar.getInstance();
            // The expiry is one calendar day after now in the default time zone, so a call at
            // 10:00 gives 10:00 the next day.
            cal.add(Calendar.DATE, 1);

            // The calling context's package name becomes the nonce claim, so context must be
            // non-null here.
            JWTClaimsSet claims = new JWTClaimsSet.Builder()
                    .issuer("token-issuer.example")
                    .expirationTime(cal.getTime())
                    .claim("token", message)
                    .claim("nonce", context.getPackageName())
                    .build();


            // Encodes the header and the payload
            Payload payload = new Payload(claims.toJSONObject());

            PrivateKey privateKey = getPrivateKey(keyAlias);

            if (privateKey == null) {
                AppLogger.logEnd(TAG, TAG_METHOD, TAG_PARAM, null);
                return null;
            }

            // Creates a signature
            Signature signature = Signature.getInstance("SHA256withRSA");

            // The signing input is the Base64Url form of the header JSON, a dot, then the same
            // encoding of the claims JSON, with no line breaks and no padding characters.
            String encodedHeader = Base64.encodeToString(
                    header.toString().getBytes(StandardCharsets.UTF_8),
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

            String encodedPayload = Base64.encodeToString(
                    payload.toString().getBytes(StandardCharsets.UTF_8),
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

            String encodedSigningInput = encodedHeader + "." + encodedPayload;

            byte[] signingInput = encodedSigningInput.getBytes(StandardCharsets.UTF_8);

            signature.initSign(privateKey);
            signature.update(signingInput);

            // The signature bytes are encoded the same way and joined after a second dot, giving
            // header.payload.signature.
            String encodedSignature = Base64.encodeToString(
                    signature.sign(),
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

            // Updated only after signing succeeds, so a failed sign leaves the previous value; the
            // text follows Date.toString.
            expiration = claims.getExpirationTime().toString();

            String result = encodedSigningInput + "." + encodedSignature;
            // The signed token is not logged.
            AppLogger.logEnd(TAG, TAG_METHOD, TAG_PARAM, "***");

            return result;

        } catch (GeneralSecurityException e) {
            AppLogger.logError(TAG, TAG_METHOD, TAG_PARAM, e);
        }

        AppLogger.logEnd(TAG, TAG_METHOD, TAG_PARAM, null);
        return null;
    }
}
