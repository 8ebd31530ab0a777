package unnamed;

/**
 * Texture filter for Renderer.setPaint; the ordinal is written into the render command stream.
 */
public enum FilterType {
    NEAREST,
    LINEAR
}
