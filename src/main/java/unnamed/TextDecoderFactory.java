/*
 * Picks a subtitle decoder by the format's MIME type: supportsFormat answers whether a type is
 * known, and createDecoder builds the matching decoder. Both list the same eleven types, so a type
 * added to one must be added to the other. The useTtmlDecoder flag chooses between two TTML
 * decoders.
 */
package unnamed;

import com.google.android.exoplayer2.Format;

public class TextDecoderFactory implements SubtitleDecoderFactory {

    public boolean useTtmlDecoder = false;

    /**
     * Returns this so the setting can be chained after construction.
     */
    public TextDecoderFactory setUseTtmlDecoder (boolean use) {
        useTtmlDecoder = use;
        return this;
    }

    @Override
    public boolean supportsFormat(Format format) {
        // Each check uses equals on a literal, so a null MIME type is not supported.
        String mimeType = format.l;
        return "text/vtt".equals(mimeType)
                || "text/x-ssa".equals(mimeType)
                || "application/ttml+xml".equals(mimeType)
                || "application/x-mp4-vtt".equals(mimeType)
                || "application/x-subrip".equals(mimeType)
                || "application/x-quicktime-tx3g".equals(mimeType)
                || "application/cea-608".equals(mimeType)
                || "application/x-mp4-cea-608".equals(mimeType)
                || "application/cea-708".equals(mimeType)
                || "application/dvbsubs".equals(mimeType)
                || "application/pgs".equals(mimeType);
    }

    @Override
    public SubtitleDecoder createDecoder(Format format) {
        // A switch on a null String throws NullPointerException, so check supportsFormat before
        // calling this.
        switch (format.l) {
            case "text/vtt":
                return new WebvttDecoder();
            case "text/x-ssa":
                return new SsaDecoder(format.n);
            case "application/ttml+xml":
                // The flag is read at creation time, so changing it affects only decoders created
                // afterwards.
                return useTtmlDecoder ? new AlternateTtmlDecoder() : new TtmlDecoder();
            case "application/x-mp4-vtt":
                return new Mp4WebvttDecoder();
            case "application/x-subrip":
                return new SubripDecoder();
            case "application/x-quicktime-tx3g":
                return new Tx3gDecoder(format.n);
            case "application/cea-608":
            // Both CEA-608 types share one decoder class, and the actual type is passed in so the
            // decoder knows which one it got.
            case "application/x-mp4-cea-608":
                return new Cea608Decoder(format.l, format.D, format.D);
            case "application/cea-708":
                return new Cea708Decoder(format.D, format.n);
            case "application/dvbsubs":
                return new DvbDecoder(format.n);
            case "application/pgs":
                return new PgsDecoder();
        }
        // Only reached for a type outside the eleven cases above.
        throw new IllegalArgumentException("Attempted to create decoder for unsupported format");
    }
}
