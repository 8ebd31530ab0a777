package unnamed;

import android.util.LruCache;

/**
 * Keeps region decoders by image key in an LRU cache, so an image is not opened again for each tile.
 */
public class DecoderCache<T> {
    private final LruCache<String, T> cache;

    public DecoderCache(LruCache<String, T> cache) {
        this.cache = cache;
    }

    public T getDecoder(String key) {
        return cache.get(key);
    }

    public void putDecoder(String key, T decoder) {
        cache.put(key, decoder);
    }
}
