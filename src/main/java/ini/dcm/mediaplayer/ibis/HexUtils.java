/*
 * Static helpers that turn byte arrays and the call stack into short strings for logs. They give a
 * hex-encoded 64-bit hash, lowercase hex, a printable view, a printability test and a file:line
 * caller location.
 */
package ini.dcm.mediaplayer.ibis;

import java.nio.ByteBuffer;

public abstract class HexUtils {
    private static final char[] HEX_LOWER = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    private static final char[] HEX_UPPER = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    public static String callerLocation() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Returns file:line of stack element 3, or 'stack undef' when the stack has three or fewer
        // frames.
        return stackTrace.length > 3 ? formatElement(stackTrace[3]) : "stack undef";
    }

    private static String formatElement(StackTraceElement stackTraceElement) {
        return stackTraceElement.getFileName() + ":" + stackTraceElement.getLineNumber();
    }

    // Hex string of a 64-bit hash of the data
    public static String toHex(byte[] data) {
        byte[] hashBytes = hashBytes(data);
        StringBuilder sb = new StringBuilder();
        for (byte b : hashBytes) {
            // Adding 256 forces three hex digits, and substring(1) drops the leading one while
            // keeping a leading zero. For example, byte 0x0a gives 266, then '10a', then '0a'. The
            // output is always 16 characters.
            sb.append(Integer.toString((b & 255) + 256, 16).substring(1));
        }
        return sb.toString();
    }

    public static String toHexPrefix(byte[] data, int i) {
        // i must be between 0 and 16, the length of toHex's output, or substring throws.
        return toHex(data).substring(0, i);
    }

    public static String toPrintable(byte[] data) {
        char[] chars = new char[data.length];
        for (int i = 0; i < data.length; i++) {
            char c = (char) data[i];
            // Negative bytes become chars of 0xFF80 and up, so they also print as '.'.
            chars[i] = (c < ' ' || c > '~') ? '.' : c;
        }
        return new String(chars);
    }

    public static String toHexLower(byte[] data) {
        char[] digits = HEX_LOWER;
        char[] chars = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            int value = data[i] & 255;
            int index = i * 2;
            chars[index] = digits[value >>> 4];
            chars[index + 1] = digits[value & 15];
        }
        return new String(chars);
    }

    // A trailing NUL byte is allowed
    public static boolean isPrintable(byte[] data) {
        boolean printable = true;
        for (int i = 0; i < data.length; i++) {
            char c = (char) data[i];
            // Non-printable bytes pass only as a final NUL: {0x41, 0x00} is printable, {0x00,
            // 0x41} is not, and an empty array is.
            printable &= (c < ' ' || c > '~') ? i == data.length - 1 && c == 0 : true;
        }
        return printable;
    }

    private static byte[] hashBytes(byte[] data) {
        long hash = 8943822998747447L;
        int length = data.length;
        for (int i = 0; i < length; i++) {
            // A multiply-by-31 hash over signed byte values; overflow wraps, and putLong writes
            // the result big-endian.
            hash = (hash * 31) + data[i];
        }
        ByteBuffer byteBuffer = ByteBuffer.allocate(8);
        byteBuffer.putLong(hash);
        return byteBuffer.array();
    }
}
