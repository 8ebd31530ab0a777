package ini.dcm.mediaplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * All static entry points go through this one instance, so they share a single Loader and a single
 * retry counter. The registration state lives in the "DEVICEREG" preferences file, not in this
 * object.
 */
public class DeviceRegistration {
    private final static DeviceRegistration instance = new DeviceRegistration();
    private final Loader loader = new Loader("DeviceRegistration");
    /**
     * Counts the failures of the current registration. It is set to 0 when a registration starts
     * and is incremented in onFailed.
     */
    private int retryCount;

    /**
     * This callback is used to be notified when the device registration finished (from calling
     * {@link DeviceRegistration#register(Context, Callback, Uri, String, String)}).
     */
    public interface Callback {
        /**
         * This method will be called when the registration was successful.
         */
        void onSuccess();

        /**
         * This method will called when the registration failed. It may have been canceled.
         *
         * @param error the failure, or <code>null</code> if the registration was canceled
         */
        void onError(Exception error);
    }

    /**
     * This method checks if the device was registered.
     *
     * @param context context
     * @return whether the device was registered
     */
    public static boolean isRegistered(Context context) {
        MediaLog.logExit(String.format(Locale.US, "context: %s", context));
        SharedPreferences preferences = instance.getPreferences(context);
        if (preferences == null) {
            MediaLog.logEnter(String.format(Locale.US, "false"));
            return false;
        }

        boolean registered = instance.isRegisteredIn(preferences);
        MediaLog.logEnter(String.format(Locale.US, "%s", registered));
        return registered;
    }

    /**
     * This method will start an asynchronous request to the provided uri.
     * The request will contain the following parameters:
     * <ul>
     * <li><code>did</code> the device identifier</li>
     * <li><code>cid</code> the customer identifier</li>
     * <li><code>platform</code> the version of the Android OS</li>
     * <li><code>player</code> the identifier of the player</li>
     * <li><code>model</code> the model name of the device</li>
     * <li><code>app</code> the package name of the app</li>
     * <li><code>extra</code> optional parameter to communicate further information to the host</li>
     * </ul>
     * <p>
     * On cancellation via {@link #reset(Context)} the callback will be called if present.
     * <p>
     * If the device is already registered or registration is currently in progress this method call
     * will simply be ignored.
     *
     * @param context    required
     * @param callback   optional (can be <code>null</code>)
     * @param uri        required
     * @param customerId required
     * @param extra      optional (can be <code>null</code>)
     * @see #isRegistered(Context)
     */
    public static void register(Context context, @Nullable Callback callback, Uri uri, String customerId, @Nullable String extra) {
        MediaLog.logExit(String.format(Locale.US, "context: %s, callback: %s, uri: %s, customId: %s, extra: %s", context, callback, uri, customerId, extra));
        instance.startRegistration(context, callback, uri, customerId, extra);
        MediaLog.logEnter(String.format(Locale.US, "<void>"));
    }

    /**
     * This method will reset previous registrations and registration in progress.
     *
     * @param context context
     */
    public static void reset(Context context) {
        MediaLog.logExit(String.format(Locale.US, "context: %s", context));
        instance.resetRegistration(context);
        MediaLog.logEnter(String.format(Locale.US, "<void>"));
    }

    private DeviceRegistration() {
        // singleton
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("DEVICEREG", Context.MODE_PRIVATE);
    }

    /**
     * clear() removes every key in the file, including "deviceId". A device without ANDROID_ID
     * therefore gets a new random identifier on its next registration.
     */
    private void resetRegistration(Context context) {
        SharedPreferences preferences = getPreferences(context);
        if (preferences == null) {
            return;
        }
        if (loader.isLoading()) {
            loader.cancelLoading();
        }
        preferences.edit().clear().apply();
    }

    private boolean isRegisteredIn(SharedPreferences preferences) {
        return preferences.getBoolean("registered", false);
    }

