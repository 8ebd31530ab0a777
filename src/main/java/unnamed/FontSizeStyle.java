package unnamed;

/** A text span that sets the font size of its range. */
public final class FontSizeStyle {
    public final float fontSize;

    public FontSizeStyle(float fontSize) {
        this.fontSize = fontSize;
    }
}
