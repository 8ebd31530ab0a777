/*
 * An empty AttributeMap subtype that metadata-namespace attribute maps are cast to.
 */
package ini.dcm.mediaplayer.common.ttml;

class MetadataContainer extends AttributeMap {
    public MetadataContainer() {
    }
}
