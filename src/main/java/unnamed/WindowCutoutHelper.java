package unnamed;

import android.view.WindowManager;

/**
 * Helper class for {@link WindowManager.LayoutParams#layoutInDisplayCutoutMode}.
 *
 */
public abstract class WindowCutoutHelper {

  /**
   * Sets {@link WindowManager.LayoutParams#layoutInDisplayCutoutMode} to the given value. The value
   * must be one of {@link WindowManager.LayoutParams#LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT},
   * {@link WindowManager.LayoutParams#LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES}, {@link
   * WindowManager.LayoutParams#LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER}, {@link
   * WindowManager.LayoutParams#LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS}
   */
  public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams layoutParams, int layoutInDisplayCutoutMode) {
    // The value is assigned unchecked. This field exists only on platform releases that support
    // display cutouts, so callers must keep older releases away from it.
    layoutParams.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode;
    }
}
