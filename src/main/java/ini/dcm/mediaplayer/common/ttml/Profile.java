package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A profile element. It holds the "use" attribute plus lists of feature sets, extensions and
 * metadata.
 */
class Profile {
    protected String use;
    protected Vector metadataList;
    protected Vector features;
    protected Vector extensions;

    private Profile() {
    }

    public static Profile parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        Profile f = new Profile();
        f.readChildren(parser);
        return f;
    }

    /**
     * Reads from the current start tag until the matching end tag or the end of the document.
     */
    private void readChildren(XmlPullParser parser) throws IOException, XmlPullParserException {
        String tag = parser.getName();
        // "use" is read with no namespace.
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
                String name2 = parser.getName();
                if (name2 != null) {
                    if (Metadata.isMetadataTag(name2)) {
                        if (this.metadataList == null) {
                            this.metadataList = new Vector();
                        }
                        Metadata m = Metadata.parse(parser);
                        // A null result from Metadata.parse is stored as is. The features and
                        // extensions lists skip nulls.
                        this.metadataList.add(m);
                    } else if (name2.equals("features")) {
                        if (this.features == null) {
                            this.features = new Vector();
                        }
                        FeatureSet f = FeatureSet.parse(parser);
                        if (!(f == null || this.features == null)) {
                            this.features.add(f);
                        }
                    } else if (name2.equals("extensions")) {
                        if (this.extensions == null) {
                            this.extensions = new Vector();
                        }
                        // "extensions" elements go through Features.parse, while "features"
                        // elements go through FeatureSet.parse.
                        Features e = Features.parse(parser);
                        if (!(e == null || this.extensions == null)) {
                            this.extensions.add(e);
                        }
                    }
                }
            }
            eventType = parser.next();
        }
    }
}
