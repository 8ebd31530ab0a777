package unnamed;

/**
 * Text layout margins of the reader, in pixels.
 */
public class TextSettings {
    public float top;
    public float bottom;
    public float left;
    public float right;
}
