/*
 * Parses a TTML div element. The constructor marks the block as DIV and reads its timing, style
 * and common attributes and its metadata container. It then walks events: metadata children go to
 * metadataList, set animations to animations, and nested div or p blocks to children, in document
 * order. A nested div consumes its own end tag before returning, so this loop returns on the first
 * end tag named like this element.
 */
package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class Div extends Block {

    /**
     * Nested Div and Paragraph blocks in order; null when the div has none.
     */
    protected Vector children;

    public Div(XmlPullParser parser) throws IOException, XmlPullParserException {
        type = BlockType.DIV;

        // Captured before advancing; it is the stop condition for the loop.
        String rootNodeName = parser.getName();
        Metadata newMetadata;
        Animation2 newAnimations;

        parseAttributes(parser);

        metadata = (MetadataContainer) TtmlParserUtil.parseElement(parser, "http://www.w3.org/ns/ttml#metadata");

        int eventType = parser.next();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            String tagName;
            Block newBlock;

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
                    // block elements
                    else if (Block.isBlockTag(tagName)) {
                        if (this.children == null) {
                            this.children = new Vector();
                        }

                        // Never null here: isBlockTag admitted only div or p, and Block.parse
                        // always maps these to an object.
                        newBlock = Block.parse(parser);
                        this.children.add(newBlock);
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

}
