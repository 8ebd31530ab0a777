/*
 * Parses a container of feature elements. parse builds an instance and runs parseContent, which
 * reads common attributes and then walks events, collecting metadata children into metadata and
 * feature children into features, in document order. Walking returns on the first end tag whose
 * name equals the container's own, leaving the parser on it for the caller.
 */
package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class FeatureSet extends XML {

    protected Vector metadata;
    protected Vector features;

    /**
     * Private: parse is the only way to create one.
     */
    private FeatureSet() {

    }

    public static FeatureSet parse(XmlPullParser parser) throws IOException, XmlPullParserException {

        FeatureSet featureSet = new FeatureSet();
        featureSet.parseContent(parser);
        return featureSet;
    }

    public void parseContent(XmlPullParser parser) throws IOException, XmlPullParserException {

        Metadata newMetadata;
        Feature newFeature;

        // Read before the first next(), while the parser is on the container's start tag.
        String rootNodeName = parser.getName();

        parseCommonAttributes(parser);

        // feature nodes

        int eventType = parser.next();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    String tagName = parser.getName();

                    if (tagName == null) {
                        break;
                    }

                    /// metadata
                    if (Metadata.isMetadataTag(tagName)) {
                        // Each list is created on the first matching child, so it stays null when
                        // there is none.
                        if (metadata == null) {
                            metadata = new Vector();
                        }
                        newMetadata = Metadata.parse(parser);
                        metadata.add(newMetadata);
                    }

                    // feature elements
                    else if (tagName.equals("feature")) {
                        if (this.features == null) {
                            this.features = new Vector();
                        }

                        // Feature.parse advances one event past the feature start tag; the
                        // feature's end tag, if not already consumed, then passes through this
                        // loop and is ignored because its name differs.
                        newFeature = Feature.parse(parser);

                        if (newFeature != null && features != null) {
                            this.features.add(newFeature);
                        }

                    }
                    break;
                case XmlPullParser.END_TAG:
                    String endTagName = parser.getName();

                    if (endTagName != null && endTagName.equals(rootNodeName)) {
                        return; // if the end tag is identical with the root node name we recognized
                        // at the beginning of the node parsing we return the control back to the
                        // parent parser
                    }
                    break;
            }
            eventType = parser.next();
        }
    }
}
