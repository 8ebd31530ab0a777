package unnamed;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Readies a decoded tile bitmap before it is handed to the renderer for upload.
 */
public final class BitmapUtils {
    private BitmapUtils() {
    }

    /** area is the part of the bitmap that the decoder filled. */
    public static void prepare(Bitmap bitmap, Rect area) {
        bitmap.prepareToDraw();
    }
}
