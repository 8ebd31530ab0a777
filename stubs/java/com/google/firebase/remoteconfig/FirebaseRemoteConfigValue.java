// Stand-in for com.google.firebase:firebase-config (FirebaseRemoteConfigValue): only asString().
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigValue {
    String asString();
}
