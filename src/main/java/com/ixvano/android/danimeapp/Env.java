package com.ixvano.android.danimeapp;

/**
 * Fixed settings of the app.
 */
public final class Env {

    /** Hosts (and their subdomains) that a launch or push URL may open. */
    public static final String[] ALLOW_DOMAINS = {
            "animestore.example",
            "store.example",
            "video.service.example",
    };

    private Env() {
    }
}
