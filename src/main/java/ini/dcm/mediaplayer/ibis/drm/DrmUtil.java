/*
 * Provides DRM helpers that parse raw header text into a map of name to value lists, read a UUID
 * from raw bytes, pull a key ID out of a PSSH box, and ask a fresh Widevine media DRM to
 * unprovision an origin. parseInitData extracts the scheme-specific payload with ExoPlayer's
 * PsshAtomUtil and hands it to WidevineInitData or PlayReadyInitData. WidevineInitData walks a
 * minimal protobuf layout, and PlayReadyInitData walks a record list whose XML record carries a
 * Base64 KID. Both end in parseUuid. Parse errors are logged and leave the key ID null instead of
 * propagating.
 */
package ini.dcm.mediaplayer.ibis.drm;

import android.content.Context;
import android.media.DeniedByServerException;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;

import ini.dcm.mediaplayer.ibis.MediaLog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class DrmUtil {
    /**
     * Strips only leading whitespace from a header value, so "Content-Type:  text/xml" stores
     * "text/xml"; trailing whitespace is kept.
     */
    private static final Pattern LEADING_WHITESPACE_PATTERN = Pattern.compile("^\\s+");

    /**
     * Reads the first 16 bytes as a UUID and ignores any extra bytes; fewer than 16 bytes gives
     * null.
     */
    public static UUID parseUuid(final byte[] data) {
        return parseUuidBytes(data);
    }

    /**
     * Unlike addValue, this leaves an existing entry untouched, whatever values its list already
     * holds.
     */
    public static void addEntryIfAbsent(final Map<String, List<String>> headers, final String name, final String value) {
        if (!headers.containsKey(name)) {
            List<String> valueList = new ArrayList<>();
            valueList.add(value);
            headers.put(name, valueList);
        }
    }

    /**
     * Splits each line at its first colon, so "Range: a:b" stores name "Range" with value "a:b";
     * names are not trimmed, and repeated names collect in one list through addValue. Reading
     * stops at the end or at the first empty line. A line without a colon throws, and the empty
     * catch ends the loop there, so the lines before it stay in the map.
     */
    public static void parseHeaders(final Map<String, List<String>> map, final String headerStr) {
        final BufferedReader reader = new BufferedReader(new StringReader(headerStr));
        try {
            for (;;) {
                final String line = reader.readLine();
                if (line == null || line.length() == 0) {
                    break;
                }
                final int colon = line.indexOf(":");
                if (colon < 0) {
                    throw new IOException("Header string is not valid: [" + line + "]");
                }
                final String name = line.substring(0, colon);
                final String value = line.substring(colon + 1, line.length());
                addValue(map, name, LEADING_WHITESPACE_PATTERN.matcher(value).replaceAll(""));
            }
        }
        catch (final Exception e) {}
    }

    private static UUID parseUuidBytes(final byte[] uuidBytes) {
        if (uuidBytes.length < 16) {
            return null;
        }
        // ByteBuffer is big-endian by default, so byte 0 becomes the top byte of the most
        // significant half.
        final ByteBuffer buf = ByteBuffer.wrap(uuidBytes);
        final long msb = buf.getLong();
        final long lsb = buf.getLong();
        return new UUID(msb, lsb);
    }

    /**
     * Appends to the list for an existing name or creates a one-element list; whether two names
     * match is decided by the map's own key equality.
     */
    public static void addValue(final Map<String, List<String>> map, final String name, final String value) {
        if (map.containsKey(name)) {
            final List<String> valueList = map.get(name);
            valueList.add(value);
        }
        else {
            final List<String> valueList = new ArrayList<>();
            valueList.add(value);
            map.put(name, valueList);
        }
    }

    /**
     * Returns null when the PSSH data does not parse or does not match the scheme, when the scheme
     * is neither Widevine nor PlayReady, or when no key ID is found. Both constructors catch their
     * own errors, so the catch here only sees what escapes them.
     */
    public static UUID parseInitData(final UUID schemeUuid, final byte[] licenseData) {
        final byte[] initData = PsshAtomUtil.parseSchemeSpecificData(licenseData, schemeUuid);
        if (initData == null) {
            return null;
        }

        try {
            if (schemeUuid.equals(C.WIDEVINE_UUID)) {
                final WidevineInitData widevineData = new WidevineInitData(initData);
                return widevineData.keyId;
            }
            else if (schemeUuid.equals(C.PLAYREADY_UUID)) {
                final PlayReadyInitData playReadyData = new PlayReadyInitData(initData);
                return playReadyData.keyId;
            }
        }
        catch (final Exception e) {
            MediaLog.info("DrmUtil", "not a valid license");
        }
        return null;
    }

    /**
     * Creates its own Widevine ExoMediaDrm, sets its origin property, then passes a fixed byte
     * payload as a provisioning response; the finally block releases the DRM whether or not the
     * call throws.
     */
    public static void unprovision(final Context context, final IbisMediaDrmFactory mediaDrmFactory, final String origin) throws DeniedByServerException {
        com.google.android.exoplayer2.drm.ExoMediaDrm m = mediaDrmFactory.createMediaDrm(context, C.WIDEVINE_UUID);
        try {
            m.setPropertyString("origin", origin);
            final byte[] serviceCertificateRequest = "unprovision".getBytes();
            try {
                m.provideProvisionResponse(serviceCertificateRequest);
            }
            catch (DeniedByServerException e) {
                // Media DRM metrics exist only from API 28, so older devices rethrow the original
                // exception unchanged.
                if (Build.VERSION.SDK_INT >= 28) {
                    e = (DeniedByServerException)DrmMetrics.convertException(m.getMetrics(), e);
                }
                throw e;
            }
        }
        finally {
            m.release();
        }
    }

    /**
     * Each field keeps the value from the last occurrence of its protobuf field; fields never seen
     * stay null.
     */
    public static class WidevineInitData
    {
        UUID keyId;
        UUID contentId;
        byte[] protectionData;

        /**
         * Each tag is read as a single byte, with the wire type in its low three bits and the
         * field number in the bits above. For example, 0x12 0x10 followed by 16 bytes is wire type
         * 2, field 2, length 16, and sets keyId. Parsing stops at the first varint, 64-bit, 32-bit
         * or unknown wire type and keeps the fields read so far. Truncated input throws an index
         * exception, which is caught and logged.
         */
        public WidevineInitData(byte[] data) {
            try {
                int pos = 0;
                while (pos < data.length) {
                    final byte b1 = data[pos++];
                    final int wireType = getWireType(b1);
                    final int fieldNumber = getFieldNumber(b1);
                    if (wireType == -1 || wireType == 0 || wireType == 1) {
                        // invalid, varint or 64-bit: not supported
                        return;
                    }
                    if (wireType == 2)
                    {
                        // length-delimited, with a single-byte length
                        final byte b2 = data[pos++];
                        // The mask turns the signed length byte into 0–255, so a length byte of
                        // 0x90 means 144 rather than -112.
                        final int len = b2 & 0x00FF;
                        final byte[] value = new byte[len];
                        // A length that runs past the end of the data makes arraycopy throw, and
                        // the catch below logs it.
                        System.arraycopy(data, pos, value, 0, len);
                        pos += len;
                        if (fieldNumber == 2)
                        {
                            this.keyId = DrmUtil.parseUuid(value);
                            continue;
                        }
                        if (fieldNumber == 3)
                        {
                            this.protectionData = value;
                            continue;
                        }
                        if (fieldNumber == 4)
                        {
                            this.contentId = DrmUtil.parseUuid(value);
                            continue;
                        }
                        // Other length-delimited fields are skipped by their length.
                        continue;
                    }
                    else if (wireType != 5)
                    {
                        // start-group or end-group: skip the tag
                        continue;
                    }
                    // 32-bit: not supported
                    return;
                }
            }
            catch (Exception e) {
                MediaLog.debug("DrmUtil", "error while parsing Widevine initialization data: " + e);
            }
        }

        /**
         * For a tag byte of 0x22 this gives field 4, and getWireType gives 2.
         */
        private static int getFieldNumber(byte b) {
            return b >>> 3;
        }

        /**
         * Maps the low three bits 0 to 5 to themselves, and 6 and 7 to -1.
         */
        private static int getWireType(byte b) {
            final int pos = b & 0x07;
            int wireType;
            switch (pos)
            {
                case 0: {
                    wireType = 0;
                    break;
                }
                case 1: {
                    wireType = 1;
                    break;
                }
                case 2: {
                    wireType = 2;
                    break;
                }
                case 5: {
                    wireType = 5;
                    break;
                }
                case 3: {
                    wireType = 3;
                    break;
                }
                case 4: {
                    wireType = 4;
                    break;
                }
                default: {
                    wireType = -1;
                    break;
                }
            }
            return wireType;
        }
    }


    public static class PlayReadyInitData {
        /**
         * Both readers interpret bytes little-endian from the given offset; readShortLittleEndian
         * sign-extends, so 0xFF 0xFF reads as -1.
         */
        private static int readIntLittleEndian(final byte[] data, final int off) {
            return ByteBuffer.wrap(data, off, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        }

        private static int readShortLittleEndian(final byte[] data, final int off) {
            return ByteBuffer.wrap(data, off, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
        }

        private static void swapBytes(final byte[] data, final int i, final int j) {
            final byte tmp = data[i];
            data[i] = data[j];
            data[j] = tmp;
        }

        UUID keyId;

        /**
         * A negative record count skips the loop. A negative record size throws
         * NegativeArraySizeException, which is caught. Records other than type 1 are skipped by
         * their size. If several type-1 records hold a KID, the last one wins.
         */
        public PlayReadyInitData(final byte[] data) {
            try {
                // Layout: length (4), record count (2), then records of type (2), size (2) and data.
                // The length is read but not used.
                readIntLittleEndian(data, 0);
                final int recordCount = readShortLittleEndian(data, 4);
                int pos = 6;
                for (int i = 0; i < recordCount; i++) {
                    final int recordType = readShortLittleEndian(data, pos);
                    pos += 2;
                    final int recordSize = readShortLittleEndian(data, pos);
                    pos += 2;
                    final byte[] recordData = new byte[recordSize];
                    System.arraycopy(data, pos, recordData, 0, recordSize);
                    pos += recordSize;
                    if (recordType == 1)
                    {
                        this.parseXml(recordData);
                    }
                }
            }
            catch (Exception e)
            {
                MediaLog.debug("DrmUtil", "error while parsing PlayReady initialization data: " + e);
            }
        }

        /**
         * Decodes the record as UTF-16LE XML. Each start tag replaces currentTag and each end tag
         * clears it, so only text placed directly inside an element named KID is decoded. A
         * decoded KID shorter than 16 bytes is ignored. A later KID overwrites an earlier one.
         * Invalid Base64 throws IllegalArgumentException, which the catch here does not take; the
         * constructor's catch logs it.
         */
        public void parseXml(final byte[] data) {
            final ByteArrayInputStream trimmedInput = new ByteArrayInputStream(data);
            try {
                final XmlPullParserFactory newPullFactory = XmlPullParserFactory.newInstance();
                final XmlPullParser parser = newPullFactory.newPullParser();
                final String encoding = "UTF-16LE";
                parser.setInput(trimmedInput, encoding);
                int eventType = parser.next();
                String currentTag = null;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG: {
                            currentTag = parser.getName();
                            break;
                        }
                        case XmlPullParser.TEXT: {
                            if (TextUtils.equals(currentTag, "KID")) {
                                final String kidBase64 = parser.getText();
                                final byte[] kidBytes = Base64.decode(kidBase64, Base64.NO_WRAP);
                                if (kidBytes.length < 16) {
                                    break;
                                }
                                // the KID is stored as a little-endian GUID
                                swapBytes(kidBytes, 0, 3);
                                swapBytes(kidBytes, 1, 2);
                                swapBytes(kidBytes, 4, 5);
                                swapBytes(kidBytes, 6, 7);
                                // After the four swaps, bytes 01 02 03 04 05 06 07 08 become 04 03
                                // 02 01 06 05 08 07, with the last eight bytes unchanged, and
                                // parseUuid then reads them big-endian.
                                this.keyId = DrmUtil.parseUuid(kidBytes);
                                break;
                            }
                            else {
                                break;
                            }
                        }
                        case XmlPullParser.END_TAG: {
                            currentTag = null;
                            break;
                        }
                    }
                    eventType = parser.next();
                }
            }
            catch (XmlPullParserException|IOException e) {
                MediaLog.debug("DrmUtil", "error while parsing PlayReady initialization data: " + e);
            }
        }
    }
}
