/*
 * Turns an XML response body into a flat map from element name to the trimmed text that element
 * holds. parseBytes wraps the bytes in a stream, hands it to parseStream without a stop tag and
 * closes the stream afterwards. parseStream walks the pull-parser events, buffering text and
 * storing it when the enclosing element closes. A repeated element name keeps only its last value.
 */
package ini.dcm.mediaplayer.ibis.drm;

import ini.dcm.mediaplayer.ibis.MediaLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class DrmErrorXmlParser {

    /**
     * Returns null for null input and for any parse or read failure, so callers must tell those
     * cases apart from an empty map.
     */
    public static HashMap parseBytes(final byte[] responseBytes) {
        HashMap output = null;
        if (responseBytes != null) {
            InputStream inputStream = new ByteArrayInputStream(responseBytes);
            output = parseStream(inputStream, null);
            try {
                inputStream.close();
            } catch (IOException e) {
                // ignore
            }
        }

        return output;
    }

    private static HashMap parseStream(final InputStream inputStream, final String stopTag) {
        HashMap res = new HashMap();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespace awareness on, getName yields the local name, so a prefixed element
            // such as <x:code> is stored under "code".
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(inputStream, null);

            StringBuilder content = null;
            String key = null;
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        // Text split across several TEXT events is joined into one buffer before
                        // it is stored.
                        if (content == null) {
                            content = new StringBuilder();
                        }
                        content.append(parser.getText());
                        break;
                    case XmlPullParser.END_TAG:
                        // Whitespace between tags also opens a buffer: for <e>\n<c>7</c>\n</e>,
                        // "c" maps to "7" and "e" maps to "".
                        if (content != null) {
                            key = parser.getName();
                            res.put(key, content.toString().trim());
                            // A case-insensitive match on the stop tag returns the entries
                            // collected so far, including that tag's own entry.
                            if (stopTag != null && parser.getName().toLowerCase().equals(stopTag.toLowerCase())) {
                                MediaLog.debug("DocomoDrmErrorXmlParser", "found tag, return");
                                return res;
                            }
                            content = null;
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            MediaLog.debug("DocomoDrmErrorXmlParser", "res size " + res.size());
            MediaLog.warn("DocomoDrmErrorXmlParser", "Xml parse error: (" + e.getLineNumber() + ": " + e.getColumnNumber() + ") " + e.getDetail());
            // Entries gathered before the malformed point are discarded along with the error.
            return null;
        } catch (IOException e) {
            MediaLog.error("DocomoDrmErrorXmlParser", e);
            return null;
        }
        return res;
    }
}
