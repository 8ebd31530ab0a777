/*
 * Base class whose registerComponents hook does nothing unless a subclass overrides it.
 */
package unnamed;

import android.content.Context;

import com.bumptech.glide.Registry;

public abstract class AppGlideModule {

  public void registerComponents(
      Context context, com.bumptech.glide.a_2 glide, Registry registry) {
    // Empty by default.
  }

}
