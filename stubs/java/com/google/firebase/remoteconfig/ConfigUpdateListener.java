// Stand-in for com.google.firebase:firebase-config (ConfigUpdateListener).
package com.google.firebase.remoteconfig;

/**
 * Receives either the updated keys or an error; the remote config stub here never calls it.
 */
public interface ConfigUpdateListener {
    void onUpdate(ConfigUpdate configUpdate);

    void onError(FirebaseRemoteConfigException error);
}
