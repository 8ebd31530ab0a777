/*
 * Decodes a ParcelFileDescriptor by delegating both the support check and the decoding to the
 * Downsampler it holds.
 */
package unnamed;

import android.os.ParcelFileDescriptor;

import java.io.IOException;

public final class ParcelFileDescriptorDecoder implements ObjectDecoder {

    public final Downsampler downsampler;

    public ParcelFileDescriptorDecoder(Downsampler downsampler) {
        this.downsampler = downsampler;
    }

    @Override
    public boolean handles(Object source, DecodeOptions options) {
        // The source is cast, so a non-descriptor source throws ClassCastException.
        return supportsDescriptor((ParcelFileDescriptor) source, options);
    }

    @Override
    public RecyclableResource decode(Object source, int width, int height, DecodeOptions options) throws IOException {
        return decodeFileDescriptor((ParcelFileDescriptor) source, width, height, options);
    }

    public RecyclableResource decodeFileDescriptor(ParcelFileDescriptor parcelFileDescriptor, int width, int height, DecodeOptions options) throws IOException {
        return this.downsampler.decode(parcelFileDescriptor, width, height, options);
    }

    public boolean supportsDescriptor(ParcelFileDescriptor parcelFileDescriptor, DecodeOptions options) {
        // The options are not consulted. Support depends only on the downsampler.
        return this.downsampler.handles(parcelFileDescriptor);
    }
}
