/*
 * Supplies the Firebase Cloud Messaging registration token and caches it in preferences under
 * regid, with the app version code under appVersion. getRegistrationId reports an empty string
 * when Google Play services are unavailable. When no token is cached, it fetches and stores one on
 * a worker thread. When the stored version matches, it returns the cached token; after a version
 * change it clears the cache and reports an empty string, so the next call fetches afresh. The
 * listener runs on the worker thread when fetching and on the caller's thread otherwise. A
 * separate data_id value is stored and read alongside.
 */
package com.ixvano.android.danimeapp.push;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ixvano.android.danimeapp.log.Log;
import com.ixvano.android.danimeapp.util.ContextUtils;
import com.ixvano.android.danimeapp.util.PreferenceHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("WeakerAccess")
public class TokenManager {
    /**
     * TokenGet完了時のコールバック.
     */
    public interface OnTokenGetListener {
        /**
         * 完了.
         */
        void onComplete(@NonNull String token);
    }

    /** トークン取得タイムアウト(30秒). */
    private static final long GET_TOKEN_TIMEOUT_SECONDS = 30;

    /**
     * GooglePlayServiceを使えるか否か.
     *
     * @param context context
     * @return true GooglePlayServiceを使う
     */
    private static boolean isUsePlayServices(Context context) {
        int playServiceResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        return playServiceResult == ConnectionResult.SUCCESS;
    }

    /**
     * Registration token.
     *
     * @param context  context
     * @param listener OnTokenGetListener
     */
    public static void getRegistrationId(final Context context, final OnTokenGetListener listener) {
        if (!isUsePlayServices(context)) {
            Log.w("GooglePlayServices is not available.");
            listener.onComplete("");
            return;
        }

        PreferenceHelper preferenceHelper = new PreferenceHelper(context);

        String regId = preferenceHelper.loadString("regid");
        if (TextUtils.isEmpty(regId)) {
            // A new single-thread executor is created for each call. shutdown below lets the
            // submitted task finish and then frees the thread.
            ExecutorService service = Executors.newSingleThreadExecutor();
            service.submit(() -> {
                String token = "";
                try {
                    Log.v("Call FirebaseMessaging.getToken().");
                    // Blocks the worker for up to 30 seconds. A timeout, failure or interruption
                    // is caught and leaves the token empty.
                    token = Tasks.await(FirebaseMessaging.getInstance().getToken(), GET_TOKEN_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                    Log.v("FirebaseMessaging.getToken() is completed. result = " + token);
                } catch (Exception e) {
                    Log.v("Exception occurred. exception = " + e);
                }

                if (!TextUtils.isEmpty(token)) {
                    storeRegistrationId(context, token);
                } else {
                    Log.v("token is not registered.");
                }

                // Guards against a null result so the listener's @NonNull contract holds.
                listener.onComplete(token != null ? token : "");
            });
            service.shutdown();
            return;
        }

        // A missing version reads as Integer.MIN_VALUE, which no real version code equals. A token
        // saved without a version is therefore treated as stale and cleared.
        long registeredVersion = preferenceHelper.loadLong("appVersion", Integer.MIN_VALUE);
        long currentVersion = ContextUtils.getVersionCode(context);
        if (registeredVersion != currentVersion) {
            Log.v("app version changed. clear token and app version.");
            clearRegistrationId(context);
            listener.onComplete("");
            return;
        }
        listener.onComplete(regId);
    }

    private static void clearRegistrationId(final Context context) {
        PreferenceHelper preferenceHelper = new PreferenceHelper(context);
        preferenceHelper.remove("appVersion");
        preferenceHelper.remove("regid");
    }

    /**
     * Saving the current version code with the token is what lets getRegistrationId drop the token
     * after an upgrade.
     */
    public static void storeRegistrationId(final Context context, final String regId) {
        final PreferenceHelper preferenceHelper = new PreferenceHelper(context);
        long version = ContextUtils.getVersionCode(context);
        Log.v("saving token. app version=" + version + ", regId=" + regId);
        preferenceHelper.save("appVersion", version);
        preferenceHelper.save("regid", regId);
    }

    public static void storeDataId(final Context context, final String dataId) {
        new PreferenceHelper(context).save("data_id", dataId);
    }

    public static String getDataId(final Context context) {
        // Returns an empty string when no data_id has been saved.
        return new PreferenceHelper(context).loadString("data_id", "");
    }

    public static void removeDataId(final Context context) {
        new PreferenceHelper(context).remove("data_id");
    }
}
