/*
 * Parses a TTML span into its joined text, its nested span and br children, its animations and its
 * metadata items, in one pass over the parser events. Nested inlines parse themselves and hand
 * back their text through getText, so the text builds up recursively. The constructor must start
 * on the span start tag and leaves the parser on the matching end tag.
 */
package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class Span extends InlineElement {
    protected Vector children;
    protected Vector inlines;
    protected Vector metadataList;
    /**
     * Stays empty if the document ends before any end tag is reached.
     */
    private String text = "";

    public Span(XmlPullParser parser) throws IOException, XmlPullParserException {
        // The super constructor and the two lines below read the attributes and the metadata map
        // while the parser is still on the start tag, before the first next().
        super(parser);
        String tag = parser.getName();
        parseAttributes(parser);
        this.metadata = (MetadataContainer) TtmlParserUtil.parseElement(parser, "http://www.w3.org/ns/ttml#metadata");
        StringBuilder textSB = new StringBuilder();
        // event types: 1 = END_DOCUMENT, 2 = START_TAG, 3 = END_TAG, 4 = TEXT
        int eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name != null) {
                    if (Metadata.isMetadataTag(name)) {
                        if (this.metadataList == null) {
                            this.metadataList = new Vector();
                        }
                        Metadata metadataItem = Metadata.parse(parser);
                        if (metadataItem != null) {
                            this.metadataList.add(metadataItem);
                        }
                    } else if (Animation2.isAnimationTag(name)) {
                        if (this.children == null) {
                            this.children = new Vector();
                        }
                        Animation2 animation = Animation2.parse(parser);
                        if (animation != null) {
                            this.children.add(animation);
                        }
                    } else if (InlineElement.isInlineTag(name)) {
                        if (this.inlines == null) {
                            this.inlines = new Vector();
                        }
                        InlineElement inline = InlineElement.parseInline(parser);
                        if (inline != null) {
                            this.inlines.add(inline);
                            // For text x, then a nested span holding y, then text z, the result is
                            // xyz. The nested span consumes its own events, so y is not added
                            // twice.
                            textSB.append(inline.getText());
                        }
                    }
                }
            } else if (eventType != XmlPullParser.TEXT) {
                if (eventType == XmlPullParser.END_TAG) {
                    // text is refreshed at every end tag, including those of metadata or animation
                    // children. Its final value is therefore the buffer as it stood at the span's
                    // own end tag.
                    this.text = textSB.toString();
                    String endName = parser.getName();
                    if (endName != null && endName.equals(tag)) {
                        return;
                    }
                }
            } else {
                // Text is appended untrimmed, as in Paragraph's joined text.
                textSB.append(parser.getText());
            }
            eventType = parser.next();
        }
    }

    @Override
    public String getText() {
        return this.text;
    }
}
