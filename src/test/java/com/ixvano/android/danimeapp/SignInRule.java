/*
 * A JUnit rule for sign-in tests. Before each test it starts a local SignInServer, points the SDK
 * at it through a system property, and registers the providers AndroidCAStore and AndroidKeyStore.
 * Their KeyStore, RSA KeyPairGenerator and AES KeyGenerator keep everything in the two static maps
 * below. It also makes HttpsURLConnection trust only the server's CA and reports the active
 * network as Wi-Fi with internet. after() undoes the property, providers and socket factory and
 * resets SDK singletons. Tests reach the sign-in link with openSignInLink and then call signIn;
 * otherAppTakesTheRedirect is called before signIn to add a competing redirect handler.
 */
package com.ixvano.android.danimeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;

import com.ixvano.android.danimeapp.activity.StoreActivity;
import com.ixvano.android.danimeapp.activity.StoreRule;
import com.ixvano.android.openidconnectsdk.auth.RedirectActivity;
import com.ixvano.android.openidconnectsdk.auth.RpCookieAuthManager;
import com.ixvano.android.openidconnectsdk.auth.RpCookieAuthenticationActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import signinserver.SignInServer;
import unnamed.BrowserUtils;
import unnamed.IdAppServiceBridge;
import unnamed.OcspSupportHelper;
import unnamed.OcspUtil;
import unnamed.SdkAuthUrls;

/**
 * Sign-in tests: the sign-in server stand-in on this machine, with the SDK pointed at it
 * (-Ddanimeapp.signin.server); the device trusts its CA (system CA store and https) and keeps the
 * SDK's keys in software in place of the device key store, which Robolectric lacks. The test plays
 * the SDK's sign-in screen and the browser: it follows the sign-in page to the stand-in and
 * delivers its redirect to the SDK's RedirectActivity.
 */
public class SignInRule extends ExternalResource {
    /**
     * Static because JCA builds CaStore by class name and cannot pass it state. It is never
     * cleared, and before() overwrites the same "signin-ca" entry.
     */
    private static final Map<String, Object> CA_STORE = new ConcurrentHashMap<>();
    /**
     * Shared by DeviceKeyStore, DeviceKeys and DeviceSecretKeys: each generated KeyPair or
     * SecretKey is stored under its alias and read back through the key store. Entries from
     * earlier tests remain, because nothing clears this map.
     */
    private static final Map<String, Object> KEY_STORE = new ConcurrentHashMap<>();
    public SignInServer server;
    /**
     * The JVM-wide https socket factory from before this test, restored in after().
     */
    private SSLSocketFactory previous;

