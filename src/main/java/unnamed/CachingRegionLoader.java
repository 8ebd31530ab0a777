package unnamed;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;

import android.graphics.BitmapRegionDecoder;
import jp.welvimex.android.chogazo.core.error.LoadError;

public abstract class CachingRegionLoader extends TileRenderer {
  /**
   * sizeOf is 1, so the capacity of 10 counts decoders, not bytes.
   */
  public final LruCache<String, BitmapRegionDecoder> regionCache = new LruCache<String, BitmapRegionDecoder>(10) {
    @Override
    public int sizeOf(String key, BitmapRegionDecoder decoder) {
      return 1;
    }
  };
  /**
   * This is an eighth of the maximum heap in KiB: a 268,435,456-byte heap gives 262,144 KiB, so
   * 32,768.
   */
  public final BitmapCache byteCache = new BitmapCache((int)(Runtime.getRuntime().maxMemory() / 1024 / 8));

  /**
   * This is built in a field initializer, so shouldCache() and getDelegate() run before any
   * subclass constructor body. Overrides must not depend on subclass fields.
   */
  public final BitmapLoader loader =
      new BitmapLoader(new LoaderConfig.Builder()
                           .useCache(shouldCache())
                           .hasDelegate(getDelegate() != null)
                           .decoderCache(new DecoderCache<BitmapRegionDecoder>(regionCache) {})
                           .bitmapCache(byteCache)
                           .build()) {
      @Override
      public InputStream openStream(String uri) throws IOException {
        return CachingRegionLoader.this.openStream(uri);
      }
    };

  public abstract InputStream openStream(String url) throws IOException;

  @Override
  public void drawTile(String uri, Rect source, Rect destination, Bitmap destBitmap,
                          CancelToken token) {
    loader.draw(uri, source, destination, destBitmap);
  }

  @Override
  public PageSize loadSizeInfoFromSource(String uri, CancelToken token) throws LoadError {
    return loader.getImageSize(uri);
  }

  /**
   * Returns the renderer that draws for this one, or null (the default) when it draws itself.
   * Subclasses can override this method if needed.
   */
  public TileRenderer getDelegate() {
    return null;
  }

  /**
   * Returns whether to use internal cache. Subclasses can override this method if needed.
   */
  public boolean shouldCache() {
    return true;
  }

  /**
   * Clears internal caches.
   */
  public void clearCache() {
    regionCache.evictAll();
    byteCache.evictAll();
  }
}
