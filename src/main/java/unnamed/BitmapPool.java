/*
 * Contract for a pool of reusable Android bitmaps, looked up by width, height and config.
 */
package unnamed;

import android.graphics.Bitmap;

public interface BitmapPool 
{
    public abstract void trimMemory(int i);

    public abstract void clearMemory();

    public abstract void put(Bitmap bitmap);

    public abstract Bitmap get(int width, int height, Bitmap.Config config);

    public abstract Bitmap getDirty(int width, int height, Bitmap.Config config);
}
