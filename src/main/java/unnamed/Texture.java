package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * A bitmap kept as a GL texture: loaded (uploaded) and released on the renderer's thread.
 */
public class Texture {
    private final Bitmap bitmap;
    private final int[] textureId = new int[1];

    public Texture(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** A canvas that draws into the bitmap (before it is loaded). */
    public Canvas getCanvas() {
        return new Canvas(bitmap);
    }

    /** The GL texture id, or 0 while not loaded. */
    public int getTextureId() {
        return textureId[0];
    }

    public void load() {
        TileUtils.uploadTexture(textureId, 0, bitmap);
    }

    public void release() {
        TileUtils.deleteTexture(textureId, 0);
    }

    public static void loadAll(Texture[] textures) {
        if (textures != null) {
            for (Texture texture : textures) {
                // A view with no indicator or error image yet passes a null entry.
                if (texture != null) {
                    texture.load();
                }
            }
        }
    }

    public static void releaseAll(Texture[] textures) {
        if (textures != null) {
            for (Texture texture : textures) {
                if (texture != null) {
                    texture.release();
                }
            }
        }
    }
}
