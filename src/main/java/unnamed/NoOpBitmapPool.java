/*
 * Bitmap handling that keeps nothing: c recycles the bitmap it is given, d and e both allocate a
 * new bitmap, and a and b do nothing.
 */
package unnamed;

import android.graphics.Bitmap;

public class NoOpBitmapPool implements r8 {

  @Override
  public void a(int level) {

  }

  @Override
  public void b() {

  }

  @Override
  public void c(Bitmap bitmap) {
    bitmap.recycle();
  }

  @Override
  public Bitmap d(int width, int height, Bitmap.Config config) {
    return Bitmap.createBitmap(width, height, config);
  }

  @Override
  public Bitmap e(int width, int height, Bitmap.Config config) {
    return d(width, height, config);
  }
}
