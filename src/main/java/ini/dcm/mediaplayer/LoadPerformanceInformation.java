package ini.dcm.mediaplayer;

import androidx.annotation.NonNull;

import java.util.Locale;

/**
 * The class containing information about the performance when loading a media file from the host.
 */
public class LoadPerformanceInformation {
    /**
     * All fields are final and assigned once in the constructor, and the class offers getters
     * only, so an instance does not change after it is built.
     */
    private final String windowSequenceNumberValue;
    private final long mediaStartTimeMs;
    private final long mediaEndTimeMs;
    private final long bytesLoaded;
    private final long loadDurationMs;
    private final long periodIndex;

    /**
     * The constructor of this class
     *
     * @param periodIndex              the index of the period
     * @param windowSequenceNumberValue the sequence number of a media file
     * @param mediaStartTimeMs         the start time of the media in the timeline in milliseconds
     * @param mediaEndTimeMs           the end time of the media in the timeline in milliseconds
     * @param bytesLoaded              the number of bytes that were loaded
     * @param loadDurationMs           the duration in milliseconds when loading the media file
     */
    public LoadPerformanceInformation(long periodIndex, @NonNull String windowSequenceNumberValue, long mediaStartTimeMs, long mediaEndTimeMs, long bytesLoaded, long loadDurationMs) {
        MediaLog.logExit(String.format(Locale.US, "periodIndex: %s, windowSequenceNumberValue: %s, mediaStartTimeMs:%s, mediaEndTimeMs: %s, bytesLoaded: %s, loadDurationMs: %s", periodIndex, windowSequenceNumberValue, mediaStartTimeMs, mediaEndTimeMs, bytesLoaded, loadDurationMs));
        this.periodIndex = periodIndex;
        // The value is stored as given. @NonNull is only an annotation, and nothing here rejects
        // null.
        this.windowSequenceNumberValue = windowSequenceNumberValue;
        this.mediaStartTimeMs = mediaStartTimeMs;
        // Nothing ties the end time to the start time, so mediaEndTimeMs may be smaller. Durations
        // are left to callers; for example, start 2000 and end 6000 give 4000 ms.
        this.mediaEndTimeMs = mediaEndTimeMs;
        // Bytes and duration are kept separately, and any throughput is computed by the reader.
        // For example, 500000 bytes in 250 ms is 2000 bytes per ms, and loadDurationMs may be 0.
        this.bytesLoaded = bytesLoaded;
        this.loadDurationMs = loadDurationMs;
        MediaLog.logEnter(String.format(Locale.US, "<void>"));
    }

    /**
     * The number of bytes that were loaded.
     *
     * @return the bytes that were loaded
     */
    public long getBytesLoaded() {
        // Each getter logs the call and the returned value, and has no other side effect.
        MediaLog.logExit(String.format(Locale.US, ""));
        MediaLog.logEnter(String.format(Locale.US, "%s", bytesLoaded));
        return bytesLoaded;
    }

    /**
     * The duration in milliseconds when loading the media file.
     *
     * @return the load duration in milliseconds
     */
    public long getLoadDurationMs() {
        MediaLog.logExit(String.format(Locale.US, ""));
        MediaLog.logEnter(String.format(Locale.US, "%s", loadDurationMs));
        return loadDurationMs;
    }

    /**
     * The end time of the media in the timeline in milliseconds.
     *
     * @return the end time in milliseconds
     */
    public long getMediaEndTimeMs() {
        MediaLog.logExit(String.format(Locale.US, ""));
        MediaLog.logEnter(String.format(Locale.US, "%s", mediaEndTimeMs));
        return mediaEndTimeMs;
    }

    /**
     * The start time of the media in the timeline in milliseconds.
     *
     * @return the start time in milliseconds
     */
    public long getMediaStartTimeMs() {
        MediaLog.logExit(String.format(Locale.US, ""));
        MediaLog.logEnter(String.format(Locale.US, "%s", mediaStartTimeMs));
        return mediaStartTimeMs;
    }

    /**
     * The index of the period.
     *
     * @return the period index
     */
    public long getPeriodIndex() {
        MediaLog.logExit(String.format(Locale.US, ""));
        MediaLog.logEnter(String.format(Locale.US, "%s", periodIndex));
        return periodIndex;
    }

    /**
     * The sequence number of a media file.
     *
     * @return the sequence number
     */
    @NonNull
    public String getWindowSequenceNumberValue() {
        MediaLog.logExit(String.format(Locale.US, ""));
        MediaLog.logEnter(String.format(Locale.US, "%s", windowSequenceNumberValue));
        return windowSequenceNumberValue;
    }


}
