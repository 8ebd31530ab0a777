/*
 * Reads namespaced attributes from the XmlPullParser's current start tag. getAttributeValueNs
 * returns one attribute value matched by local name, namespace or both. parseElement copies every
 * attribute in the element's own namespace into an AttributeMap subtype chosen by that namespace.
 */
package ini.dcm.mediaplayer.common.ttml;

import org.xmlpull.v1.XmlPullParser;

abstract class TtmlParserUtil {

    public static String getAttributeValueNs(XmlPullParser parser, String attrName, String namespace) {
        int attributeCount = parser.getAttributeCount();
        for (int i = 0; i < attributeCount; i++) {
            String localName = parser.getAttributeName(i);
            String currentNamespace = parser.getAttributeNamespace(i);
            // With no name given, the first attribute in the requested namespace wins; with
            // neither name nor namespace, the result is null at once.
            if (attrName == null) {
                if (namespace == null) {
                    return null;
                } else if (currentNamespace != null && currentNamespace.equals(namespace)) {
                    return parser.getAttributeValue(i);
                }
            } else if (localName != null && localName.equals(attrName)) {
                // A name match counts as found when either side lacks a namespace, so the
                // namespace filters only when both are present.
                if (namespace == null || currentNamespace == null) {
                    return parser.getAttributeValue(i);
                } else if (currentNamespace.equals(namespace)) {
                    return parser.getAttributeValue(i);
                }
            }
        }
        return null;
    }

    public static AttributeMap parseElement(XmlPullParser parser, String elementNamespace) {
        if (elementNamespace == null) {
            return null;
        }

        AttributeMap attributes = null;
        if (elementNamespace.equals("http://www.w3.org/ns/ttml")) {
            attributes = new RootContainer();
        }

        // Each namespace string can match at most one check, so this chain only picks the
        // container type; any other namespace returns null below.
        if (elementNamespace.equals("http://www.w3.org/ns/ttml#metadata")) {
            attributes = new MetadataContainer();
        } else if (elementNamespace.equals("http://www.w3.org/ns/ttml#styling")) {
            attributes = new TtmlStylingElement();
        }

        if (attributes == null) {
            return null;
        }

        int attributeCount = parser.getAttributeCount();

        for (int i = 0; i < attributeCount; i++) {
            String localName = parser.getAttributeName(i);
            String namespace = parser.getAttributeNamespace(i);

            // Only attributes in the element's own namespace are stored, keyed by local name;
            // others are skipped.
            if (namespace.equals(elementNamespace)) {
                attributes.put(localName, parser.getAttributeValue(i));
            }
        }
        // An element with no matching attributes yields null rather than an empty map.
        return attributes.size() == 0 ? null : attributes;
    }
}
