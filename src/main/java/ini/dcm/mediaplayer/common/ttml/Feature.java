/*
 * Parses a TTML feature element. The value attribute maps exactly to optional, required or use,
 * and any other string leaves value null. Common attributes are then read and the parser advances
 * one event.
 */
package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class Feature extends XML {

    protected FeatureValue value;
    protected TextNode text;

    private Feature() {

    }

    public static enum FeatureValue {
        OPTIONAL, REQUIRED, USE
    }

    public static Feature parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        Feature feature = new Feature();
        feature.parseContent(parser);
        return feature;
    }

    public void parseContent(XmlPullParser parser) throws IOException, XmlPullParserException {
        String lValue = TtmlParserUtil.getAttributeValueNs(parser, "value", null);

        if (lValue != null) {
            if (lValue.equals("optional")) {
                value = FeatureValue.OPTIONAL;
            } else if (lValue.equals("required")) {
                value = FeatureValue.REQUIRED;
            } else if (lValue.equals("use")) {
                value = FeatureValue.USE;
            }
        }

        parseCommonAttributes(parser);
        // Only one step is taken: a TEXT event is kept as the feature text; otherwise the consumed
        // event is dropped, and the caller's next() continues from there.
        int eventType = parser.next();

        if (eventType == XmlPullParser.TEXT) {
            text = new TextNode(parser.getText());
        }
    }
}
