/*
 * Base for block-level timed elements; parse reads the current tag name and builds a Div for div
 * or a Paragraph for p, and returns null for any other or missing name.
 */
package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

abstract class Block extends TimedElement {

    public Block() {
    }

    public static enum BlockType {
        DIV, P
    }

    protected BlockType type;
    protected MetadataContainer metadata;
    protected Vector metadataList;
    protected Vector animations;

    /**
     * Exact, case-sensitive match, and tag must not be null. Div checks this before calling
     * Block.parse, so that call never gets null back.
     */
    public static boolean isBlockTag(String tag) {
        return (tag.equals("div"))
                || (tag.equals("p"));
    }

    public static Block parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        Block parsedBlock;

        String tagName = parser.getName();

        if (tagName == null) {
            return null;
        }

        if (tagName.equals("div")) {
            parsedBlock = new Div(parser);
        } else if (tagName.equals("p")) {
            parsedBlock = new Paragraph(parser);
        } else {
            return null;
        }

        return parsedBlock;
    }
}
