/*
 * Reads a TTML head element into its metadata items, its profiles, one styling block and one
 * layout. parse expects the parser on the head start tag. readChildren takes the common attributes
 * there, then walks events until the end tag with the same name, passing each recognised child to
 * its own parser. Children with any other name are passed over event by event.
 */
package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class TtmlHead extends XML {
    protected Layout2 layout;
    protected Vector metadataList;
    protected Vector profiles;
    protected Styling styling;

    private TtmlHead() {
    }

    public static TtmlHead parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        TtmlHead head = new TtmlHead();
        head.readChildren(parser);
        return head;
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
                    // If the document ends before the closing tag, everything collected so far
                    // stays set.
                    if (name != null && name.equals(tag)) {
                        return;
                    }
                }
            } else {
                String childName = parser.getName();
                if (childName != null) {
                    // A metadata element creates the list and is itself parsed as an item. Other
                    // metadata-tagged children are kept only once that list exists, so any that
                    // appear before a metadata element are discarded.
                    if (childName.equals("metadata")) {
                        if (this.metadataList == null) {
                            this.metadataList = new Vector();
                        }
                        Metadata metadata = Metadata.parse(parser);
                        if (!(this.metadataList == null || metadata == null)) {
                            this.metadataList.add(metadata);
                        }
                    } else if (Metadata.isMetadataTag(childName)) {
                        Metadata metadata = Metadata.parse(parser);
                        if (!(this.metadataList == null || metadata == null)) {
                            this.metadataList.add(metadata);
                        }
                    } else if (childName.equals("profile")) {
                        if (this.profiles == null) {
                            this.profiles = new Vector();
                        }
                        // Profiles are kept in document order.
                        Profile profile = Profile.parse(parser);
                        if (!(profile == null || this.profiles == null)) {
                            this.profiles.add(profile);
                        }
                    } else if (childName.equals("styling")) {
                        // A later styling or layout element replaces an earlier one, since each is
                        // held in a single field.
                        this.styling = Styling.parse(parser);
                    } else if (childName.equals("layout")) {
                        this.layout = Layout2.parse(parser);
                    }
                }
            }
            eventType = parser.next();
        }
    }
}
