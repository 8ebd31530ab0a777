package unnamed

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * Decodes an image file for a view of [width] x [height]: the image is read at the largest
 * power-of-two reduction that still covers that size, so a large thumbnail does not fill memory.
 */
class BitmapDecoder2(private val path: String, private val width: Int, private val height: Int) {
    fun decode(): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        var sampleSize = 1
        if (width > 0 && height > 0) {
            while (bounds.outWidth / (sampleSize * 2) >= width && bounds.outHeight / (sampleSize * 2) >= height) {
                sampleSize *= 2
            }
        }
        return BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sampleSize })
    }
}
