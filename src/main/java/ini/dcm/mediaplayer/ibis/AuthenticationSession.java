/*
 * Obtains and renews a token over HTTP through ExoPlayer's Loader. authenticate stores the URL,
 * user and callback, then requestToken sends a GET whose Basic Authorization header holds the user
 * name plus an AES-CTR encrypted credential string. The response JSON is parsed into an AuthToken,
 * and loadCallback stores it, releases the Loader and reports to the initial or the renewal
 * callbacks according to initialAuth. renewToken reuses the stored URL, user and callback, so
 * authenticate must come first; needsAuthentication reports false while a request is pending.
 */
package ini.dcm.mediaplayer.ibis;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;

import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Authenticates and renews IBIS sessions.
 */
public class AuthenticationSession {

    private final Context context;
    /**
     * Non-null only while a request is outstanding; releaseLoader clears it, and
     * needsAuthentication and cancelLoading test it.
     */
    private Loader loader = null;

    private String authUrl;
    /**
     * Null until the first successful load; each later success replaces it.
     */
    AuthenticationSession.AuthToken authToken;
    private String userName;
    private AuthCallback authCallback;

    /**
     * Chooses between the onAuth* and onAuthRenew* callbacks; every completion, cancel or final
     * failure resets it to false.
     */
    private boolean initialAuth;

    private int retryCount;

    /**
     * Represents an object responsible for listening to authentication result.
     */
    public interface AuthCallback {

        /**
         * Success callback.
         */
        void onAuthSuccess();

        /**
         * Auth failure callback.
         *
         * @param cause The cause of failure.
         */
        void onAuthFailure(IOException cause);



        void onAuthRenewSuccess();
        void onAuthRenewFailure(IOException cause);
    }

    public Loader.Callback loadCallback = new Loader.Callback<ParsingLoadable<AuthenticationSession.AuthToken>>() {

        @Override
        public void onLoadCompleted(ParsingLoadable<AuthToken> req, long elapsedRealtimeMs, long loadDurationMs) {
            // The result is the AuthToken built by AuthTokenParser; a rejected or malformed
            // response arrives in onLoadError instead.
            authToken = req.getResult();
            MediaLog.debug("AuthSession", "auth response received");
            releaseLoader();
            if (authCallback != null) {
                if (initialAuth) {
                    authCallback.onAuthSuccess();
                } else {
                    authCallback.onAuthRenewSuccess();
                }
            }
            initialAuth = false;
        }

        @Override
        public void onLoadCanceled(ParsingLoadable<AuthToken> req, long elapsedRealtimeMs, long loadDurationMs, boolean released) {
            // A cancel sends nothing to authCallback; it only frees the loader.
            releaseLoader();
            initialAuth = false;
        }

        @Override
        public Loader.LoadErrorAction onLoadError(ParsingLoadable<AuthToken> req, long elapsedRealtimeMs, long loadDurationMs, IOException e, int errorCount) {
            MediaLog.debug("AuthSession", "auth failure " + e);
            // errorCount includes the current error, so a transport failure is retried once: the
            // first error gives 1+1<3 and retries, the second gives 2+1<3 false and stops. HTTP
            // status errors, wrong content types and a parser-reported rejection fail at once.
            if (errorCount + 1 < 3
                    && !(e instanceof HttpDataSource.InvalidResponseCodeException)
                    && !(e instanceof HttpDataSource.InvalidContentTypeException)
                    && !(e instanceof AuthenticationFailureException)) {
                return Loader.RETRY;
            }

            // Releasing before the callback means needsAuthentication called from inside the
            // callback already sees no pending request.
            releaseLoader();
            if (authCallback != null) {
                if (initialAuth) {
                    authCallback.onAuthFailure(e);
                } else {
                    authCallback.onAuthRenewFailure(e);
                }
            }
            initialAuth = false;
            return Loader.DONT_RETRY;
        }
    };

    public AuthenticationSession(Context context) {
        this.context = context;
    }

    private void releaseLoader() {
        if (loader != null) {
            loader.release();
            loader = null;
        }
    }

    /**
     * Returns false only when building or starting the request throws, for example on a crypto
     * error; otherwise true, with the outcome delivered later through the callback.
     */
    public boolean authenticate(String url, String user, AuthCallback cb) {
        this.authUrl = url;
        this.userName = user;
        this.authCallback = cb;
        this.initialAuth = true;

        return requestToken();
    }

