/*
 * Parses a TTML agent metadata element from an XmlPullParser positioned on its start tag. The
 * static parse creates the object and runs parseContent, which records the agent's common
 * attributes and type and then walks events. Each name child becomes a NameMetadata appended to
 * names. Each tag ending in actor becomes the single actor, so a later one replaces an earlier
 * one. Walking stops at the end tag whose name equals the agent's own, leaving the parser there
 * for the calling parser.
 */
package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class AgentMetadata extends Metadata {
    protected String type;
    protected Vector names;
    protected Metadata actor;

    public AgentMetadata() {

    }

    public class NameMetadata extends Metadata {
        public String type;
        public TextNode text;

        /**
         * Advances exactly one event past the name start tag: a TEXT event becomes text, and
         * anything else (such as the END_TAG of an empty name) is consumed while text stays null.
         */
        public NameMetadata(XmlPullParser parser) throws IOException, XmlPullParserException {
            metadataType = MetaDataType.NAME;
            parseCommonAttributes(parser);
            type = TtmlParserUtil.getAttributeValueNs(parser, "type", null);

            int eventType = parser.next();
            if (eventType == XmlPullParser.TEXT) {
                text = new TextNode(parser.getText());
            }
        }
    };

    public class ActorMetadata extends Metadata {
        public String agent;

        /**
         * Reads attributes only and does not move the parser, so the actor's own end tag is left
         * for the outer loop, where it does not match the root name and is passed over.
         */
        public ActorMetadata(XmlPullParser parser) {
            metadataType = MetaDataType.ACTOR;
            parseCommonAttributes(parser);
            agent = TtmlParserUtil.getAttributeValueNs(parser, "agent", null);
        }
    };

    public static AgentMetadata parse(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        AgentMetadata metaData = new AgentMetadata();
        metaData.parseContent(parser);
        return metaData;
    }

    private void parseContent(XmlPullParser parser) throws IOException, XmlPullParserException {

        // Captured before the first next(), while the parser still reports the agent tag; it is
        // the stop condition for the loop below.
        String rootNodeName = parser.getName();
        metadataType = MetaDataType.AGENT;

        parseCommonAttributes(parser);

        type = TtmlParserUtil.getAttributeValueNs(parser, "type", null);

        // agent nodes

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

                    /// Name
                    if (tagName.equals("name")) {
                        if (names == null) {
                            this.names = new Vector();
                        }
                        NameMetadata newName = new NameMetadata(parser);
                        if (this.names != null) {
                            this.names.add(newName);
                        }

                    }
                    // actor
                    else if (tagName.endsWith("actor")) {
                        actor = new ActorMetadata(parser);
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
