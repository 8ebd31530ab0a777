/*
 * Builds a MediaDrm.SessionException from an error code and diagnostic text.
 */
package unnamed;

import android.media.MediaDrm;

public abstract class SessionErrorFactory {
  public static MediaDrm.SessionException createSessionException(int errorCode, String
   diagnosticInfo) {
    return new MediaDrm.SessionException(errorCode, diagnosticInfo);
  }
}
