// Stand-in for com.google.ads.interactivemedia.pal.ConsentSettings (Google PAL SDK), which no served
// artifact gives. Ad services are not rebuilt: the settings hold nothing.
package com.google.ads.interactivemedia.pal;

public final class ConsentSettings {
    private ConsentSettings() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        public ConsentSettings build() {
            return new ConsentSettings();
        }
    }
}
