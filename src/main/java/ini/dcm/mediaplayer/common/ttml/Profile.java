/*
 * Reads a TTML profile element: its use attribute, its features and extensions children, and its
 * metadata items. parse expects the parser on the profile start tag. It returns once the end tag
 * with the same name is reached, or at END_DOCUMENT. Each recognised child goes to its own parser;
 * children with other names are stepped over event by event.
 */
package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class Profile {
    protected String use;
    protected Vector metadataList;
    protected Vector features;
    protected Vector extensions;

    private Profile() {
    }

    public static Profile parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        Profile profile = new Profile();
        profile.readChildren(parser);
        return profile;
    }

    private void readChildren(XmlPullParser parser) throws IOException, XmlPullParserException {
        String tag = parser.getName();
        // use is read with no namespace while the parser is still on the start tag, the only point
        // where attributes are available.
        this.use = TtmlParserUtil.getAttributeValueNs(parser, "use", null);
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
                if (childName != null) {
                    if (Metadata.isMetadataTag(childName)) {
                        if (this.metadataList == null) {
                            this.metadataList = new Vector();
                        }
                        // Appended as returned, with no null check, unlike the features and
                        // extensions results.
                        Metadata metadata = Metadata.parse(parser);
                        this.metadataList.add(metadata);
                    } else if (childName.equals("features")) {
                        if (this.features == null) {
                            this.features = new Vector();
                        }
                        FeatureSet featureSet = FeatureSet.parse(parser);
                        if (!(featureSet == null || this.features == null)) {
                            this.features.add(featureSet);
                        }
                    } else if (childName.equals("extensions")) {
                        if (this.extensions == null) {
                            this.extensions = new Vector();
                        }
                        // extensions children go through Features.parse, while features children
                        // go through FeatureSet.parse. Both lists keep document order.
                        Features extension = Features.parse(parser);
                        if (!(extension == null || this.extensions == null)) {
                            this.extensions.add(extension);
                        }
                    }
                }
            }
            eventType = parser.next();
        }
    }
}
