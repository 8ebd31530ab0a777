/*
 * Holds one paragraph's spacing, alignment, indents and margin as plain values, set and read
 * through its accessors.
 */
package unnamed;

/** The paragraph settings held by a TextParagraphStyle span. A level of -1 means unset. */
public class ParagraphAttributes {
    /**
     * styleFlags, level, enabled and visible have only getters here, so they read back their
     * initial values: 0, -1, false and false.
     */
    private int styleFlags;
    private float lineSpacing;
    private int alignment;
    private int firstIndent;
    private float restIndent;
    private int leadingMargin;
    private int level = -1;
    private boolean enabled;
    private boolean visible;

    public int getStyleFlags() {
        return styleFlags;
    }

    public void setLineSpacing(float value) {
        lineSpacing = value;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    /**
     * One call replaces both indents: the first line's as an int and the following lines' as a
     * float.
     */
    public void setIndent(int first, float rest) {
        firstIndent = first;
        restIndent = rest;
    }

    public int getAlignment() {
        return alignment;
    }

    public void setLeadingMargin(int margin) {
        leadingMargin = margin;
    }

    public float getLineSpacingValue() {
        return lineSpacing;
    }

    public int getLevel() {
        return level;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isVisible() {
        return visible;
    }
}
