/*
 * Converts a decoded drawable resource according to its runtime type. A bitmap drawable's bitmap
 * is wrapped with the pool and passed to the bitmap transcoder. An AnimatedDrawable resource goes
 * unchanged to the drawable transcoder. Any other drawable yields null.
 */
package unnamed;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public final class DrawableResourceTranscoder implements ResourceTranscoder {
    public final BitmapPool bitmapPool;
    public final ResourceTranscoder bitmapTranscoder;
    public final ResourceTranscoder drawableTranscoder;

    /**
     * Returns the given resource as is.
     */
    public static RecyclableResource asAnimatedResource(RecyclableResource recyclableResource) {
        return recyclableResource;
    }

    public DrawableResourceTranscoder(BitmapPool bitmapPool, ResourceTranscoder bitmapTranscoder, ResourceTranscoder drawableTranscoder) {
        this.bitmapPool = bitmapPool;
        this.bitmapTranscoder = bitmapTranscoder;
        this.drawableTranscoder = drawableTranscoder;
    }

    @Override
    public RecyclableResource transcode(RecyclableResource recyclableResource, DecodeOptions options) {
        Drawable drawable = (Drawable) recyclableResource.get();
        if (drawable instanceof BitmapDrawable) {
            return this.bitmapTranscoder.transcode(BitmapResourceWrapper.obtain(((BitmapDrawable) drawable).getBitmap(), this.bitmapPool), options);
        }
        if (drawable instanceof AnimatedDrawable) {
            return this.drawableTranscoder.transcode(asAnimatedResource(recyclableResource), options);
        }
        return null;
    }
}
