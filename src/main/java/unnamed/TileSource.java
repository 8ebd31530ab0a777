package unnamed;

/**
 * A tile size level: the edge, in pixels, of the square textures that page images are cut into.
 */
public enum TileSource {
    SMALL(256),
    LARGE(512);

    public final int size;

    TileSource(int size) {
        this.size = size;
    }
}
