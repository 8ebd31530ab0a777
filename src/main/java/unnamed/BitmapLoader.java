/*
 * Decodes images named by string keys from streams a subclass supplies through openStream, reads
 * their sizes and draws them, whole or by region, into a bitmap the caller gives. Region decoding
 * is only chosen for a key after getImageSize has recorded its MIME type, which isBitmapSupported
 * checks; otherwise draw decodes the full image. Region decoders and full bitmaps are reused
 * through optional caches from the config, while sizes and types stay in concurrent maps. Stream
 * work for one key is serialized by a per-key lock from StringLocks, and full decodes across all
 * loaders by decodeLock. Errors, LoadError included, leave methods that do not declare them
 * through sneakyThrow.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import android.graphics.BitmapRegionDecoder;
import jp.welvimex.android.chogazo.core.error.GetSizeError;
import jp.welvimex.android.chogazo.core.error.LoadError;

/**
 * 画像の描画・サイズ取得処理のアダプター
 */
public abstract class BitmapLoader {

    /**
     * Serializes full-image decoding across all loaders.
     */
    public static final Object decodeLock = new Object();

    /**
     * Only these types are drawn by region; isBitmapSupported compares the type the bounds decode
     * reported for a key with each entry.
     */
    public static final String[] MIME_TYPES = {
            "image/png",
            "image/jpeg"
    };

    public final boolean useRegionDecode;
    public final boolean useInBitmap;
    /**
     * Either cache may be null; each helper below checks for that and then behaves as if nothing
     * were cached.
     */
    public final DecoderCache decoderCache;
    public final BitmapCache bitmapCache;

    /**
     * Filled only by getImageSize, so a key whose size was never read has no type and is drawn
     * through drawFullImage.
     */
    public final Map<String, String> mimeTypes = new ConcurrentHashMap<>();
    /**
     * Only successful bounds reads are stored, so a failed read is retried on the next call.
     */
    public final Map<String, PageSize> sizeCache = new ConcurrentHashMap<>();

    /**
     * コンストラクタ
     *
     * @param config 設定
     */
    public BitmapLoader(LoaderConfig config) {
        this.useRegionDecode = config.isRegionDecodeEnabled();
        this.useInBitmap = config.isInBitmapEnabled();
        this.decoderCache = config.getDecoderCache();
        this.bitmapCache = config.getBitmapCache();
    }

    /**
     *
     * @param key  key
     * @param rect bitmap サイズ
     * @param in   bitmap
     */
    public void draw(String key, Rect rect, Rect src, Bitmap in) {
        long startTime = System.currentTimeMillis();
        // Region decoding needs both the config flag and a supported type recorded earlier for
        // this key.
        boolean useRegionDecode = this.useRegionDecode && isBitmapSupported(key);
        boolean useForInBitmap;

        if (useRegionDecode) {
            // When isExactScale returns true the region is decoded straight into in; otherwise it
            // is decoded and then scaled onto in with a canvas.
            useForInBitmap = SampleSizeUtils.isExactScale(rect, src);
            if (useForInBitmap) {
                drawRegionInBitmap(key, rect, src, in);
            } else {
                drawRegion(key, rect, src, in);
            }
        } else {
            useForInBitmap = false;
            drawFullImage(key, rect, src, in);
        }
        LogHelper.logWarning("key=%s, src=%s, dst=%s, useRegionDecode=%b, useForInBitmap=%b, time=%d",
                key, rect, src, useRegionDecode, useForInBitmap, System.currentTimeMillis() - startTime);
    }

