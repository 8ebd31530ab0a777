/*
 * Checks five fixed filesystem paths once, when the class loads, storing the comma-joined list of
 * those that exist in arcPaths and setting platform to "ChromeOS" only if that list is non-empty;
 * otherwise platform stays null. The other static methods are independent helpers for hex, XML and
 * URL strings.
 */
package unnamed;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public abstract class ArcDeviceUtils {
    public static String arcPaths;
    private static final String ARC_PLATFORM = "ChromeOS";
    public static String platform;

    static {
        arcPaths = detectArcPaths();
        if (!ArcDeviceUtils.isNullOrZeroBytes(arcPaths)) {
            platform = ARC_PLATFORM;
        }
    }

    public static String detectArcPaths() {
        List<String> arcFiles = new ArrayList<>();
        arcFiles.add("/var/run/arc");
        arcFiles.add("/var/run/chrome");
        arcFiles.add("/system/bin/arcbridgeservice");
        arcFiles.add("/system/app/ArcAppLauncher");
        arcFiles.add("/system/app/ArcFileSystemService");

        StringBuilder sb = new StringBuilder("");

        for (String path : arcFiles) {
            if (new File(path).exists()) {
                // Commas go only between found paths, e.g. two hits give
                // "/var/run/arc,/var/run/chrome"; no hits give an empty string.
                if (!ArcDeviceUtils.isNullOrZeroBytes(sb.toString())) {
                    sb.append(",");
                }
                sb.append(path);
            }
        }
        return sb.toString();
    }

    /**
     * A null value yields an empty element; any other value is inserted unescaped.
     */
    public static String toXmlElement(String tag, String value) {
        if (value == null) {
            return String.format(
                    "<%s></%s>",
                    tag, tag
            );
        }
        return String.format(
                "<%s>%s</%s>",
                tag, value, tag
        );
    }

    public static String toHex(byte[] arr) {
        StringBuffer strbuf = new StringBuffer();
        int len = arr.length;
        for (int i = 0; i < len; i++) {
            // Masking keeps 0xFF as "ff" instead of sign-extending it; single digits get a leading
            // zero, e.g. {0x0A} gives "0a".
            int bt = arr[i] & 0xFF;
            String s = Integer.toHexString(bt);
            if (s.length() == 1) {
                strbuf.append("0");
            }
            strbuf.append(s);
        }
        return strbuf.toString();
    }

    public static boolean isEmptyList(final List arr) {
        return !((arr != null) && !arr.isEmpty());
    }

    /**
     * Each character is parsed as one hex digit, and pairs combine as high*16+low before the byte
     * cast, so "ff" gives 255 and then (byte) -1. An odd trailing digit is dropped, and a non-hex
     * character throws NumberFormatException.
     */
    public static byte[] hexToBytes(final String hexBinary) {
        byte[] arr = new byte[hexBinary.length()];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = Byte.parseByte(Character.toString(hexBinary.charAt(i)), 16);
        }
        byte[] data = new byte[arr.length / 2];
        for (int i = 0; i < (arr.length / 2); i++) {
            data[i] = (byte) (arr[i * 2] * 16 + arr[i * 2 + 1]);
        }
        return data;
    }

    public static String getArcPaths() {
        return arcPaths;
    }

    public static String toHttpsUrl(final String url) throws MalformedURLException {
        String[] splitted = url.split("://", 2);
        if ((splitted == null) || (splitted.length < 2)) {
            throw new MalformedURLException(url);
        }
        if (splitted[0].equalsIgnoreCase("https")) {
            return url;
        }
        if (splitted[0].equalsIgnoreCase("http")) {
            return "https://" + splitted[1];
        }
        throw new MalformedURLException(url);
    }

    public static String getPlatform() {
        return platform;
    }

    public static String urlEncode(String s) {
        try {
            // After form encoding, '*' is forced to "%2a" and an encoded '~' is restored, e.g. "a
            // b*~" gives "a+b%2a~".
            return URLEncoder.encode(s, "UTF-8")
                    .replace("*", "%2a")
                    .replaceAll("%7e|%7E", "~");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    public static String escapeXml(String xml) {
        // Ampersands are replaced first so the entities added next are not escaped a second time.
        String res = xml.replaceAll("&", "&amp;");
        res = res.replaceAll("<", "&lt;");
        res = res.replaceAll(">", "&gt;");
        res = res.replaceAll("'", "&apos;");
        res = res.replaceAll("\"", "&quot;");
        return res;
    }

    /**
     * True for null, empty or a string made only of NUL characters; an encoding failure also falls
     * through to true.
     */
    public static boolean isNullOrZeroBytes(String arcPaths) {
        if ((arcPaths != null) && (!arcPaths.isEmpty())) {
            try {
                byte[] bytes = arcPaths.getBytes("US-ASCII");
                for (int i = 0; i < bytes.length; i++) {
                    if (bytes[i] != '\0') {
                        return false;
                    }
                }
            } catch (Exception ignore) {
            }
        }
        return true;
    }
}
