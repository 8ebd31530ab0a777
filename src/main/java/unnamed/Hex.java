package unnamed;

import com.ixvano.android.ocsplib.bouncycastle.util.encoders.DecoderException;
import com.ixvano.android.ocsplib.bouncycastle.util.encoders.EncoderException;

import java.io.ByteArrayOutputStream;

public abstract class Hex {
    /**
     * One shared encoder instance is used by all methods.
     */
    public static final HexEncoder encoder = new HexCodec();

    /**
     * Decodes a Hex string.
     *
     * @param hexString the Hex string.
     * @return the decoded bytes.
     */
    public static byte[] decode(final String hexString) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        try {
            // Any exception, checked or unchecked, is rethrown as DecoderException with the
            // original kept as its cause.
            encoder.decode(hexString, byteArrayOutputStream);
        } catch (final Exception e) {
            throw new DecoderException("exception decoding Hex string: " + e.getMessage(), e);
        }

        // Reached only on success, so partial output is never returned.
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Encodes a byte array into a Hex string.
     *
     * @param byteArray raw bytes.
     * @return a Hex string.
     */
    public static byte[] encode(final byte[] byteArray) {
        // A null array throws NullPointerException here, before encoding starts.
        return encode(byteArray, 0, byteArray.length);
    }

    /**
     * Encodes a byte array into a Hex string.
     *
     * @param byteArray raw bytes.
     * @param offset    starting offset to encode
     * @param length    number of bytes to encode
     * @return a Hex string.
     */
    public static byte[] encode(final byte[] byteArray, final int offset, final int length) {
        ByteArrayOutputStream normal = new ByteArrayOutputStream();

        try {
            // Errors from a bad offset or length also come out as EncoderException.
            encoder.encode(byteArray, offset, length, normal);
        } catch (final Exception e) {
            throw new EncoderException("exception encoding Hex string: " + e.getMessage(), e);
        }

        return normal.toByteArray();
    }

    /**
     * Encodes a byte array into a Hex string.
     *
     * @param byteArray raw bytes.
     * @return a Hex string.
     */
    public static String encodeToString(final byte[] byteArray) {
        return encodeToString(byteArray, 0, byteArray.length);
    }

    /**
     * Encodes a byte array into a Hex string.
     *
     * @param byteArray raw bytes.
     * @param offset    starting offset to encode
     * @param length    number of bytes to encode
     * @return a Hex string.
     */
    public static String encodeToString(final byte[] byteArray, final int offset, final int length) {
        // Hex output contains only ASCII characters, so converting it as ASCII keeps every
        // character.
        return ByteStrings.toAsciiString(encode(byteArray, offset, length));
    }
}
