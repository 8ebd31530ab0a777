package unnamed;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * An image shown in place of a page that failed to load, kept as a texture.
 */
public class ErrorImage extends Texture {
    public ErrorImage(Bitmap bitmap) {
        super(bitmap);
    }

    public PageSize getSize() {
        return new PageSize(getBitmap().getWidth(), getBitmap().getHeight());
    }

    /** Draws the whole image with its top left at (x, y), at its size times scale. */
    public boolean drawAt(Canvas2 canvas, float x, float y, float scale) {
        int w = getBitmap().getWidth();
        int h = getBitmap().getHeight();
        return canvas.drawTexture(getTextureId(), w, h, new Rect(0, 0, w, h), x, y, scale);
    }

    /**
     * Draws the image centred in a page rectangle (page pixels) whose origin is at (x, y) and
     * which is drawn at the given scale; the image keeps its aspect ratio.
     */
    public boolean drawInRect(Canvas2 canvas, Rect bounds, float x, float y, float scale) {
        PageSize size = getSize();
        float fit = Math.min(bounds.width() / (float) size.width, bounds.height() / (float) size.height);
        float left = bounds.left + (bounds.width() - size.width * fit) / 2f;
        float top = bounds.top + (bounds.height() - size.height * fit) / 2f;
        return drawAt(canvas, x + left * scale, y + top * scale, fit * scale);
    }
}
