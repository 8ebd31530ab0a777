/*
 * Turns a whole subtitle file held in memory into millisecond time ranges that carry text, using
 * ExoPlayer's SubRip or TTML decoder for the given or sniffed format. All decoding happens once,
 * in the constructor, which fills the range list and sets the valid flag; after that the object is
 * only read. findRange scans the ranges in order and returns the first one that holds a position.
 * The colour and language lookups return fixed answers.
 */
package app.mediaplayer.common;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.SimpleSubtitleDecoder;
import com.google.android.exoplayer2.text.SubtitleInputBuffer;
import com.google.android.exoplayer2.text.SubtitleOutputBuffer;
import com.google.android.exoplayer2.text.subrip.SubripDecoder;
import com.google.android.exoplayer2.text.ttml.TtmlDecoder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A side-loaded subtitle file (SubRip or TTML), decoded with ExoPlayer's decoders into labelled
 * time ranges.
 */
public class Subtitle {

    public enum Format {
        SUBRIP, NTTML, AUTO_DETECT, INVALID;

        /**
         * Matching is exact and case-sensitive, so null or any other type gives INVALID, for
         * example "text/vtt" or "APPLICATION/X-SUBRIP".
         */
        public static Format fromMimeType(String mimeType) {
            if ("application/x-subrip".equals(mimeType)) {
                return SUBRIP;
            }
            if ("application/nttml+xml".equals(mimeType) || "application/ttml+xml".equals(mimeType)) {
                return NTTML;
            }
            return INVALID;
        }
    }

    /**
     * Callers that set nothing get AUTO_DETECT, so the constructor sniffs the data.
     */
    public static class Options {
        public Format format = Format.AUTO_DETECT;
    }

    private final List<TimeRange> ranges = new ArrayList<>();
    private boolean valid;

    public Subtitle(byte[] data, Options options) {
        Format format = options.format;
        if (format == Format.AUTO_DETECT) {
            // Only the first 256 bytes are read as UTF-8, and trim drops leading blanks and
            // newlines. "  <tt ..." gives NTTML, "1\n00:00:01,000 --> ..." gives SUBRIP, and empty
            // data gives an empty head and so SUBRIP.
            String head = new String(data, 0, Math.min(data.length, 256), StandardCharsets.UTF_8).trim();
            format = head.startsWith("<") ? Format.NTTML : Format.SUBRIP;
        }
        // Only NTTML picks the TTML decoder, so SUBRIP and INVALID both go to the SubRip decoder.
        SimpleSubtitleDecoder decoder = format == Format.NTTML ? new TtmlDecoder() : new SubripDecoder();
        try {
            SubtitleInputBuffer input = decoder.dequeueInputBuffer();
            // The whole file goes into one input buffer, sized here to the data length.
            input.ensureSpaceForWrite(data.length);
            input.data.put(data);
            // flip sets the limit to the bytes written and the position back to 0, so the decoder
            // reads the file from its start.
            input.data.flip();
            decoder.queueInputBuffer(input);
            SubtitleOutputBuffer output;
            // The decoder works on its own thread.
            while ((output = decoder.dequeueOutputBuffer()) == null) {
                // The sleep can throw InterruptedException, which the catch below turns into an
                // invalid subtitle.
                Thread.sleep(5);
            }
            // Event times are the points where the set of showing cues changes; each one starts a
            // range that ends at the next. For events at 1,000,000 and 3,000,000 µs, the first
            // range is 1000 to 3000 ms.
            for (int i = 0; i < output.getEventTimeCount(); i++) {
                long startUs = output.getEventTime(i);
                // For the last event time the end equals the start, so that range is empty and
                // findRange never returns it.
                long endUs = i + 1 < output.getEventTimeCount() ? output.getEventTime(i + 1) : startUs;
                StringBuilder label = new StringBuilder();
                // getCues gives the cues showing at that instant, and their texts are joined with
                // newlines.
                for (Cue cue : output.getCues(startUs)) {
                    if (cue.text != null) {
                        label.append(label.length() > 0 ? "\n" : "").append(cue.text);
                    }
                }
                // Event times with no text, such as the end of a SubRip cue before a gap, add no
                // range.
                if (label.length() > 0) {
                    ranges.add(new TimeRange((int) (startUs / 1000), (int) (endUs / 1000), label.toString()));
                }
            }
            output.release();
            valid = true;
        } catch (Exception e) {
            // Any failure, from malformed data to an interrupted wait, lands here, so isValid
            // returns false.
            valid = false;
        } finally {
            // Runs on success and on failure alike, so the decoder is released after every
            // construction.
            decoder.release();
        }
    }

    public boolean isValid() {
        return valid;
    }

    /** The range of the track that holds the position, or null. The files hold one track. */
    public TimeRange findRange(int track, long positionMs) {
        // Start is inclusive and end exclusive: a 1000 to 3000 ms range matches 1000 and 2999 but
        // not 3000.
        for (TimeRange range : ranges) {
            if (range.getStartMs() <= positionMs && positionMs < range.getEndMs()) {
                return range;
            }
        }
        return null;
    }

    /** The decoders give no file-wide text colour. */
    public String getColor() {
        return null;
    }

    /** The decoders give no language: one track of undetermined language. */
    public String[] getLanguages() {
        // A new array is returned on each call.
        return new String[] {"und"};
    }
}