    /**
     * Seconds since the epoch as decimal text; for 1700000000123 ms this gives "1700000000", ten
     * characters, which fills the ten IV bytes written by encryptPayload.
     */
    private static String currentIssueTime() {
        long nowSeconds = System.currentTimeMillis() / 1000L;

        return Integer.toString((int) nowSeconds);
    }

    private boolean requestToken() {
        try {
            retryCount = 0;
            String issueTime = currentIssueTime();
            DefaultHttpDataSource dataSource = new DefaultHttpDataSource("MediaPlayer");
            String authorizationString = buildAuthorization(issueTime);
            Map<String, String> requestHeaders = new HashMap<>();
            requestHeaders.put("Authorization", "Basic " + authorizationString);
            // The same issueTime string goes into this header and into the IV used by
            // buildAuthorization, so the two always agree.
            requestHeaders.put("x-issue-time", issueTime);

            DataSpec dataSpec = new DataSpec.Builder()
                    .setUri(Uri.parse(this.authUrl))
                    .setHttpRequestHeaders(requestHeaders)
                    .setHttpMethod(DataSpec.HTTP_METHOD_GET)
                    .build();

            MediaLog.debug("AuthSession", "auth request sent");
            ParsingLoadable<AuthToken> loadable = new ParsingLoadable<>(dataSource, dataSpec, 10010, new AuthToken.AuthTokenParser());
            this.loader = new Loader("AuthLoader");
            // The third argument is the Loader's default minimum retry count; onLoadError decides
            // which errors are actually retried.
            this.loader.startLoading(loadable, loadCallback, 3);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds Base64("user:" + AES-CTR ciphertext of "user:nonce:keyText"), where the nonce is the
     * device's ANDROID_ID, or empty when that is null.
     */
    private String buildAuthorization(String issueTime) throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        String nonce = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (nonce == null) {
            nonce = "";
        }

        byte[] key = Base64.decode(loadKeyFromAssets("KEY"), Base64.DEFAULT);
        byte[] iv = Base64.decode(loadKeyFromAssets("IV"), Base64.DEFAULT);

        // new String(key) decodes the raw key bytes with the platform default charset.
        String credentials = this.userName + ":" + nonce + ":" + new String(key);
        byte[] encrypted2 = this.encryptPayload(credentials, issueTime, key, iv);
        byte[] prefix2 = (this.userName + ":").getBytes("UTF-8");
        // The user-name prefix stays unencrypted ahead of the ciphertext; for user "ab" the prefix
        // is 3 bytes, so a 20-byte ciphertext gives a 23-byte payload before Base64.
        byte[] payload2 = new byte[prefix2.length + encrypted2.length];
        System.arraycopy(prefix2, 0, payload2, 0, prefix2.length);
        System.arraycopy(encrypted2, 0, payload2, prefix2.length, encrypted2.length);
        return Base64.encodeToString(payload2, Base64.NO_WRAP);
    }

    /**
     * Opens and parses keys.ini on every call, so each request reads it twice; returns null when
     * the file can't be read or the property is absent, and the stream is closed either way.
     */
    private String loadKeyFromAssets(String propertyName) {
        Properties keys = new Properties();
        InputStream keyInputStream = null;
        String propertyValue = null;
        try {
            keyInputStream = this.context.getAssets().open("keys.ini");

            keys.load(keyInputStream);
            propertyValue = keys.getProperty(propertyName);
        } catch (IOException e) {
            MediaLog.error("AuthSession", "AuthenticationSession get the following error when trying to read <keys> file : " + e, e);
        } finally {
            if (keyInputStream != null) {
                try {
                    keyInputStream.close();
                } catch (IOException e) {
                    MediaLog.error("AuthSession","AuthenticationSession get the following error when trying to close keys file input stream : " + e, e);
                }
            }
        }
        return propertyValue;
    }

    /**
     * Null before any successful authentication.
     */
    public String getToken() {
        return this.authToken != null ? this.authToken.token : null;
    }

    /**
     * Overwrites bytes of the caller's iv array in place, then encrypts with AES in CTR mode
     * without padding, so the output is exactly as long as the UTF-8 message.
     */
    public byte[] encryptPayload(String message, String issueTime,
                                 byte[] key, byte[] iv)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        // The issue time is written into the IV, right-aligned at byte 10
        byte[] bp = issueTime.getBytes("UTF-8");
        // A 10-byte time fills iv[0..9], a 9-byte one starts at iv[1]; text longer than 10 bytes
        // gives a negative offset and arraycopy throws.
        System.arraycopy(bp, 0, iv, 10 - bp.length, bp.length);

        // The key must have a valid AES length and the IV 16 bytes, or init throws.
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        return cipher.doFinal(message.getBytes("UTF-8"));

    }

