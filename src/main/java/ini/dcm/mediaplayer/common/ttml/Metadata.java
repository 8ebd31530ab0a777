package ini.dcm.mediaplayer.common.ttml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/** A TTML metadata element (ttm:title, ttm:desc, ttm:copyright or ttm:agent). */
abstract class Metadata extends XML {
    protected MetaDataType metadataType;

    public MetaDataType getMetadataType() {
        return metadataType;
    }

    /**
     * Drops the prefix up to the first colon, so "ttm:title" gives "title", and an unprefixed
     * "title" is returned as it is.
     */
    private static String localName(String tag) {
        int colon = tag.indexOf(':');
        return colon < 0 ? tag : tag.substring(colon + 1);
    }

    public static boolean isMetadataTag(String tag) {
        if (tag == null) {
            return false;
        }
        String name = localName(tag);
        return name.equals("title") || name.equals("desc") || name.equals("copyright")
                || name.equals("agent");
    }

    /**
     * Starts on a metadata start tag and returns the element read up to its end tag; null when
     * the tag is no metadata element.
     */
    public static Metadata parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        String tag = parser.getName();
        if (!isMetadataTag(tag)) {
            return null;
        }
        String name = localName(tag);
        if (name.equals("agent")) {
            return AgentMetadata.parse(parser);
        }
        TextMetadata metadata = new TextMetadata(name.equals("title") ? MetaDataType.TITLE
                : name.equals("desc") ? MetaDataType.DESC : MetaDataType.COPYRIGHT);
        metadata.parseCommonAttributes(parser);
        StringBuilder text = new StringBuilder();
        // Depth 1 stands for the element's own start tag, and nested start and end tags move it up
        // and down. The loop ends on the matching end tag, keeping the text of nested children
        // too, or at END_DOCUMENT with whatever text was read.
        int depth = 1;
        while (depth > 0) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            } else if (eventType == XmlPullParser.START_TAG) {
                depth++;
            } else if (eventType == XmlPullParser.END_TAG) {
                depth--;
            } else if (eventType == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        metadata.text = new TextNode(text.toString().trim());
        return metadata;
    }

    /** ttm:title, ttm:desc and ttm:copyright: their text content. */
    static class TextMetadata extends Metadata {
        protected TextNode text;

        TextMetadata(MetaDataType type) {
            metadataType = type;
        }
    }
}