    @Override
    protected void before() throws Throwable {
        // Each test's application starts the SDK afresh (LoginManager), as a new process would.
        OcspSupportHelper.instanceRef.set(null);
        IdAppServiceBridge.INSTANCE.set(null);
        server = new SignInServer();
        System.setProperty(SdkAuthUrls.SERVER_PROPERTY, server.url());
        // Added before the providers are registered, so the first load of AndroidCAStore already
        // lists the CA.
        CA_STORE.put("signin-ca", SignInServer.caCertificate());
        // Anonymous subclasses because Provider's constructors are protected.
        Provider ca = new Provider("AndroidCAStore", "1", "test CA store") { };
        // Maps the KeyStore type AndroidCAStore to CaStore, which JCA instantiates reflectively
        // through its public no-argument constructor.
        ca.put("KeyStore.AndroidCAStore", CaStore.class.getName());
        Provider keys = new Provider("AndroidKeyStore", "1", "test key store") { };
        keys.put("KeyStore.AndroidKeyStore", DeviceKeyStore.class.getName());
        keys.put("KeyPairGenerator.RSA", DeviceKeys.class.getName());
        keys.put("KeyGenerator.AES", DeviceSecretKeys.class.getName());
        // Appended at the lowest priority. RSA and AES requested without a provider name still
        // come from the built-in providers; only requests that name AndroidKeyStore reach
        // DeviceKeys and DeviceSecretKeys.
        Security.addProvider(ca);
        Security.addProvider(keys);
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) creates an empty store; setCertificateEntry throws on a store that was
        // never loaded.
        trusted.load(null, null);
        trusted.setCertificateEntry("signin-ca", SignInServer.caCertificate());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        previous = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Every https connection in the JVM now trusts only the sign-in CA until after() runs.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Tells Robolectric's ConnectivityManager that the active network has internet over Wi-Fi.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty(SdkAuthUrls.SERVER_PROPERTY);
        HttpsURLConnection.setDefaultSSLSocketFactory(previous);
        // Removed by name so the next before() can add new ones, since addProvider ignores a
        // provider whose name is already installed.
        Security.removeProvider("AndroidCAStore");
        Security.removeProvider("AndroidKeyStore");
        // The SDK's sign-in state and the loaded CA list outlive the test in memory.
        RpCookieAuthManager.AuthStateStore.instanceRef.set(new WeakReference<>(null));
        RpCookieAuthManager.setRpOtp(null);
        OcspUtil.rootCertificateMap = null;
    }

    /**
     * The store's login page from the menu's Login (loaded, not handed on), then its sign-in link
     * (/store/auth or /store/other), which the store hands to LoginManager and the SDK.
     */
    public StoreActivity openSignInLink(StoreRule store, String link, Map<String, String> headers) throws InterruptedException {
        // Opens the store activity through StoreRule and waits for its first page to finish
        // loading.
        StoreActivity activity = store.open(new Intent(RuntimeEnvironment.getApplication(), StoreActivity.class));
        store.loaded(activity);
        activity.tappedLogin();
        // loaded returns the URL that finished loading, which must be AccessPoint's login URL.
        assertEquals(AccessPoint.getUrl(R.id.url_login), store.loaded(activity));
        MyApplication.getInstance().getWebView().loadUrl(link, headers);
        return activity;
    }

    /** Another app's copy of the SDK's RedirectActivity claims the redirect hosts themselves: the SDK answers -17001. */
    public void otherAppTakesTheRedirect() throws Exception {
        // Same activity class name in another package, so only the package tells the two handlers
        // apart.
        ComponentName other = new ComponentName("com.example.otherapp", RedirectActivity.class.getName());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("https");
        // One authority for each redirect host, with any port (null), so the filter matches every
        // redirect URL in BrowserUtils.
        for (String redirect : BrowserUtils.redirectUrls) {
            filter.addDataAuthority(Uri.parse(redirect).getHost(), null);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(other, filter);
    }

    /**
     * The SDK's sign-in screen that caller started: its page is followed to the stand-in, whose
     * redirect (with the one-time password replaced by a made-up one when forged) goes back through
     * RedirectActivity; the screen's answer is handed to caller. A screen that ends without a page
     * (-17000, -17001) answers as it is. Returns the SDK's result.
     */
    public int signIn(Activity caller, boolean forged) throws Exception {
        // caller started the SDK's screen for a result; its intent is taken so the screen can be
        // built and its result routed back.
        Intent start = shadowOf(caller).getNextStartedActivityForResult().intent;
        // Also removes the same start from the plain started-activity queue, so later checks on
        // caller do not see it.
        shadowOf(caller).getNextStartedActivity();
        ActivityController<RpCookieAuthenticationActivity> screen = Robolectric.buildActivity(RpCookieAuthenticationActivity.class, start).create();
        if (!screen.get().isFinishing()) { // a screen that finishes in onCreate is not resumed
            screen.start().postCreate(null).resume().visible();
        }
        Intent page = null;
        // Polls at most 200 times with 25 ms sleeps, about 5 seconds, for the screen to start its
        // browser page. The sleep gives background work time, and idle runs what it posted. The
        // loop stops early if the screen finishes instead.
        for (int i = 0; i < 200 && page == null && !screen.get().isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            page = shadowOf(screen.get()).getNextStartedActivity();
        }
        if (page != null) {
            // The page intent carries the sign-in URL as requestUri, and fetching it from the
            // local server plays the browser.
            HttpURLConnection browser = (HttpURLConnection) new URL(page.getStringExtra("requestUri")).openConnection();
            // Redirects are not followed, so the Location header can be read and altered.
            browser.setInstanceFollowRedirects(false);
            String location = browser.getHeaderField("Location");
            browser.disconnect();
            if (forged) {
                // Only the first rpotp value changes; for example, ?a=1&rpotp=abc&b=2 becomes
                // ?a=1&rpotp=made-up&b=2.
                location = location.replaceFirst("rpotp=[^&]*", "rpotp=made-up");
            }
            // The screen is paused while the browser is in front, so the redirect reaches it
            // through onNewIntent and resume.
            screen.pause();
            Activity redirect = Robolectric.buildActivity(RedirectActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(location))).setup().get();
            // RedirectActivity starts the next activity with the redirect, and that started intent
            // is delivered to the screen as a new intent before it resumes.
            screen.newIntent(shadowOf(redirect).getNextStartedActivity()).resume();
        }
        // The same bound of about 5 seconds applies to the screen finishing, whether or not a
        // redirect was delivered.
        for (int i = 0; i < 200 && !screen.get().isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(screen.get().isFinishing());
        Intent answer = shadowOf(screen.get()).getResultIntent();
        // Delivers the screen's result code and intent to caller as the answer to the original
        // start intent.
        shadowOf(caller).receiveResult(start, shadowOf(screen.get()).getResultCode(), answer);
        // Integer.MIN_VALUE marks a result without a "result" extra.
        return answer.getIntExtra("result", Integer.MIN_VALUE);
    }

    /** The device's CA store, holding the stand-in's CA. */
    public static class CaStore extends MapStore {
        public CaStore() {
            super(CA_STORE);
        }
    }

    /** The device key store: the key pairs made under each alias. */
    public static class DeviceKeyStore extends MapStore {
        public DeviceKeyStore() {
            super(KEY_STORE);
        }
    }

    /** Makes a software RSA key pair under the alias the SDK asks for. */
    public static class DeviceKeys extends KeyPairGeneratorSpi {
        private String alias;

        @Override
        public void initialize(int keySize, SecureRandom random) {
        }

        @Override
        public void initialize(AlgorithmParameterSpec spec, SecureRandom random) {
            // Only the alias is kept; every other setting in the spec is ignored, and a spec of
            // another type throws ClassCastException.
            alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // Pinned to the JDK's RSA provider at 2048 bits, whatever size the caller asked
                // for.
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                // Stored before returning, so the key store hands out this private key. Generating
                // again under the same alias replaces the pair.
                KEY_STORE.put(alias, pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Makes a software AES key under the alias the SDK asks for (it encrypts the SDK's saved sign-in state). */
    public static class DeviceSecretKeys extends KeyGeneratorSpi {
        private String alias;

        @Override
        protected void engineInit(SecureRandom random) {
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
            alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // A 128-bit key from a fresh SecureRandom; the random passed to engineInit is not
            // used.
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEY_STORE.put(alias, key);
            return key;
        }
    }

    /**
     * A KeyStoreSpi over one of the static maps. Reads tell entries apart by type, certificates
     * can be set or deleted, and key entries come only from the generators because
     * engineSetKeyEntry throws. Store and load do nothing, so the contents exist only in memory.
     */
    private abstract static class MapStore extends KeyStoreSpi {
        private final Map<String, Object> entries;

        MapStore(Map<String, Object> entries) {
            this.entries = entries;
        }

        @Override public Key engineGetKey(String alias, char[] password) {
            Object entry = entries.get(alias);
            // A KeyPair yields only its private key; the public half is not returned by this
            // store.
            return entry instanceof KeyPair ? ((KeyPair) entry).getPrivate() : entry instanceof SecretKey ? (SecretKey) entry : null;
        }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            Object entry = entries.get(alias);
            // Only secret keys come back as entries; key pairs and certificates give null.
            return entry instanceof SecretKey ? new KeyStore.SecretKeyEntry((SecretKey) entry) : null;
        }
        @Override public Certificate engineGetCertificate(String alias) {
            Object entry = entries.get(alias);
            return entry instanceof Certificate ? (Certificate) entry : null;
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { entries.put(alias, cert); }
        @Override public void engineDeleteEntry(String alias) { entries.remove(alias); }
        /**
         * The keys are copied first, so later changes to the map do not affect the enumeration.
         */
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(new ArrayList<>(entries.keySet())); }
        @Override public boolean engineContainsAlias(String alias) { return entries.containsKey(alias); }
        @Override public int engineSize() { return entries.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return entries.get(alias) instanceof KeyPair || entries.get(alias) instanceof SecretKey; }
        @Override public boolean engineIsCertificateEntry(String alias) { return entries.get(alias) instanceof Certificate; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }
}
