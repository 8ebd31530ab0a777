package unnamed;

import android.graphics.Rect;

/**
 * One tile of a page image: the region of the image it covers, where it is drawn from its texture
 * and to the page, and its texture size. The base tile covers the whole image at low resolution.
 */
public final class Tile {
    public final String key;
    public final int size;
    public final Rect rect;
    public final Rect bounds;
    public final Rect displayRect;
    public final Rect textureRect;
    public final boolean isBase;

    /** A grid tile: its source region, scaled region, and both with inner edges inset. */
    public Tile(String key, int size, Rect rect, Rect scaledRect, Rect displayRect, Rect textureRect, boolean isBase) {
        this.key = key;
        this.size = size;
        this.rect = rect;
        this.bounds = rect;
        this.displayRect = displayRect;
        this.textureRect = textureRect;
        this.isBase = isBase;
    }

    /** The base tile: the whole image drawn from textureRect of one texture of the given size. */
    public Tile(String key, int size, Rect imageRect, Rect textureRect) {
        this(key, size, imageRect, textureRect, imageRect, textureRect, true);
    }
}
