package unnamed;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Decoded page bitmaps by file name, up to a size in bytes; the least recently used go first.
 */
public class BitmapCache extends LruCache<String, Bitmap> {
    public BitmapCache(int sizeBytes) {
        super(sizeBytes);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getByteCount();
    }
}
