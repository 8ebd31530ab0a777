/*
 * Methods for initializing a capsule, choosing and fetching a reader by serial, starting a capsule
 * with a license callback, and stopping.
 */
package unnamed;

import android.app.Activity;

import jp.co.ralbedor.android.cypherdrm.capsule.CapsuleServiceInfo;
import jp.co.ralbedor.android.cypherdrm.capsule.reader.ContentReader;

public interface CapsuleController {
  void initialize();

  void selectReader(int serial);

  ContentReader getReader(int serial);

  void startCapsule(CapsuleServiceInfo info, Activity activity, LicenseCallback2 callback);

  void stop();
}
