/*
 * Parses a TTML br element and renders it as the literal <br> marker. The constructor reads
 * attributes and the metadata container, then walks events until the end tag named like the
 * element. Along the way it gathers nested metadata into metadata2 and set animations into
 * animations, skipping null results. For an empty <br/>, the pull parser reports START_TAG then
 * END_TAG, so the first next() already yields the matching end tag and the loop exits at once.
 */
package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class Br extends InlineElement {

    /**
     * Child metadata elements, kept apart from the metadata container read from attributes; null
     * until one is seen.
     */
    protected Vector metadata2;
    protected Vector animations;

    public Br(XmlPullParser parser) throws IOException, XmlPullParserException {
        super(parser);

        // Taken before any next(), while the parser is still on the br start tag.
        String rootNodeName = parser.getName();
        Metadata newMetadata;

        parseAttributes(parser);

        metadata = (MetadataContainer) TtmlParserUtil.parseElement(parser, "http://www.w3.org/ns/ttml#metadata");

        int eventType = parser.next();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            String tagName;
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    tagName = parser.getName();
                    if (tagName == null) {
                        break;
                    }

                    /// metadata
                    if (Metadata.isMetadataTag(tagName)) {
                        if (metadata2 == null) {
                            metadata2 = new Vector();
                        }
                        newMetadata = Metadata.parse(parser);
                        if (metadata2 != null && newMetadata != null) {
                            metadata2.add(newMetadata);
                        }
                    }
                    // animation
                    else if (Animation2.isAnimationTag(tagName)) {
                        if (animations == null) {
                            animations = new Vector();
                        }
                        Animation2 newAnimations = Animation2.parse(parser);
                        if (animations != null && newAnimations != null) {
                            animations.add(newAnimations);
                        }
                    }

                    break;
                case XmlPullParser.END_TAG:
                    tagName = parser.getName();

                    if (tagName != null && tagName.equals(rootNodeName)) {
                        return; // if the end tag is identical with the root node name we recognized
                        // at the beginning of the node parsing we return the control back to the
                        // parent parser
                    }
                    break;
            }
            eventType = parser.next();
        }
    }

    /**
     * Fixed marker, whatever the attributes or children.
     */
    @Override
    public String getText() {
        return "<br>";
    }

}
