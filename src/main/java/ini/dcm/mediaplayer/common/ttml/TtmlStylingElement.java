package ini.dcm.mediaplayer.common.ttml;

/**
 * Attributes of an element in the TTML styling namespace.
 */
class TtmlStylingElement extends AttributeMap {

    public TtmlStylingElement() {
        super();
    }
}
