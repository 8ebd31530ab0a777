package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A span. Its text is all text content in document order, including nested inline text, and is not
 * trimmed.
 */
class Span extends InlineElement {
    protected Vector children;
    protected Vector inlines;
    protected Vector metadataList;
    private String text = "";

    public Span(XmlPullParser parser) throws IOException, XmlPullParserException {
        super(parser);
        String tag = parser.getName();
        parseAttributes(parser);
        // Reads metadata-namespace attributes again after parseAttributes, replacing the value the
        // super constructor set.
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
                        Metadata m = Metadata.parse(parser);
                        if (m != null) {
                            this.metadataList.add(m);
                        }
                    } else if (Animation2.isAnimationTag(name)) {
                        if (this.children == null) {
                            this.children = new Vector();
                        }
                        Animation2 c = Animation2.parse(parser);
                        if (c != null) {
                            this.children.add(c);
                        }
                    } else if (InlineElement.isInlineTag(name)) {
                        if (this.inlines == null) {
                            this.inlines = new Vector();
                        }
                        InlineElement i = InlineElement.parseInline(parser);
                        if (i != null) {
                            this.inlines.add(i);
                            // Nested inline text is appended where it occurs, so
                            // "a<span>b</span>c" gives "abc".
                            textSB.append(i.getText());
                        }
                    }
                }
            } else if (eventType != XmlPullParser.TEXT) {
                if (eventType == XmlPullParser.END_TAG) {
                    // Updated at every end tag, including nested ones. If the document ends first,
                    // text holds what was gathered up to the last end tag.
                    this.text = textSB.toString();
                    String name2 = parser.getName();
                    if (name2 != null && name2.equals(tag)) {
                        return;
                    }
                }
            } else {
                // Text is appended untrimmed, unlike Paragraph's joined text.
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
