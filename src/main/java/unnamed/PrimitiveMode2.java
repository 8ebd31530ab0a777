package unnamed;

/**
 * How Renderer.drawImage joins vertices; the ordinal is written into the render command stream.
 */
public enum PrimitiveMode2 {
    TRIANGLE_STRIP
}
