/*
 * Offers a shared ResourceTransformation that returns the given resource untouched at any
 * requested size and adds nothing to the disk cache key, so applying it changes neither output nor
 * key.
 */
package unnamed;

import android.content.Context;

import java.security.MessageDigest;

public final class IdentityTransformation implements ResourceTransformation {

  public static final ResourceTransformation instance = new IdentityTransformation();

  public static IdentityTransformation getInstance() {
    return (IdentityTransformation) instance;
  }

  @Override public RecyclableResource transform(Context context, RecyclableResource resource, int outWidth, int outHeight) {
    return resource;
  }

  @Override public void updateDiskCacheKey(MessageDigest messageDigest) {
    // do nothing.
  }
}
