package unnamed;

import com.google.android.exoplayer2.util.ParsableBitArray;
import com.google.common.base.Charsets;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes text information metadata.
 *
 */
public final class TextMetadataReader extends MetadataDecoder {

    /**
     * Parses the track entries of a section. Returns {@code null} if the section holds no entry
     * with both of its strings present.
     */
    public static Metadata parseEntries(ParsableBitArray textInfo) {
        // The loop bound stops 4 short of the section's stated length, so those last 4 are never
        // parsed as part of a track entry.
        textInfo.d(12);
        int sectionLength = textInfo.a(12);
        int sectionEnd = textInfo.d() + sectionLength - 4;

        // Skip to the first track entry.
        textInfo.d(44);
        int programInfoLength = textInfo.a(12);
        textInfo.e(programInfoLength);
        textInfo.d(16);

        List<TrackEntry> entries = new ArrayList<>();
        while (textInfo.d() < sectionEnd) {
            // Both strings start as null for every entry, so values never carry over from the
            // previous track.
            String captionType = null;
            textInfo.d(48);
            int trackId = textInfo.a(8);
            textInfo.d(4);
            int trackInfoLength = textInfo.a(12);
            int trackInfoEnd = textInfo.d() + trackInfoLength;

            String captionString = null;
            while (textInfo.d() < trackInfoEnd) {
                int tag = textInfo.a(8);
                int length = textInfo.a(8);
                int descriptorEnd = textInfo.d() + length;

                if (tag == 0x02) {
                    int characterCode = textInfo.a(16);
                    textInfo.d(8);
                    // Only character code 0x0003 yields a caption type; if several are read, the
                    // last one wins.
                    if (characterCode == 0x0003) {
                        while (textInfo.d() < descriptorEnd) {
                            int extraDataLength = textInfo.a(8);
                            captionType = textInfo.readBytesAsString(extraDataLength, Charsets.US_ASCII);

                            // Skip the length-prefixed extra data that follows.
                            int units = textInfo.a(8);
                            for (int unit = 0; unit < units; unit++) {
                                textInfo.e(textInfo.a(8));
                            }
                        }
                    }
                } else if (tag == 0x15) {
                    // The whole payload of a 0x15 descriptor is taken as the caption string.
                    captionString = textInfo.readBytesAsString(length, Charsets.US_ASCII);
                }

                // Move to the next descriptor by seeking to the end of the current one.
                textInfo.c(descriptorEnd * 8);
            }
            // Move to the next track entry by seeking to the end of the current one.
            textInfo.c(trackInfoEnd * 8);

            // An entry is kept only when both strings were found; its text is the type directly
            // followed by the string.
            if (captionType != null && captionString != null) {
                entries.add(new TrackEntry(trackId, captionType + captionString));
            }
        }

        return !entries.isEmpty() ? new Metadata(entries) : null;
    }

    @Override
    public Metadata parseMetadata(DecoderInput input, ByteBuffer buffer) {
        // buffer.array() ignores the buffer's position, so parsing starts at the array's first
        // byte, this tag byte included.
        if (buffer.get() != 0x74) {
            return null;
        }
        ParsableBitArray script = new ParsableBitArray(buffer.array(), buffer.limit());
        return parseEntries(script);
    }

}