    /**
     * Synchronized so that concurrent register calls run these checks and start the load one at a
     * time.
     */
    private synchronized void startRegistration(Context context, Callback callback, Uri uri, String customerId, String extra) {
        if (loader.isLoading()) {
            MediaLog.i("DeviceRegistration", "registration already in progress");
            return;
        }

        // The retry budget belongs to one registration, so it is cleared before each new request.
        retryCount = 0;
        SharedPreferences preferences = getPreferences(context);
        if (preferences == null) {
            return;
        }
        // Like the earlier returns, this one leaves the callback uncalled, so a caller waiting on
        // it gets no notification.
        if (!shouldRegister(preferences)) {
            return;
        }
        DefaultHttpDataSource dataSource = new DefaultHttpDataSource.Factory()
                .setUserAgent("Neo Player")
                .setTransferListener((TransferListener) null)
                .setConnectTimeoutMs(8000)
                .setReadTimeoutMs(8000)
                .setAllowCrossProtocolRedirects(true)
                .createDataSource();

        Uri.Builder b = uri.buildUpon();
        // appendQueryParameter encodes each value and keeps any query already in uri. Because the
        // map is a HashMap, the parameter order in the request is unspecified.
        Map<String, String> params = buildParams(preferences, context, customerId, extra);
        for (Map.Entry<String, String> p : params.entrySet()) {
            b.appendQueryParameter(p.getKey(), p.getValue());
        }
        uri = b.build();

        MediaLog.d("DeviceRegistration", "starting registration: " + uri);

        // 10011: custom data type of this request
        ParsingLoadable loadable = new ParsingLoadable(dataSource, new DataSpec(uri), 10011, new StreamParser.ParserFactory());
        loader.startLoading(loadable, new Loader.Callback() {
            public void onCompleted(ParsingLoadable loadable, long elapsedRealtimeMs, long loadDurationMs) {
                markRegistered(context, callback);
            }

            public void onCanceled(ParsingLoadable loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released) {
                // A cancellation is always final. The null error marks it as canceled, so the
                // callback gets onError(null).
                handleFailure(callback, null, true);
            }

            public Loader.LoadErrorAction onFailed(ParsingLoadable loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error, int errorCount) {
                // Post-increment: the first failure sees 0 < 1 and retries, and the second sees 1
                // < 1 and stops. So there are at most two attempts, and only the last failure
                // reaches callback.onError.
                boolean doRetry = retryCount++ < 1;
                handleFailure(callback, error, !doRetry);
                if (doRetry) {
                    return Loader.RETRY;
                }
                return Loader.DONT_RETRY;
            }

            @Override
            public void onLoadCanceled(Loader.Loadable loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released) {
                onCanceled((ParsingLoadable) loadable, elapsedRealtimeMs, loadDurationMs, released);
            }

            @Override
            public void onLoadCompleted(Loader.Loadable loadable, long elapsedRealtimeMs, long loadDurationMs) {
                onCompleted((ParsingLoadable) loadable, elapsedRealtimeMs, loadDurationMs);
            }

            @Override
            public Loader.LoadErrorAction onLoadError(Loader.Loadable loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error, int errorCount) {
                return onFailed((ParsingLoadable) loadable, elapsedRealtimeMs, loadDurationMs, error, errorCount);
            }
        }, 3);
    }

    private boolean shouldRegister(SharedPreferences preferences) {
        if (isRegisteredIn(preferences)) {
            MediaLog.d("DeviceRegistration", "already registered");
            return false;
        }

        return true;
    }

    private Map buildParams(SharedPreferences preferences, Context context, String customerId, String extra) {
        Map<String, String> p = new HashMap<>();
        p.put("cid", customerId);
        p.put("did", getDeviceId(context, preferences).toString());
        p.put("platform", "android_" + Build.VERSION.RELEASE);
        p.put("player", "neo_1.0.0");
        p.put("model", Build.MODEL);
        p.put("app", context.getApplicationContext().getPackageName());
        // extra is sent only when it is neither null nor empty. All other keys are always present.
        if (!TextUtils.isEmpty(extra)) {
            p.put("extra", extra);
        }
        return p;
    }

    /**
     * The ANDROID_ID-based value is preferred. The stored random UUID is used only when ANDROID_ID
     * is null or empty, and that stored id is lost when reset clears the preferences.
     */
    private UUID getDeviceId(Context context, SharedPreferences preferences) {
        UUID u = deriveUuidFromAndroidId(context);
        if (u != null) {
            return u;
        }
        return loadOrCreateDeviceId(preferences);
    }

    @Nullable
    private UUID deriveUuidFromAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null && !id.isEmpty()) {
            try {
                // nameUUIDFromBytes builds a name-based (MD5, version 3) UUID, so the same
                // ANDROID_ID always yields the same identifier.
                return UUID.nameUUIDFromBytes(id.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException error) {
                // we always have the UTF-8 encoding
                return null;
            }
        }
        return null;
    }

    private UUID loadOrCreateDeviceId(SharedPreferences preferences) {
        String id = preferences.getString("deviceId", null);
        // A stored value that does not parse as a UUID is logged and replaced by a new random one.
        if (id != null) {
            try {
                return UUID.fromString(id);
            } catch (IllegalArgumentException error) {
                MediaLog.w("DeviceRegistration", "The stored data is not a valid device identifier:" + id);
            }
        }

        // apply() writes in the background, and the new id is returned without waiting for the
        // write.
        UUID deviceId = UUID.randomUUID();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("deviceId", deviceId.toString());
        editor.apply();
        return deviceId;
    }

    /**
     * The flag is stored before onSuccess, and apply() updates the in-memory preferences at once,
     * so isRegistered already returns true inside the callback.
     */
    private void markRegistered(Context context, Callback callback) {
        SharedPreferences preferences = getPreferences(context);
        if (preferences == null) {
            return;
        }
        preferences.edit().putBoolean("registered", true).apply();
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /**
     * A null error means canceled. Cancellations are always reported, but a failure is reported
     * only on the final attempt.
     */
    private void handleFailure(Callback callback, IOException error, boolean finalAttempt) {
        boolean wasCanceled = error == null;
        if (wasCanceled) {
            MediaLog.i("DeviceRegistration", "registration canceled");
        } else {
            MediaLog.w("DeviceRegistration", "registration failed with " + error);
        }
        // a failure that will be retried is not reported
        if ((wasCanceled || finalAttempt) && callback != null) {
            callback.onError(error);
        }
    }
}
