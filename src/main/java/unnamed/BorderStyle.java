package unnamed;

/** A text span that draws a border of the given type, thickness and optional colour. */
public final class BorderStyle {
    public final int type;
    public final float thickness;
    public final boolean hasColor;
    public final int color;

    public BorderStyle(int type, float thickness, boolean hasColor, int color) {
        this.type = type;
        this.thickness = thickness;
        this.hasColor = hasColor;
        this.color = color;
    }
}
