package unnamed;

/**
 * A page size after scaling to the view, in (fractional) pixels.
 */
public final class ScaledSize {
    public final float width;
    public final float height;

    public ScaledSize(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