    /**
     * Checks if the current authentication token is expired and a new token needs to be fetched.
     *
     * @return True if a new token needs to be requested, false otherwise.
     */
    public boolean needsAuthentication() {
        // A pending request already counts as in progress, so callers won't start a second one.
        if (this.loader != null) {
            return false;
        }

        // With no token yet, authentication is always needed.
        return this.authToken == null || this.authToken.isExpired();
    }

    /**
     * Cancels the pending authentication request, if any.
     */
    public void cancelLoading() {
        if (this.loader != null && this.loader.isLoading()) {
            this.loader.cancelLoading();
            releaseLoader();
        }
    }

    /**
     * Renew token
     */
    public void renewToken() {
        this.initialAuth = false;
        // The boolean result is ignored here, so a renewal that can't be built produces no
        // callback.
        requestToken();
    }

    public static class AuthToken {

        final String token;
        final long issueTime;

        public AuthToken(String token) {
            this.token = token;
            // The issue time is the local time the response was parsed, not a value from the
            // server.
            this.issueTime = currentTimeMillis();
        }

        public static long currentTimeMillis() {
            return System.currentTimeMillis();
        }

        /**
         * Returns true if the token expired and a new one should be requested, false otherwise.
         */
        public boolean isExpired() {
            // Tokens last 20 hours: 20*60*60*1000 = 72,000,000 ms, which still fits in an int
            // before being added to the long issueTime.
            return issueTime + (20 * 60 * 60 * 1000) < currentTimeMillis();
        }

        /**
         * Parser that converts PA responses into {@link AuthToken} objects.
         */
        public static class AuthTokenParser implements ParsingLoadable.Parser<AuthenticationSession.AuthToken> {

            /**
             * Returns the fallback when the key is missing, holds JSON null, or can't be read as a
             * string.
             */
            private static String getOptionalString(JSONObject jsonResponse, String key, String fallback) {
                try {
                    return jsonResponse.has(key) && !jsonResponse.isNull(key) ?
                            jsonResponse.getString(key) : fallback;
                } catch (JSONException e) {
                    return fallback;
                }
            }

            @Override
            public AuthToken parse(Uri uri, InputStream inputTtmlData) throws IOException {
                String paResponse;

                // The whole body is read into memory before decoding.
                byte[] data = Util.toByteArray(inputTtmlData);
                try {
                    paResponse = new String(data, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new IOException("Error in plugin authentication message: unsupported message encoding", e);
                }
                try {
                    MediaLog.info("PAuth", "PA response received");
                    JSONObject jsonResponse = new JSONObject(paResponse);
                    // A missing or non-boolean "auth" throws JSONException, which becomes an
                    // IOException below and is retried once by onLoadError.
                    boolean auth = jsonResponse.getBoolean("auth");
                    String token = getOptionalString(jsonResponse, "token", null);
                    if (auth && token != null) {
                        return new AuthToken(token);
                    }
                    // A well-formed response with auth false or no token is a definite rejection;
                    // onLoadError never retries this exception type.
                    throw new AuthenticationFailureException("Plugin auth is not valid: auth=" + auth + " token=" + token);

                } catch (JSONException e) {
                    throw new IOException("Error in plugin authentication message: " +
                            paResponse, e);
                }

            }
        }
    }

    /**
     * Exception thrown when an authentication failure occurs.
     */
    public final static class AuthenticationFailureException extends IOException {

        /**
         * A distinct subtype so onLoadError can tell a rejection from transport errors while it
         * still travels as an IOException.
         */
        public AuthenticationFailureException(String msg) {
            super(msg);
        }
    }
}
