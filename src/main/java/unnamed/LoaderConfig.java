/*
 * Immutable set of decoding options, since all its fields are final, made through the nested
 * Builder: set any of the four values on a builder, then call build. Unset flags default to false
 * and unset caches to null, so a builder with no calls gives a config with region decoding and
 * bitmap reuse both off and no caches.
 */
package unnamed;

/**
 * How a BitmapLoader decodes: by region through cached decoders (when caching is on), reusing the
 * caller's bitmaps (when a delegate renderer supplies them), with which decoder and bitmap caches.
 */
public final class LoaderConfig {
    private final boolean useCache;
    private final boolean hasDelegate;
    private final DecoderCache decoderCache;
    private final BitmapCache bitmapCache;

    private LoaderConfig(Builder builder) {
        this.useCache = builder.useCache;
        this.hasDelegate = builder.hasDelegate;
        this.decoderCache = builder.decoderCache;
        this.bitmapCache = builder.bitmapCache;
    }

    /**
     * Region decoding follows the builder's useCache flag, not a flag of its own name.
     */
    public boolean isRegionDecodeEnabled() {
        return useCache;
    }

    /**
     * Bitmap reuse follows the builder's hasDelegate flag.
     */
    public boolean isInBitmapEnabled() {
        return hasDelegate;
    }

    public DecoderCache getDecoderCache() {
        return decoderCache;
    }

    public BitmapCache getBitmapCache() {
        return bitmapCache;
    }

    public static final class Builder {
        private boolean useCache;
        private boolean hasDelegate;
        private DecoderCache decoderCache;
        private BitmapCache bitmapCache;

        public Builder useCache(boolean useCache) {
            this.useCache = useCache;
            return this;
        }

        public Builder hasDelegate(boolean hasDelegate) {
            this.hasDelegate = hasDelegate;
            return this;
        }

        public Builder decoderCache(DecoderCache decoderCache) {
            this.decoderCache = decoderCache;
            return this;
        }

        public Builder bitmapCache(BitmapCache bitmapCache) {
            this.bitmapCache = bitmapCache;
            return this;
        }

        /**
         * Each call makes a new config, so later builder changes leave earlier configs as they
         * were.
         */
        public LoaderConfig build() {
            return new LoaderConfig(this);
        }
    }
}
