/*
 * Parses one TTML p element in a single pass into its text, its inline children and its raw text
 * runs. Metadata and animation children go into the lists it inherits from Block. Child parsers
 * consume their own subtrees, so only the paragraph's direct text and its own end tag reach this
 * loop. Each run is tagged with the index of the latest metadata, animation and inline child seen
 * before it, which ties the text back to those lists.
 */
package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A p block. text joins text runs and inline-child text in document order, trimmed at the end tag,
 * and runs keeps each raw text node.
 */
class Paragraph extends Block {
    private String text;
    /**
     * Span and br children in document order; the inline index stored in each run points into this
     * vector.
     */
    protected Vector inlines;
    protected Vector runs;

    public String getText() {
        return this.text;
    }

    /**
     * The parser must be on the p start tag. On return it sits on the matching end tag, so the
     * caller's next() moves past the paragraph.
     */
    public Paragraph(XmlPullParser parser) throws IOException, XmlPullParserException {
        this.type = Block.BlockType.P;
        String tag = parser.getName();
        // Attributes can be read only on the start tag, so they and the metadata map are taken
        // before the first next().
        parseAttributes(parser);
        this.metadata = (MetadataContainer) TtmlParserUtil.parseElement(parser, "http://www.w3.org/ns/ttml#metadata");
        this.text = "";
        // event types: 1 = END_DOCUMENT, 2 = START_TAG, 3 = END_TAG, 4 = TEXT
        int eventType = parser.next();
        // Each index holds the position of the newest entry in its list, and is -1 until one is
        // added. For text A, then a span holding b, then text C: run A records inline index -1,
        // the span lands at index 0, and run C records 0.
        int metadataIndex = -1;
        int animationIndex = -1;
        int inlineIndex = -1;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name != null) {
                    if (Metadata.isMetadataTag(name)) {
                        if (this.metadataList == null) {
                            this.metadataList = new Vector();
                        }
                        Metadata metadataItem = Metadata.parse(parser);
                        if (!(this.metadataList == null || metadataItem == null)) {
                            this.metadataList.add(metadataItem);
                            metadataIndex = this.metadataList.size() - 1;
                        }
                    } else if (Animation2.isAnimationTag(name)) {
                        if (this.animations == null) {
                            this.animations = new Vector();
                        }
                        Animation2 animation = Animation2.parse(parser);
                        if (!(this.animations == null || animation == null)) {
                            this.animations.add(animation);
                            animationIndex = this.animations.size() - 1;
                        }
                    } else if (InlineElement.isInlineTag(name)) {
                        if (this.inlines == null) {
                            this.inlines = new Vector();
                        }
                        // The span or br consumes its whole subtree. Its inner text therefore
                        // arrives only once, through getText, and never as a TEXT event in this
                        // loop.
                        InlineElement inline = InlineElement.parseInline(parser);
                        if (!(this.inlines == null || inline == null)) {
                            this.inlines.add(inline);
                            inlineIndex = this.inlines.size() - 1;
                            // Inline and direct text are appended as they are, so " Hello "
                            // followed by a span with "world" gives "Hello world".
                            this.text += inline.getText();
                        }
                    }
                }
            } else if (eventType != XmlPullParser.TEXT) {
                if (eventType == XmlPullParser.END_TAG) {
                    String endName = parser.getName();
                    if (endName != null && endName.equals(tag)) {
                        // Only the outer ends of the joined text are trimmed; spacing between runs
                        // is kept, and the runs stay raw. If the document ends before this tag,
                        // text is left untrimmed.
                        this.text = this.text.trim();
                        return;
                    }
                }
            } else {
                if (this.runs == null) {
                    this.runs = new Vector();
                }
                // next() reports whitespace between tags as TEXT as well, so whitespace-only runs
                // are recorded and joined into text too.
                TextNode run = new TextNode(parser.getText(), metadataIndex, animationIndex, inlineIndex);
                this.runs.add(run);
                String previousText = this.text;
                StringBuilder sb = new StringBuilder();
                sb.append(previousText);
                sb.append(parser.getText());
                this.text = sb.toString();
            }
            eventType = parser.next();
        }
    }

    @Override
    public String toString() {
        // When either time is set, the result starts with a prefix: an opening bracket, begin and
        // end written back to back, a closing bracket and a space. The text follows. The inlines
        // and runs branches are reached only when text is null.
        String s = "";
        if (!(this.begin == null && this.end == null)) {
            StringBuilder sb = new StringBuilder();
            sb.append(s);
            s = sb.toString() + "[";
            if (this.begin != null) {
                StringBuilder sb2 = new StringBuilder();
                sb2.append(s);
                sb2.append(this.begin);
                s = sb2.toString();
            }
            if (this.end != null) {
                StringBuilder sb3 = new StringBuilder();
                sb3.append(s);
                sb3.append(this.end);
                s = sb3.toString();
            }
            StringBuilder sb4 = new StringBuilder();
            sb4.append(s);
            sb4.append("] ");
            s = sb4.toString();
        }
        if (this.text != null) {
            StringBuilder sb5 = new StringBuilder();
            sb5.append(s);
            sb5.append(this.text);
            return sb5.toString();
        } else if (this.inlines != null) {
            StringBuilder sb6 = new StringBuilder();
            sb6.append(s);
            sb6.append(this.inlines.toString());
            return sb6.toString();
        } else if (this.runs == null) {
            return "<empty>";
        } else {
            StringBuilder sb7 = new StringBuilder();
            sb7.append(s);
            sb7.append(this.runs.toString());
            return sb7.toString();
        }
    }
}
