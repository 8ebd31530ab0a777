package unnamed;

/** A text span that outlines the glyphs; type 1 carries thickness, blur and colour. */
public final class TextOutlineStyle {
    public final int type;
    public final float thickness;
    public final float blur;
    public final boolean hasColor;
    public final int color;

    public TextOutlineStyle(int type, float thickness, float blur, boolean hasColor, int color) {
        this.type = type;
        this.thickness = thickness;
        this.blur = blur;
        this.hasColor = hasColor;
        this.color = color;
    }
}
