// Stand-in for Firebase Performance Monitoring's FirebasePerfUrlConnection (firebase-perf is
// served by no registry here). The real SDK wraps a connection to time its request; this
// stand-in records no traces and hands the connection back unchanged, so requests run as usual.
package com.google.firebase.perf.network;

import java.io.IOException;

public class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) throws IOException {
        return connection;
    }
}
