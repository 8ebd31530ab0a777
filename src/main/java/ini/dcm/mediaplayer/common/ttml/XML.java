/*
 * Base for the TTML node classes: parseCommonAttributes reads xml:lang into a Language and
 * xml:space into Space from the XML namespace, and getLanguage returns the language or null.
 */
package ini.dcm.mediaplayer.common.ttml;

import org.xmlpull.v1.XmlPullParser;

abstract class XML {

    public static enum Space {
        DEFAULT, PRESERVE
    }

    protected Language language;
    protected Space space;

    /**
     * Inner class, so each Language belongs to an XML instance.
     */
    public class Language {
        public String value;

        public Language(String value) {
            this.value = value;
        }

        public String getValue() {
            // An empty language string reads as null, the same as having no xml:lang.
            if (value != null && value.length() <= 0) {
                return null;
            }
            return value;
        }
    }

    public XML() {
    }

    public void parseCommonAttributes(XmlPullParser parser) {
        String lang = TtmlParserUtil.getAttributeValueNs(parser, "lang", "http://www.w3.org/XML/1998/namespace");

        if (lang != null) {
            language = new Language(lang);
        }

        TtmlParserUtil.getAttributeValueNs(parser, "id", "http://www.w3.org/XML/1998/namespace");
        String lxdsp = TtmlParserUtil.getAttributeValueNs(parser, "space",
                "http://www.w3.org/XML/1998/namespace");

        // Only default and preserve are recognized; any other value leaves space unchanged.
        if (lxdsp != null) {
            if (lxdsp.equals("default")) {
                space = Space.DEFAULT;
            } else if (lxdsp.equals("preserve")) {
                space = Space.PRESERVE;
            }
        }
    }

    public String getLanguage() {
        return language == null ? null : language.getValue();
    }
}
