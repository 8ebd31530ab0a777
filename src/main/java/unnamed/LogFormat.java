package unnamed;

import com.google.android.exoplayer2.C;

/**
 * Log text for times and sequence numbers, with "n/a" for an unset value.
 */
public final class LogFormat {
    private LogFormat() {
    }

    /** A time in ms as seconds with 3 decimals, e.g. 12345 gives "12.345". */
    public static String formatTime(long timeMs) {
        return timeMs == C.TIME_UNSET ? "n/a" : String.format(java.util.Locale.US, "%.3f", timeMs / 1000.0);
    }

    /** A sequence number, "n/a" when unset (-1). */
    public static String formatSequence(long sequence) {
        return sequence == C.INDEX_UNSET ? "n/a" : Long.toString(sequence);
    }
}
