// Stand-in for com.google.firebase:firebase-perf (FirebasePerfUrlConnection): hands the
// connection back as it is, unmeasured.
package com.google.firebase.perf.network;

import java.net.URLConnection;

public class FirebasePerfUrlConnection {
    public static URLConnection instrument(URLConnection connection) {
        return connection;
    }
}
