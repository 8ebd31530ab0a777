/*
 * Parses a whole TTML document from its root tt element. It collects the head and body, the root's
 * styling-namespace extent and its TTML-namespace attribute map. parse expects the parser on the
 * tt start tag and returns on its end tag. The head and body each consume their own subtree
 * through their parse methods.
 */
package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TtmlDocument extends XML {
    private Body body;
    private TtmlHead head;
    protected String extent;
    protected RootContainer root;

    public Body getBody() {
        return this.body;
    }

    public TtmlHead getHead() {
        return this.head;
    }

    public static TtmlDocument parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        TtmlDocument tt = new TtmlDocument();
        tt.readChildren(parser);
        return tt;
    }

    private void readChildren(XmlPullParser parser) throws IOException, XmlPullParserException {
        String tag = parser.getName();
        parseCommonAttributes(parser);
        // extent and the root attribute map are read before next(), while the start tag's
        // attributes are still available.
        this.extent = TtmlParserUtil.getAttributeValueNs(parser, "extent", "http://www.w3.org/ns/ttml#styling");
        this.root = (RootContainer) TtmlParserUtil.parseElement(parser, "http://www.w3.org/ns/ttml");
        // event types: 1 = END_DOCUMENT, 2 = START_TAG, 3 = END_TAG
        int eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name != null) {
                    if (name.equals("head")) {
                        // A repeated head or body replaces the earlier one, since each is held in
                        // a single field.
                        this.head = TtmlHead.parse(parser);
                    } else if (name.equals("body")) {
                        this.body = Body.parse(parser);
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                String endName = parser.getName();
                if (endName != null && endName.equals(tag)) {
                    return;
                }
            }
            eventType = parser.next();
        }
    }

    private TtmlDocument() {
        // space is set to DEFAULT here, before readChildren runs and reads the common attributes.
        this.space = XML.Space.DEFAULT;
    }
}
