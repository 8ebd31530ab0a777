/*
 * Decodes ByteBuffer sources into RecyclableResource objects by wrapping each buffer as an
 * ImageDecoder.Source and passing it, with the sampling strategy, target density and options, to
 * one ImageSourceDecoder created with the decoder. The generic handles and decode entry points
 * cast the source to ByteBuffer and delegate to the buffer-specific methods.
 */
package unnamed;

import android.graphics.ImageDecoder;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class BitmapDecoder implements ObjectDecoder {
    public final ImageSourceDecoder
            bitmapPool;

    public BitmapDecoder() {
        bitmapPool = new ImageSourceDecoder();
    }


    @Override
    public boolean handles(
            final Object source,
            final DecodeOptions options) {
        // The cast throws ClassCastException for a source that is not a ByteBuffer instead of
        // returning false.
        return handlesBuffer((ByteBuffer) source, options);
    }

    @Override
    public RecyclableResource decode(
            final Object source,
            final int downSampleStrategy,
            final int targetDensity,
            final DecodeOptions options) throws IOException {
        return decodeBuffer((ByteBuffer) source, downSampleStrategy, targetDensity, options);
    }

    public RecyclableResource decodeBuffer(
            final ByteBuffer source,
            final int downSampleStrategy,
            final int targetDensity,
            final DecodeOptions options) throws IOException {
        final ImageDecoder.Source src = ImageDecoder.createSource(source);
        return bitmapPool.decode( src, downSampleStrategy, targetDensity, options);
    }

    public boolean handlesBuffer(
            final ByteBuffer source,
            final DecodeOptions options)
    {
        // Accepts every buffer, whatever its content or options.
        return true;
    }
}
