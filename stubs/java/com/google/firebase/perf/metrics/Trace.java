// Stand-in for com.google.firebase:firebase-perf (Trace): keeps its attributes and times, reports nothing.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public class Trace {
    private final String mName;
    private final Map<String, String> mAttributes = new HashMap<>();
    private long mStartMs = -1;
    private long mStopMs = -1;

    public Trace(String name) {
        mName = name;
    }

    public void start() {
        mStartMs = SystemClock.elapsedRealtime();
    }

    public void stop() {
        mStopMs = SystemClock.elapsedRealtime();
    }

    /**
     * Keeps any attribute; the Firebase SDK limits how many a trace holds and checks names and
     * values.
     */
    public void putAttribute(String attribute, String value) {
        mAttributes.put(attribute, value);
    }
}
