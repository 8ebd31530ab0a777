package ini.dcm.mediaplayer.common.ttml;

import org.xmlpull.v1.XmlPullParser;

abstract class TtmlParserUtil {

    public static String getAttributeValueNs(XmlPullParser parser, String attrName, String namespace) {
        int attributeCount = parser.getAttributeCount();
        for (int i = 0; i < attributeCount; i++) {
            String localName = parser.getAttributeName(i);
            String currentNamespace = parser.getAttributeNamespace(i);
            if (attrName == null) {
                if (namespace == null) {
                    return null;
                } else if (currentNamespace != null && currentNamespace.equals(namespace)) {
                    return parser.getAttributeValue(i);
                }
            } else if (localName != null && localName.equals(attrName)) {
                if (namespace == null || currentNamespace == null) {
                    return parser.getAttributeValue(i);
                } else if (currentNamespace.equals(namespace)) {
                    return parser.getAttributeValue(i);
                }
            }
        }
        return null;
    }

    public static AttributeMap parseElement(XmlPullParser parser, String namespacex) {
        if (namespacex == null) {
            return null;
        }

        AttributeMap e = null;
        if (namespacex.equals("http://www.w3.org/ns/ttml")) {
            e = new RootContainer();
        }

        if (namespacex.equals("http://www.w3.org/ns/ttml#metadata")) {
            e = new MetadataContainer();
        } else if (namespacex.equals("http://www.w3.org/ns/ttml#styling")) {
            e = new TtmlStylingElement();
        }

        if (e == null) {
            return null;
        }

        int attributeCount = parser.getAttributeCount();

        for (int i = 0; i < attributeCount; i++) {
            String localName = parser.getAttributeName(i);
            String namespace = parser.getAttributeNamespace(i);

            if (namespace.equals(namespacex)) {
                e.put(localName, parser.getAttributeValue(i));
            }
        }
        return e.size() == 0 ? null : e;
    }
}
