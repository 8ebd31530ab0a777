/*
 * Guesses the text encoding of a byte array. A byte-order mark decides at once (UTF-8, UTF-16LE or
 * UTF-16BE); otherwise detectCharset walks the bytes and checks that every byte of 0x80 or above
 * starts a well-formed UTF-8 lead-plus-continuation sequence. All-ASCII input yields US-ASCII and
 * well-formed multi-byte input yields UTF-8. Anything else falls back to the charset held by the
 * instance, which starts as the platform file.encoding and can be replaced with setCharset.
 * detectCharsetOf wraps this for the first size bytes of a buffer.
 */
package app.mediaplayer.common;

import java.nio.charset.Charset;

class CharsetDetector {

    private byte data[];
    private Charset charset;
    private boolean useDefaultCharset = false;

    /**
     * Java bytes are signed, so -128..-65 is 0x80..0xBF, the UTF-8 continuation range; the
     * lead-byte tests below use the same signed mapping.
     */
    private static boolean isContinuationByte(byte b) {
        return -128 <= b && b <= -65;
    }

    /**
     * -8..-5 is 0xF8..0xFB.
     */
    private static boolean isFiveByteLead(byte b) {
        return -8 <= b && b <= -5;
    }

    /**
     * -16..-9 is 0xF0..0xF7.
     */
    private static boolean isFourByteLead(byte b) {
        return -16 <= b && b <= -9;
    }

    /**
     * Checks for the UTF-8 byte-order mark EF BB BF written as signed bytes; arrays shorter than
     * three bytes never match.
     */
    private static boolean hasUtf8Bom(byte bytes[]) {
        return bytes.length >= 3 && bytes[0] == -17 && bytes[1] == -69 && bytes[2] == -65;
    }

    private static boolean hasUtf16BeBom(byte bytes[]) {
        return bytes.length >= 2 && bytes[0] == -2 && bytes[1] == -1;
    }

    private static boolean hasUtf16LeBom(byte bytes[]) {
        return bytes.length >= 2 && bytes[0] == -1 && bytes[1] == -2;
    }

    public CharsetDetector(byte bytes[]) {
        data = bytes;
        charset = defaultCharset();
    }

    /**
     * -4..-3 is 0xFC..0xFD.
     */
    private static boolean isSixByteLead(byte b) {
        return -4 <= b && b <= -3;
    }

    /**
     * -32..-17 is 0xE0..0xEF.
     */
    private static boolean isThreeByteLead(byte b) {
        return -32 <= b && b <= -17;
    }

    /**
     * -64..-33 is 0xC0..0xDF.
     */
    private static boolean isTwoByteLead(byte b) {
        return -64 <= b && b <= -33;
    }

    /**
     * A null argument restores the platform default rather than leaving the fallback unset.
     */
    public void setCharset(Charset pcharset) {
        if (pcharset != null) {
            charset = pcharset;
            return;
        }
        charset = defaultCharset();
    }

    /**
     * Example: {0x41, 0xC3, 0xA9} passes, because 0xC3 is a two-byte lead and 0xA9 a continuation,
     * and gives UTF-8. {0xC3, 0x41} stops the scan and returns the fallback charset. Empty input
     * gives US-ASCII.
     */
    public Charset detectCharset() {
        boolean foundNonAscii = false;
        boolean validUtf8 = true;
        if (hasUtf8Bom(data))
            return Charset.forName("UTF-8");
        if (hasUtf16LeBom(data))
            return Charset.forName("UTF-16LE");
        if (hasUtf16BeBom(data))
            return Charset.forName("UTF-16BE");
        int len = data.length;
        int i = 0;
        // scan for multi-byte UTF-8 sequences; bytes past the end read as 0, which is not a continuation byte
        do {
            if (i >= len) {
                break;
            }
            byte b1 = data[i];
            byte b2 = i + 1 < len ? data[i + 1] : 0;
            byte b3 = i + 2 < len ? data[i + 2] : 0;
            byte b4 = i + 3 < len ? data[i + 3] : 0;
            byte b5 = i + 4 < len ? data[i + 4] : 0;
            byte b6 = i + 5 < len ? data[i + 5] : 0;
            if (b1 < 0) {
                if (isTwoByteLead(b1)) {
                    // On success i skips the continuation bytes here and moves past the lead at
                    // the loop's end.
                    if (isContinuationByte(b2))
                        i++;
                    else
                        validUtf8 = false;
                    foundNonAscii = true;
                } else if (isThreeByteLead(b1)) {
                    if (isContinuationByte(b2) && isContinuationByte(b3)) {
                        i += 2;
                    } else {
                        validUtf8 = false;
                    }
                    foundNonAscii = true;
                } else if (isFourByteLead(b1)) {
                    if (isContinuationByte(b2) && isContinuationByte(b3) && isContinuationByte(b4)) {
                        i += 3;
                    } else {
                        validUtf8 = false;
                    }
                    foundNonAscii = true;
                } else if (isFiveByteLead(b1)) {
                    if (isContinuationByte(b2) && isContinuationByte(b3) && isContinuationByte(b4) && isContinuationByte(b5)) {
                        i += 4;
                    } else {
                        validUtf8 = false;
                    }
                    foundNonAscii = true;
                } else if (isSixByteLead(b1) && isContinuationByte(b2) && isContinuationByte(b3) && isContinuationByte(b4) && isContinuationByte(b5) && isContinuationByte(b6)) {
                    i += 5;
                    foundNonAscii = true;
                } else {
                    validUtf8 = false;
                    foundNonAscii = true;
                }
            }
            // The first malformed sequence ends the scan; later bytes are not examined.
            if (!validUtf8)
                break;
            i++;
        } while (true);
        // useDefaultCharset is never set true here, so all-ASCII input gives US-ASCII.
        if (!foundNonAscii)
            if (useDefaultCharset)
                return charset;
            else
                return Charset.forName("US-ASCII");
        if (validUtf8)
            return Charset.forName("UTF-8");
        else
            return charset;
    }

    public static Charset detectCharsetOf(byte data[], int size) {
        // size must not exceed data.length, or System.arraycopy throws; only the copied prefix is
        // examined.
        byte buffer[] = new byte[size];
        System.arraycopy(data, 0, buffer, 0, size);
        CharsetDetector detector = new CharsetDetector(buffer);
        detector.setCharset(defaultCharset());
        return detector.detectCharset();
    }

    public static Charset defaultCharset() {
        // Charset.forName throws if file.encoding is unset or names a charset the runtime does not
        // support.
        return Charset.forName(System.getProperty("file.encoding"));
    }
}
