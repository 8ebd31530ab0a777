// Stand-in for com.google.firebase:firebase-config (FirebaseRemoteConfigException).
package com.google.firebase.remoteconfig;

/**
 * Extends Exception here; the Firebase SDK's class extends FirebaseException.
 */
public class FirebaseRemoteConfigException extends Exception {
    public FirebaseRemoteConfigException(String message) {
        super(message);
    }
}
