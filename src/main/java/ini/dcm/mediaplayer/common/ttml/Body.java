/*
 * Parses a TTML body element from a parser sitting on its start tag. parse builds an instance and
 * runs parseContent, which reads timing, style and common attributes and then walks events,
 * collecting metadata children, set animations and div children in document order. Each child
 * parser consumes its own subtree, so the loop here ends only on the body's own end tag and leaves
 * the parser there. A start tag of any other kind, p included, is not stored itself, and the walk
 * continues into its content.
 */
package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class Body extends TimedElement {

    protected MetadataContainer metadata;
    protected Vector metadataList;
    protected Vector animations;
    protected Vector divs;

    /**
     * Private: instances come only from parse.
     */
    private Body() {

    }

    /**
     * Values of the timeContainer attribute, set by TimedElement.parseAttributes from par or seq.
     */
    public static enum TimeContainer {
        PAR, SEQ
    }

    public static Body parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        Body parsedTtmlBody = new Body();
        parsedTtmlBody.parseContent(parser);
        return parsedTtmlBody;
    }

    private void parseContent(XmlPullParser parser) throws IOException, XmlPullParserException {

        // Read before advancing, while the parser still reports the body tag; the loop stops at
        // the end tag with this name.
        String rootNodeName = parser.getName();
        Metadata newMetadata;
        Animation2 newAnimations;

        parseAttributes(parser);

        metadata = (MetadataContainer) TtmlParserUtil.parseElement(parser, "http://www.w3.org/ns/ttml#metadata");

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
                        // Lists are created lazily, so each stays null when the body has no such
                        // child.
                        if (metadataList == null) {
                            metadataList = new Vector();
                        }
                        newMetadata = Metadata.parse(parser);
                        metadataList.add(newMetadata);
                    }
                    // animation
                    else if (Animation2.isAnimationTag(tagName)) {
                        if (animations == null) {
                            animations = new Vector();
                        }
                        newAnimations = Animation2.parse(parser);
                        animations.add(newAnimations);
                    }
                    // body elements
                    else if (tagName.equals("div")) {
                        if (divs == null) {
                            divs = new Vector();
                        }
                        // Block.parse builds a Div for the div tag, so the cast holds.
                        Div newDiv = (Div) Block.parse(parser);
                        divs.add(newDiv);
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
