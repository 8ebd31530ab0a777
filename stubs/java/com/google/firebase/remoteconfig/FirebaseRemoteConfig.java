// Stand-in for com.google.firebase:firebase-config (FirebaseRemoteConfig), which no served artifact
// gives: only the members the app calls. No server is reached: a fetch activates nothing, no
// update is pushed, and the app keeps its in-app defaults (it reads R.xml.remote_config_defaults
// itself, in unnamed.RemoteConfig).
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    /** Values fetched from the server: none here. */
    private final Map<String, FirebaseRemoteConfigValue> mActivated = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        return Tasks.forResult(null);
    }

    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(false);
    }

    public Task<Boolean> activate() {
        return Tasks.forResult(false);
    }

    public Map<String, FirebaseRemoteConfigValue> getAll() {
        return new HashMap<>(mActivated);
    }

    /** No server pushes updates, so the listener is never called. */
    public Object addOnConfigUpdateListener(ConfigUpdateListener listener) {
        return listener;
    }
}
