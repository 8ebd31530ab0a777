// Stand-in for com.google.firebase:firebase-config (FirebaseRemoteConfigSettings): an empty settings value.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    public static class Builder {
        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
