/*
 * Holds a TTML style element's styling-namespace attributes and its style reference, read in a
 * single parse call from the current start tag. The parser is not advanced, so the caller's loop
 * steps through the element's contents.
 */
package ini.dcm.mediaplayer.common.ttml;

import org.xmlpull.v1.XmlPullParser;

class Style extends XML {
    protected TtmlStylingElement attributes;
    protected String styleRef;

    private Style() {
    }

    public static Style parse(XmlPullParser parser) {
        Style style = new Style();
        style.readAttributes(parser);
        return style;
    }

    public void readAttributes(XmlPullParser parser) {
        parseCommonAttributes(parser);
        this.styleRef = TtmlParserUtil.getAttributeValueNs(parser, "style", null);
        this.attributes = (TtmlStylingElement) TtmlParserUtil.parseElement(parser, "http://www.w3.org/ns/ttml#styling");
    }
}
