/*
 * Turns a TTML time expression into a whole number of milliseconds. parse trims the text, tries
 * the clock pattern first and the offset pattern second, rounds the result with Math.round, and
 * returns null when neither matches.
 */
package ini.dcm.mediaplayer.common.ttml;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A TTML time expression: clock time (hh:mm:ss, hh:mm:ss.fff or hh:mm:ss:frames at 30 frames a
 * second) or offset time (a number with the metric h, m, s, ms, f or t), held in milliseconds.
 */
class TimeExpression {
    /**
     * Groups: 1 is hours, 2 minutes, 3 seconds, 4 a decimal fraction with its dot, and 5 frames. A
     * sub-frame part after the frames is matched but not used.
     */
    private static final Pattern CLOCK_TIME =
            Pattern.compile("^(\\d+):(\\d\\d):(\\d\\d)(?:(\\.\\d+)|:(\\d+)(?:\\.\\d+)?)?$");
    private static final Pattern OFFSET_TIME = Pattern.compile("^(\\d+(?:\\.\\d+)?)(h|m|s|ms|f|t)$");
    private static final double FRAME_RATE = 30;
    private static final double TICK_RATE = 1;

    private final long time;

    private TimeExpression(long time) {
        this.time = time;
    }

    /** Returns null for a null or malformed expression. */
    public static TimeExpression parse(String value) {
        if (value == null) {
            return null;
        }
        String text = value.trim();
        Matcher clock = CLOCK_TIME.matcher(text);
        if (clock.matches()) {
            // For "00:01:02.5" this gives 62 seconds, plus 0.5 from group 4, so 62500 ms. For
            // "00:00:01:15" the 15 frames add 15/30 = 0.5, giving 1500 ms.
            double seconds = Long.parseLong(clock.group(1)) * 3600
                    + Long.parseLong(clock.group(2)) * 60
                    + Long.parseLong(clock.group(3));
            if (clock.group(4) != null) {
                seconds += Double.parseDouble(clock.group(4));
            } else if (clock.group(5) != null) {
                seconds += Long.parseLong(clock.group(5)) / FRAME_RATE;
            }
            return new TimeExpression(Math.round(seconds * 1000));
        }
        Matcher offset = OFFSET_TIME.matcher(text);
        if (offset.matches()) {
            double amount = Double.parseDouble(offset.group(1));
            double millis;
            // With matches() the metric must reach the end of the text, so "10ms" falls back from
            // "m" to "ms". Examples: "1.5m" is 90000 ms, "15f" is 500 ms, and "3t" is 3000 ms
            // because TICK_RATE is 1.
            switch (offset.group(2)) {
                case "h":
                    millis = amount * 3600000;
                    break;
                case "m":
                    millis = amount * 60000;
                    break;
                case "s":
                    millis = amount * 1000;
                    break;
                case "ms":
                    millis = amount;
                    break;
                case "f":
                    millis = amount * 1000 / FRAME_RATE;
                    break;
                default:
                    millis = amount * 1000 / TICK_RATE;
                    break;
            }
            return new TimeExpression(Math.round(millis));
        }
        return null;
    }

    /** The time in milliseconds. */
    public long getTime() {
        return time;
    }
}
