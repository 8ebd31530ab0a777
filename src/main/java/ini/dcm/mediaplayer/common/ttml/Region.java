/*
 * Reads a TTML region element. From the start tag it takes timing, style reference, role,
 * time-container mode and styling-namespace attributes. It then collects metadata, animation and
 * style children. parse expects the parser on the region start tag. readAttributes must run there
 * before readChildren advances the parser, and readChildren returns on the end tag with the same
 * name.
 */
package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class Region extends TimedElement {
    protected Vector metadataList;
    /**
     * Animation2 children in document order.
     */
    protected Vector children;
    protected Vector styles;
    protected String role;
    /**
     * The style attribute's value, stored exactly as written.
     */
    protected String style2;

    private Region() {
    }

    public static Region parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        Region region = new Region();
        region.readChildren(parser);
        return region;
    }

    public void readChildren(XmlPullParser parser) throws IOException, XmlPullParserException {
        String tag = parser.getName();
        // This must happen before the first next(), since attributes are readable only on the
        // start tag.
        readAttributes(parser);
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
                        Metadata metadata = Metadata.parse(parser);
                        // Appended as returned, with no null check.
                        this.metadataList.add(metadata);
                    } else if (Animation2.isAnimationTag(childName)) {
                        if (this.children == null) {
                            this.children = new Vector();
                        }
                        Animation2 animation = Animation2.parse(parser);
                        this.children.add(animation);
                    } else if (childName.equals("style")) {
                        if (this.styles == null) {
                            this.styles = new Vector();
                        }
                        // Style.parse reads only the child's attributes and leaves the parser on
                        // the style start tag. This loop then steps through the style's contents
                        // and its end tag. That end tag is named style, so it never ends the
                        // region walk.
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

    /**
     * Called with the parser on the region start tag. Attributes are matched by name alone, in
     * attribute order. begin, dur and end go through TimeExpression.parse; style and role are
     * stored as given.
     */
    public void readAttributes(XmlPullParser parser) {
        parseCommonAttributes(parser);
        this.styling = (TtmlStylingElement) TtmlParserUtil.parseElement(parser, "http://www.w3.org/ns/ttml#styling");
        int count = parser.getAttributeCount();
        for (int i = 0; i < count; i++) {
            String name = parser.getAttributeName(i);
            if (name != null) {
                if (name.equals("begin")) {
                    this.begin = TimeExpression.parse(parser.getAttributeValue(i));
                } else if (name.equals("dur")) {
                    this.dur = TimeExpression.parse(parser.getAttributeValue(i));
                } else if (name.equals("end")) {
                    this.end = TimeExpression.parse(parser.getAttributeValue(i));
                } else if (name.equals("style")) {
                    this.style2 = parser.getAttributeValue(i);
                } else if (name.equals("role")) {
                    this.role = parser.getAttributeValue(i);
                } else if (name.equals("timeContainer")) {
                    String value = parser.getAttributeValue(i);
                    if (value != null) {
                        if (value.equals("par")) {
                            this.timeContainer = Body.TimeContainer.PAR;
                        } else if (value.equals("seq")) {
                            this.timeContainer = Body.TimeContainer.SEQ;
                        }
                    }
                }
            }
        }
    }
}
