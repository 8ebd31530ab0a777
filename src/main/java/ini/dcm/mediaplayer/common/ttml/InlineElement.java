/*
 * Base for the two inline children of text blocks, span and br, which each give their text through
 * getText. Callers test a start tag's name with isInlineTag, then call parseInline to build the
 * matching subclass. The constructor first reads the element's metadata-namespace attributes.
 */
package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

abstract class InlineElement extends TimedElement {
    protected MetadataContainer metadata;

    public abstract String getText();

    public InlineElement(XmlPullParser parser) {
        this.metadata = (MetadataContainer) TtmlParserUtil.parseElement(parser, "http://www.w3.org/ns/ttml#metadata");
    }

    /**
     * tag must not be null; every caller checks getName for null before calling this.
     */
    public static boolean isInlineTag(String tag) {
        return tag.equals("span") || tag.equals("br");
    }

    public static InlineElement parseInline(XmlPullParser parser) throws IOException, XmlPullParserException {
        String tag = parser.getName();
        if (tag != null) {
            if (tag.equals("span")) {
                return new Span(parser);
            }
            if (tag.equals("br")) {
                return new Br(parser);
            }
        }
        // Any other name, or a null name, gives null, and callers drop it.
        return null;
    }
}
