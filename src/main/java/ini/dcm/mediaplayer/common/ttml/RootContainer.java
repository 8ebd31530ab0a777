/*
 * An empty AttributeMap subtype that TtmlDocument casts the tt element's TTML-namespace attribute
 * map to.
 */
package ini.dcm.mediaplayer.common.ttml;

class RootContainer extends AttributeMap {
    public RootContainer() {
    }
}
