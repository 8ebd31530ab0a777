/*
 * Reads a TTML styling element into its style children and metadata items. parse expects the
 * parser on the styling start tag. readChildren reads the common attributes there, then walks
 * events until the end tag with the same name. Style.parse reads only a style's attributes, so
 * this loop steps over each style's contents and end tag itself; that end tag's name never matches
 * styling.
 */
package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class Styling extends XML {
    protected Vector metadataList;
    protected Vector styles;

    private Styling() {
    }

    public static Styling parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        Styling styling = new Styling();
        styling.readChildren(parser);
        return styling;
    }

    private void readChildren(XmlPullParser parser) throws IOException, XmlPullParserException {
        String tag = parser.getName();
        parseCommonAttributes(parser);
        // event types: 1 = END_DOCUMENT, 2 = START_TAG, 3 = END_TAG
        int eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType != XmlPullParser.START_TAG) {
                if (eventType == XmlPullParser.END_TAG) {
                    String name = parser.getName();
                    // If END_DOCUMENT comes first, the styles and metadata collected so far are
                    // kept.
                    if (name != null && name.equals(tag)) {
                        return;
                    }
                }
            } else {
                String childName = parser.getName();
                if (childName != null) {
                    // A metadata element only creates the list, and the metadata-tagged items
                    // after it fill the list. Any such items seen before it are parsed and
                    // discarded.
                    if (childName.equals("metadata")) {
                        if (this.metadataList == null) {
                            this.metadataList = new Vector();
                        }
                    } else if (Metadata.isMetadataTag(childName)) {
                        Metadata metadata = Metadata.parse(parser);
                        if (!(this.metadataList == null || metadata == null)) {
                            this.metadataList.add(metadata);
                        }
                    } else if (childName.equals("style")) {
                        if (this.styles == null) {
                            this.styles = new Vector();
                        }
                        Style style = Style.parse(parser);
                        if (!(style == null || this.styles == null)) {
                            this.styles.add(style);
                        }
                    }
                }
            }
            eventType = parser.next();
        }
    }
}
