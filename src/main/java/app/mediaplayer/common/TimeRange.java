/*
 * Holds a mutable time span in milliseconds with a text label, which can be shifted as a whole and
 * printed as [h:mm:ss:mmm-h:mm:ss:mmm]label. A shared comparator orders ranges by start time
 * alone.
 */
package app.mediaplayer.common;

import java.util.Comparator;
import java.util.Locale;

public class TimeRange {

    public int getEndMs() {
        return endTime;
    }

    public int getStartMs() {
        return startTime;
    }

    public String getLabel() {
        return label;
    }

    public void shift(int timeMs) {
        startTime += timeMs;
        endTime += timeMs;
    }

    @Override
    public String toString() {
        return (new StringBuilder("[")).append(formatTime(startTime)).append("-").append(formatTime(endTime)).append("]").append(label).toString();
    }

    private static String formatTime(int timeMs) {
        int hour = timeMs / 3600000;
        // 0x36ee80 is 3600000, the milliseconds in an hour. Example: 3723004 ms formats as
        // 1:02:03:004.
        timeMs %= 0x36ee80;
        int minute = timeMs / 60000;
        timeMs %= 60000;
        int second = timeMs / 1000;
        timeMs %= 1000;
        return String.format(Locale.US, "%d:%02d:%02d:%03d", new Object[]{Integer.valueOf(hour), Integer.valueOf(minute), Integer.valueOf(second), Integer.valueOf(timeMs)});
    }

    private static final Comparator ORDER_BY_START = new Comparator() {

        public int compareStarts(TimeRange a, TimeRange b) {
            int timeA = TimeRange.startOf(a);
            int timeB = TimeRange.startOf(b);

            // Ranges with equal starts compare as equal whatever their ends or labels.
            if (timeA < timeB)
                return -1;
            else return timeA > timeB ? 1 : 0;
        }

        @Override
        public int compare(Object first, Object second) {
            return compareStarts((TimeRange) first, (TimeRange) second);
        }
    };
    private String label;
    private int startTime;
    private int endTime;

    public static int startOf(TimeRange timeRange) {
        return timeRange.startTime;
    }

    public static Comparator getStartComparator() {
        return ORDER_BY_START;
    }

    public TimeRange(int pStartTime, int pEndTime, String pLabel) {
        startTime = pStartTime;
        endTime = pEndTime;
        label = pLabel == null ? "" : pLabel;
    }

    public void setEndMs(int timeMs) {
        endTime = timeMs;
    }

    public void setLabel(String pLabel) {
        label = pLabel;
    }

}
