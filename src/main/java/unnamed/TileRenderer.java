/*
 * Draws image tiles for named files, while subclasses supply size loading and the actual pixel
 * drawing. Page sizes are kept in a concurrent map keyed by file name. Whole-page draws can also
 * be stored in an optional base cache and an optional thumbnail cache. The tileDrawer callback,
 * returned by getTileDrawer, normalizes names through CacheKeys and serves cached bitmaps when it
 * can. Otherwise it draws and then fills both caches. Subclass failures are rethrown unchecked
 * through sneakyThrow.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.welvimex.android.chogazo.core.error.DrawBaseTileError;
import jp.welvimex.android.chogazo.core.error.DrawTileError;
import jp.welvimex.android.chogazo.core.error.GetSizeError;
import jp.welvimex.android.chogazo.core.error.LoadError;

public abstract class TileRenderer implements Closeable {
  /**
   * Used both to decide whether a thumbnail can serve a target and as the square that thumbnails
   * are clamped into.
   */
  public static final int smallTileSize = TileSource.SMALL.size;

  public final Map<String, PageSize> sizeCache = new ConcurrentHashMap<>();
  public BitmapCache baseCache;
  /**
   * Nothing in this class creates the thumbnail cache, so it stays null, and thumbnails are
   * skipped, unless a caller assigns it.
   */
  public BitmapCache thumbnailCache;

  public PageSize getSizeInfo(String fileName) {
    return getSizeInfoFor(fileName, null);
  }

  /**
   * The cancelToken may be null when called from getSizeInfo. The lookup goes through sizeCache,
   * so repeated calls reuse the first non-null result.
   */
  public PageSize getSizeInfoFor(final String fileName, CancelToken cancelToken) {
    return loadSizeInfo(fileName, cancelToken);
  }

  public TileSource getDefaultSizeLevel() {
    return TileSource.LARGE;
  }

  public TileSource getCacheSizeLevel() {
    return TileSource.LARGE;
  }

  public abstract PageSize resolveSizeInfo(final String fileName);

  public abstract void drawTile(final String fileName, final Rect areaToDraw, final Rect imageBounds,
      Bitmap target, final CancelToken cancelToken);

  public void drawScaledTile(final String fileName, final Rect targetBounds, final Bitmap target,
      final CancelToken cancelToken) {
    PageSize pageSize = loadSizeInfo(fileName, cancelToken);
    if (pageSize == null) {
      return;
    }
    // The first rectangle always spans the whole page. For a 2000x3000 page it is Rect(0, 0, 2000,
    // 3000). If the size is unknown, nothing is drawn.
    drawTile(fileName, new Rect(0, 0, pageSize.width, pageSize.height), targetBounds, target,
        cancelToken);
  }

  public void setCacheSize(final int sizeBytes) {
    // Old base entries are evicted before the cache is replaced. A size of zero or less disables
    // base caching, and the thumbnail cache is left as it is.
    clearCache();
    if (sizeBytes <= 0) {
      baseCache = null;
    } else {
      baseCache = new BitmapCache(sizeBytes);
    }
  }

  public void clearCache() {
    if (baseCache != null) {
      baseCache.evictAll();
    }
  }

  public final Bitmap getBaseBitmap(final String fileName) {
    return baseCache != null ? baseCache.get(fileName) : null;
  }

  public final Bitmap getThumbnailBitmap(final String fileName) {
    return thumbnailCache != null ? thumbnailCache.get(fileName) : null;
  }

  public final void putBaseBitmap(final String fileName, final Bitmap bitmap) {
    if (baseCache != null) {
      baseCache.put(fileName, bitmap);
    }
  }

  public final void putThumbnailBitmap(final String fileName, final Bitmap bitmap) {
    if (thumbnailCache != null) {
      thumbnailCache.put(fileName, bitmap);
    }
  }

  @Override
  public void finalize() throws Throwable {
    try {
      close();
    } catch (IOException e) {
      LogHelper.logThrowable(e);
    } finally {
      super.finalize();
    }
  }

  public final DecodeScheduler.DecodeCallback tileDrawer = new DecodeScheduler.DecodeCallback() {
    @Override
    public void onDecoded(String fileName, Rect imageBounds, Rect areaToDraw, Bitmap target,
        boolean isTileArea, CancelToken cancelToken) {
      // Normalizing first keeps cache keys and size lookups consistent, whatever form of the name
      // the caller passed.
      String normalizedName = CacheKeys.normalize(fileName);
      if (isTileArea) {
        Bitmap cachedBitmap = getBaseBitmap(normalizedName);
        // A thumbnail is drawn at the origin without scaling, so it is used only when the target
        // is no wider than smallTileSize.
        if (cachedBitmap == null && target.getWidth() <= smallTileSize) {
          cachedBitmap = getThumbnailBitmap(normalizedName);
        }
        if (cachedBitmap != null) {
          new Canvas(target).drawBitmap(cachedBitmap, 0.0f, 0.0f, new Paint());
          return;
        }
      }
      // For whole-page draws, a DrawTileError is wrapped as DrawBaseTileError. A LoadError becomes
      // DrawBaseTileError or DrawTileError together with imageBounds. Every other throwable is
      // rethrown unchanged.
      try {
        if (isTileArea) {
          drawScaledTile(normalizedName, areaToDraw, target, cancelToken);
        } else {
          drawTile(normalizedName, imageBounds, areaToDraw, target, cancelToken);
        }
      } catch (Throwable error) {
        // Implementations may throw checked errors that the signatures do not declare.
        if (error instanceof DrawTileError) {
          throw sneakyThrow(isTileArea ? new DrawBaseTileError((DrawTileError) error) : error);
        }
        if (error instanceof LoadError) {
          throw sneakyThrow(isTileArea
              ? new DrawBaseTileError((LoadError) error, imageBounds)
              : new DrawTileError((LoadError) error, imageBounds));
        }
        throw sneakyThrow(error);
      }
      // Cancelled draws are not cached, so partly drawn pixels never reach the caches. Non-page
      // draws are never cached.
      if (cancelToken.isCancelled() || !isTileArea) {
        return;
      }
      Bitmap basePayload = null;
      if (baseCache != null) {
        // The copy is sized to areaToDraw and taken from the target's top-left corner. Because it
        // is a separate bitmap, later drawing into target leaves the cached copy unchanged.
        basePayload = Bitmap.createBitmap(areaToDraw.width(), areaToDraw.height(),
            Bitmap.Config.ARGB_8888);
        new Canvas(basePayload).drawBitmap(target, 0.0f, 0.0f, new Paint());
        putBaseBitmap(normalizedName, basePayload);
      }
      // A thumbnail is built only once per name, and an existing one is kept.
      if (thumbnailCache != null && getThumbnailBitmap(normalizedName) == null) {
        Bitmap resizedThumb;
        if (basePayload == null) {
          // With no base copy, the areaToDraw region of target is scaled into bounds that
          // SampleSizeUtils.clampToBounds derives from the smallTileSize square.
          Rect targetRect = SampleSizeUtils.clampToBounds(areaToDraw.width(), areaToDraw.height(),
              smallTileSize, smallTileSize);
          resizedThumb = Bitmap.createBitmap(targetRect.width(), targetRect.height(),
              Bitmap.Config.ARGB_8888);
          new Canvas(resizedThumb).drawBitmap(target, areaToDraw, targetRect, new Paint());
        } else if (target.getWidth() > smallTileSize) {
          Rect targetRect =
              SampleSizeUtils.clampToBounds(basePayload.getWidth(), basePayload.getHeight(),
                  smallTileSize, smallTileSize);
          resizedThumb =
              Bitmap.createScaledBitmap(basePayload, targetRect.width(), targetRect.height(), true);
        } else {
          resizedThumb = basePayload;
        }
        putThumbnailBitmap(normalizedName, resizedThumb);
      }
    }

    @Override
    public PageSize createDecoder(String fileName, CancelToken cancelToken) {
      return loadSizeInfo(CacheKeys.normalize(fileName), cancelToken);
    }
  };

  /**
   * A hit in sizeCache skips the subclass entirely. Any throwable from loadSizeInfoFromSource is
   * wrapped by GetSizeError.wrapSizeError together with the file name.
   */
  public final PageSize loadSizeInfo(final String fileName, final CancelToken cancelToken) {
    PageSize pageSize = sizeCache.get(fileName);
    if (pageSize != null) {
      return pageSize;
    }
    PageSize sizeInfo;
    try {
      sizeInfo = loadSizeInfoFromSource(fileName, cancelToken);
    } catch (Throwable error) {
      // Every failure, checked or not, is wrapped by GetSizeError.wrapSizeError and thrown
      // without being declared.
      throw sneakyThrow(GetSizeError.wrapSizeError(fileName, error));
    }
    // ConcurrentHashMap rejects null values, so an unknown size is not stored and is loaded again
    // on the next call.
    if (sizeInfo != null) {
      sizeCache.put(fileName, sizeInfo);
    }
    return sizeInfo;
  }

  public abstract PageSize loadSizeInfoFromSource(final String fileName,
      final CancelToken cancelToken) throws LoadError;

  public DecodeScheduler.DecodeCallback getTileDrawer() {
    return tileDrawer;
  }

  /**
   * Rethrows the given throwable without declaring it as checked.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
    // Type erasure makes this cast a no-op at run time, so the original throwable propagates even
    // if it is checked. The method never returns, and its RuntimeException return type only lets
    // callers write throw sneakyThrow(...).
    throw (T) throwable;
  }
}
