package unnamed;

import android.graphics.Rect;

/**
 * Helpers for calculating sample sizes and scaled bounds of bitmaps.
 */
public abstract class SampleSizeUtils {
    /**
     * Determine the corresponding sample size for a given bitmap. This just means how much to reduce
     * the dimensions so that we minimize the amount of bitmap initialization we do.
     *
     * @param sourceSize The original dimensions of the bitmap
     * @param targetSize the dimensions into which we wish to fit this bitmap into.
     *
     * @return An appropriate sample size to scale the bitmap
     */
    public static int calculateInSampleSize(Rect sourceSize, Rect targetSize) {
        int width = sourceSize.width();
        int height = sourceSize.height();
        return calculateInSampleSize(width, height, targetSize.width(), targetSize.height());
    }

    /**
     * Example: fitting 4000x3000 into 1000x1000 gives scales 4.0 and 3.0. The smaller is 3.0, so
     * the result is 2. Any scale below 2 gives 1.
     */
    public static int calculateInSampleSize(
            int originalWidth, int originalHeight, int requestedWidth, int requestedHeight) {
        // Largest power of two not above the smaller scale factor, starting at 1.
        float minScaleFactor = Math.min((float) originalWidth / requestedWidth, (float) originalHeight / requestedHeight);

        float factor = 1f;
        while (factor * 2f <= minScaleFactor) {
            factor *= 2f;
        }
        return (int) factor;
    }

    /**
     * Returns true if the target has no offset and the source is an exact power-of-two multiple of
     * the target in both dimensions.
     *
     * @param sourceRect The source and encoded dimensions of the Bitmap.
     * @param targetRect The final dimensions of the Bitmap.
     */
    public static boolean isExactScale(Rect sourceRect, Rect targetRect) {
        // A target with an offset is never treated as an exact scale.
        if (targetRect.left != 0 || targetRect.top != 0) {
            return false;
        }

        int widthRemainder = sourceRect.width() % targetRect.width();
        int heightRemainder = sourceRect.height() % targetRect.height();
        int widthFactor = sourceRect.width() / targetRect.width();
        int heightFactor = sourceRect.height() / targetRect.height();
        // Example: 800x600 onto 200x150 gives 4 in both directions, so it is exact. Onto 100x100
        // the factors are 8 and 6, so it is not.
        return widthRemainder == 0
                && heightRemainder == 0
                && widthFactor == heightFactor
                && isPowerOfTwo(widthFactor);
    }

    /**
     * Returns the given size unchanged if it fits inside the bounds, otherwise a scaled version that fits.
     */
    public static Rect clampToBounds(int width, int height, int maxWidth, int maxHeight) {
        // A size that already fits is returned unchanged at the origin and is never enlarged.
        if (width <= maxWidth && height <= maxHeight) {
            return new Rect(0, 0, width, height);
        }
        return SampleSizeUtils.fitWithin(width, height, maxWidth, maxHeight);
    }

    /**
     * Returns a new {@link Rect} containing the largest scaled version of originalWidth *
     * originalHeight that will fit inside maxWidth x maxHeight.
     *
     * <p>The returned Rect's width and height are at least 1.
     *
     * @param originalWidth The width of the original data.
     * @param originalHeight The height of the original data.
     * @param maxWidth The maximum width of the destination.
     * @param maxHeight The maximum height of the destination.
     */
    public static Rect fitWithin(int originalWidth, int originalHeight, int maxWidth, int maxHeight) {
        double widthPercentage = originalWidth / (double) maxWidth;
        double heightPercentage = originalHeight / (double) maxHeight;
        // Dividing by the larger ratio keeps both sides within bounds and keeps the aspect ratio.
        // Example: 4000x3000 into 1000x1000 divides by 4 and gives 1000x750.
        double percentToReduceBy = Math.max(widthPercentage, heightPercentage);
        // Smaller inputs are scaled up: 100x50 into 400x400 gives 400x200. Results are truncated,
        // not rounded.
        int width = (int) (originalWidth / percentToReduceBy);
        int height = (int) (originalHeight / percentToReduceBy);
        // Never return a zero-sized dimension.
        if (width == 0) {
            width = 1;
        }
        if (height == 0) {
            height = 1;
        }
        return new Rect(0, 0, width, height);
    }

    public static boolean isPowerOfTwo(int value) {
        // value & (value - 1) clears the lowest set bit, which leaves zero only for powers of two;
        // 0 and negatives are excluded first.
        return value >= 1 && (value & (value - 1)) == 0;
    }
}