    /**
     *
     * @param key key
     * @return 画像サイズ
     * @throws LoadError
     */
    public PageSize getImageSize(String key) throws LoadError {
        try {
            PageSize size = sizeCache.get(key);
            // A cached size skips opening the stream and taking the key lock.
            if (size != null) {
                return size;
            }
            long time = System.currentTimeMillis();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds, decodeStream fills only outWidth, outHeight and outMimeType
            // and returns no bitmap, so no pixel memory is allocated.
            options.inJustDecodeBounds = true;
            synchronized (StringLocks.getLock(key)) {
                try (InputStream is = openStream(key)) {
                    checkStream(key, is);
                    BitmapFactory.decodeStream(is, null, options);
                } catch (IOException e) {
                    LogHelper.logExceptionOnly(e);
                    throw new GetSizeError(1501, key, e);
                } finally {
                    LogHelper.logWarning("key=%s, time=%d", key, System.currentTimeMillis() - time);
                }
            }

            // outMimeType stays null when the data could not be read as an image, so this raises
            // LoadError 1500 before anything is cached.
            checkLoaded(key, options.outMimeType);

            // Recorded so that later draw calls can choose region decoding through
            // isBitmapSupported.
            mimeTypes.put(key, options.outMimeType);
            size = new PageSize(options.outWidth, options.outHeight);
            sizeCache.put(key, size);

            return size;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * 通常描画
     *
     * @param key  key
     * @param rect bitmap サイズ
     * @param src  拡大・縮小先サイズ
     * @param in   bitmap
     */
    public final void drawRegion(String key, Rect rect, Rect src, Bitmap in) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The decoder keeps one pixel in N per side, so an inSampleSize of 2 gives a bitmap half
        // as wide and half as tall as rect.
        options.inSampleSize = SampleSizeUtils.calculateInSampleSize(rect, src);
        BitmapRegionDecoder decoder = getRegionDecoder(key);
        Bitmap bitmap = decoder.decodeRegion(rect, options);

        checkLoaded(key, bitmap);

        // After sampling, the decoded bitmap may be smaller than rect, so its own full bounds are
        // the source and the canvas scales it into src.
        Rect region = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Canvas canvas = new Canvas(in);
        canvas.drawBitmap(bitmap, region, src, new Paint());
    }

    /**
     *
     * @param key  key
     * @param rect bitmap サイズ
     * @param src  拡大・縮小なし。bitmap サイズはrect と同じはず
     * @param in   bitmap。rect と同じサイズのはず
     */
    public final void drawRegionInBitmap(String key, Rect rect, Rect src, Bitmap in) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bitmap reuse through inBitmap needs a mutable target; when in fits, decodeRegion writes
        // into it and returns in itself.
        options.inMutable = true;
        options.inBitmap = in;
        options.inSampleSize = SampleSizeUtils.calculateInSampleSize(rect, src);
        BitmapRegionDecoder decoder = getRegionDecoder(key);
        Bitmap bitmap = decoder.decodeRegion(rect, options);

        checkLoaded(key, bitmap);

        // When the decoder could not reuse in and returned a new bitmap, it is copied at the
        // origin without scaling, since rect and src are expected to be the same size here.
        if (bitmap != in) {
            Canvas canvas = new Canvas(in);
            canvas.drawBitmap(bitmap, 0, 0, new Paint());
        }
    }

    /**
     *
     * @param key  key
     * @param rect bitmap サイズ
     * @param src  拡大・縮小先サイズ
     * @param in   bitmap
     */
    public final void drawFullImage(String key, Rect rect, Rect src, Bitmap in) {
        int inSampleSize;
        Bitmap cache;
        // With bitmap caching the full image is decoded unscaled, so the one cached copy serves
        // any later rect.
        if (useInBitmap) {
            inSampleSize = 1;
            cache = getCachedBitmap(key);
        } else {
            inSampleSize = SampleSizeUtils.calculateInSampleSize(rect, src);
            cache = null;
        }

        Bitmap bitmap;
        if (cache != null) {
            bitmap = cache;
        } else {
            bitmap = decodeBitmap(key, inSampleSize);
        }

        // A cached or unscaled bitmap has the image's own dimensions, so the caller's rect
        // addresses it directly; a sampled bitmap is smaller, so rect is replaced by its whole
        // bounds and scaled into src.
        if (useInBitmap) {
            cacheBitmap(key, bitmap);
        } else {
            rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }

        Canvas canvas = new Canvas(in);
        canvas.drawBitmap(bitmap, rect, src, new Paint());
    }

