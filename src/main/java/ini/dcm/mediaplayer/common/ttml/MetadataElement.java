/*
 * Builds an Animation2 subtype from an element's attributes plus the metadata-tagged children
 * inside it. The constructor must start on the element's start tag, where it reads the attributes.
 * It then walks events until the end tag with the same name, passing over every other child event
 * by event.
 */
package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class MetadataElement extends Animation2 {
    protected Vector metadataList;

    public MetadataElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        String tag = parser.getName();
        parseAttributes(parser);
        // event types: 1 = END_DOCUMENT, 2 = START_TAG, 3 = END_TAG
        int eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType != XmlPullParser.START_TAG) {
                if (eventType == XmlPullParser.END_TAG) {
                    String name = parser.getName();
                    if (name != null && name.equals(tag)) {
                        return;
                    }
                }
            } else {
                String childName = parser.getName();
                if (childName != null && Metadata.isMetadataTag(childName)) {
                    if (this.metadataList == null) {
                        this.metadataList = new Vector();
                    }
                    // Each result is appended as returned, with no null check, so the list holds
                    // one entry per metadata-tagged child.
                    Metadata metadata = Metadata.parse(parser);
                    this.metadataList.add(metadata);
                }
            }
            eventType = parser.next();
        }
    }
}
