/*
 * Tests whether an arbitrary object is an Android ForegroundServiceStartNotAllowedException; it
 * returns false for null and for any other type.
 */
package unnamed;

import android.app.ForegroundServiceStartNotAllowedException;

public abstract class ForegroundServiceHelper {
  public static boolean isForegroundStartNotAllowed(Object exception)
  {
    return exception instanceof ForegroundServiceStartNotAllowedException;
  }
}
