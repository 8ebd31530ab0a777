package ini.dcm.mediaplayer.common.ttml;

/**
 * A run of character data. The indices name the metadata, animation and inline child that came
 * last before the text in its parent, -1 when none did.
 */
class TextNode {
    protected final String text;
    protected final int metadataIndex;
    protected final int animationIndex;
    protected final int inlineIndex;

    public TextNode(String text) {
        this(text, -1, -1, -1);
    }

    public TextNode(String text, int metadataIndex, int animationIndex, int inlineIndex) {
        this.text = text;
        this.metadataIndex = metadataIndex;
        this.animationIndex = animationIndex;
        this.inlineIndex = inlineIndex;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