    public final BitmapRegionDecoder getRegionDecoder(String key) {
        try {
            BitmapRegionDecoder decoder;
            // Lookup and creation run under the key's lock, so two threads asking for the same key
            // build only one decoder.
            synchronized (StringLocks.getLock(key)) {
                decoder = getCachedDecoder(key);
                if (decoder == null) {
                    try (InputStream is = openStream(key)) {
                        checkStream(key, is);
                        // With isShareable false the decoder keeps its own copy of the input, so
                        // it stays usable after try-with-resources closes the stream.
                        decoder = BitmapRegionDecoder.newInstance(is, false);
                        checkLoaded(key, decoder);
                    } catch (IOException e) {
                        LogHelper.logExceptionOnly(e);
                        throw new LoadError(1501, key, e);
                    }
                    cacheDecoder(key, decoder);
                }
            }
            return decoder;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Decodes the whole image, retrying with RGB_565 when ARGB_8888 runs out of memory.
     */
    public Bitmap decodeBitmap(String key, int inSampleSize) {
        try {
            Bitmap bm;
            try {
                // ARGB_8888 uses 4 bytes per pixel and RGB_565 uses 2, so the retry needs about
                // half the memory: a 2000x3000 image needs about 24 MB, then 12 MB.
                bm = decodeSampled(key, Bitmap.Config.ARGB_8888, inSampleSize);
            } catch (OutOfMemoryError e1) {
                LogHelper.logExceptionOnly(e1);
                try {
                    bm = decodeSampled(key, Bitmap.Config.RGB_565, inSampleSize);
                } catch (OutOfMemoryError e2) {
                    LogHelper.logExceptionOnly(e2);
                    // Code 1 marks that both pixel formats ran out of memory.
                    throw new LoadError(1, key, e2);
                }
            }
            return bm;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public Bitmap decodeSampled(String key, Bitmap.Config config, int inSampleSize) throws LoadError {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config;
        options.inSampleSize = inSampleSize;
        Bitmap bm;
        // The key lock covers the whole stream; decodeLock is taken inside it around the decode
        // alone, and never the other way round in this class.
        synchronized (StringLocks.getLock(key)) {
            try (InputStream is = openStream(key)) {
                checkStream(key, is);
                synchronized (decodeLock) {
                    bm = BitmapFactory.decodeStream(is, null, options);
                }
                // decodeStream returns null for undecodable data, which checkLoaded turns into
                // LoadError 1500.
                checkLoaded(key, bm);
            } catch (IOException e) {
                LogHelper.logExceptionOnly(e);
                throw new LoadError(1501, key, e);
            }
        }
        return bm;
    }

    /**
     * Supplies the stream for a key; a null return is reported as LoadError 1010 by checkStream
     * and an IOException as LoadError 1501, and each caller closes the stream.
     */
    public abstract InputStream openStream(String key) throws IOException;

    /**
     * Throws through sneakyThrow, so methods that do not declare LoadError can call it.
     */
    public static void checkLoaded(String key, Object loaded) {
        if (loaded == null) {
            throw sneakyThrow(new LoadError(1500, key));
        }
    }

    public static void checkStream(String key, InputStream stream) throws LoadError {
        if (stream == null) {
            throw new LoadError(1010, key);
        }
    }

    /**
     * The cast expects the cache to hold region decoders under each key, as cacheDecoder stores
     * them.
     */
    public final BitmapRegionDecoder getCachedDecoder(String key) {
        return this.decoderCache != null
                ? (BitmapRegionDecoder) this.decoderCache.getDecoder(key)
                : null;
    }

    public final void cacheDecoder(String key, BitmapRegionDecoder decoder) {
        if (this.decoderCache != null) {
            this.decoderCache.putDecoder(key, decoder);
        }
    }

    public final Bitmap getCachedBitmap(String key) {
        return this.bitmapCache != null
                ? this.bitmapCache.get(key)
                : null;
    }

    public final void cacheBitmap(String key, Bitmap bitmap) {
        if (this.bitmapCache != null) {
            this.bitmapCache.put(key, bitmap);
        }
    }

    /**
     * Returns false for a key whose type was never recorded: mimeTypes.get then yields null, which
     * equals no entry.
     */
    public final boolean isBitmapSupported(String key) {
        for (String type : MIME_TYPES) {
            if (type.equals(mimeTypes.get(key))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original Throwable, checked or not,
        // propagates unchanged; the RuntimeException return type lets callers write throw
        // sneakyThrow(t) to end a code path.
        throw (T) thrown;
    }
}
