// Stand-in for com.google.ads.interactivemedia.pal.NonceRequest (Google PAL SDK), which no served
// artifact gives. Ad services are not rebuilt: the request keeps the values it is given.
package com.google.ads.interactivemedia.pal;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class NonceRequest {
    /**
     * Holds the builder's values in a public map keyed by setter name; the PAL class has no such
     * field and gives each value through its own getter.
     */
    public final Map<String, Object> values;

    private NonceRequest(Map<String, Object> values) {
        this.values = values;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final Map<String, Object> values = new HashMap<>();

        private Builder put(String key, Object value) {
            values.put(key, value);
            return this;
        }

        public Builder continuousPlayback(Boolean value) { return put("continuousPlayback", value); }
        public Builder descriptionURL(String value) { return put("descriptionURL", value); }
        public Builder iconsSupported(Boolean value) { return put("iconsSupported", value); }
        public Builder nonceLengthLimit(Integer value) { return put("nonceLengthLimit", value); }
        public Builder playerType(String value) { return put("playerType", value); }
        public Builder playerVersion(String value) { return put("playerVersion", value); }
        public Builder ppid(String value) { return put("ppid", value); }
        public Builder sessionId(String value) { return put("sessionId", value); }
        public Builder supportedApiFrameworks(Set<Integer> value) { return put("supportedApiFrameworks", value); }
        public Builder videoPlayerHeight(Integer value) { return put("videoPlayerHeight", value); }
        public Builder videoPlayerWidth(Integer value) { return put("videoPlayerWidth", value); }
        public Builder willAdAutoPlay(Boolean value) { return put("willAdAutoPlay", value); }
        public Builder willAdPlayMuted(Boolean value) { return put("willAdPlayMuted", value); }

        public NonceRequest build() {
            return new NonceRequest(new HashMap<>(values));
        }
    }
}
