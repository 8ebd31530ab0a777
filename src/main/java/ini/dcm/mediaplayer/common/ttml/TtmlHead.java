package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Head section of a TTML document. It collects metadata, profile, styling and layout children.
 */
class TtmlHead extends XML {
    protected Layout2 layout;
    protected Vector metadataList;
    protected Vector profiles;
    protected Styling styling;

    private TtmlHead() {
    }

    public static TtmlHead parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        TtmlHead h = new TtmlHead();
        h.readChildren(parser);
        return h;
    }

    /**
     * Reads from the start tag the parser stands on until the matching end tag or the end of the
     * document. Attributes are read first, since the parser only exposes them on the start tag.
     */
    private void readChildren(XmlPullParser parser) throws IOException, XmlPullParserException {
        String tag = parser.getName();
        parseCommonAttributes(parser);
        // event types: 1 = END_DOCUMENT, 2 = START_TAG, 3 = END_TAG
        int eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType != XmlPullParser.START_TAG) {
                if (eventType == XmlPullParser.END_TAG) {
                    String name = parser.getName();
                    if (name != null && name.equals(tag)) {
                        // The first end tag with the same name ends the read, so a nested element
                        // with this tag name stops it early.
                        return;
                    }
                }
            } else {
                String name2 = parser.getName();
                if (name2 != null) {
                    if (name2.equals("metadata")) {
                        if (this.metadataList == null) {
                            this.metadataList = new Vector();
                        }
                        Metadata c = Metadata.parse(parser);
                        if (!(this.metadataList == null || c == null)) {
                            this.metadataList.add(c);
                        }
                    } else if (Metadata.isMetadataTag(name2)) {
                        Metadata c2 = Metadata.parse(parser);
                        // Metadata from other metadata tags is kept only after a "metadata"
                        // element has created the list. Before that it is parsed and dropped.
                        if (!(this.metadataList == null || c2 == null)) {
                            this.metadataList.add(c2);
                        }
                    } else if (name2.equals("profile")) {
                        if (this.profiles == null) {
                            this.profiles = new Vector();
                        }
                        Profile c3 = Profile.parse(parser);
                        if (!(c3 == null || this.profiles == null)) {
                            this.profiles.add(c3);
                        }
                    } else if (name2.equals("styling")) {
                        // A later styling or layout element replaces an earlier one.
                        this.styling = Styling.parse(parser);
                    } else if (name2.equals("layout")) {
                        this.layout = Layout2.parse(parser);
                    }
                }
            }
            eventType = parser.next();
        }
    }
}
