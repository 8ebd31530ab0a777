/*
 * Wraps a FileHandle in a PackageContent that startCapsule creates, then forwards reader open and
 * close calls to it. Before startCapsule runs, getReader returns null and selectReader does
 * nothing.
 */
package unnamed;

import jp.co.ralbedor.android.cypherdrm.capsule.util.CapsuleErrorCode;
import android.app.Activity;

import jp.co.ralbedor.android.cypherdrm.CypherDrmManager;
import jp.co.ralbedor.android.cypherdrm.FileHandle;
import jp.co.ralbedor.android.cypherdrm.capsule.CapsuleServiceInfo;
import jp.co.ralbedor.android.cypherdrm.capsule.pkg.PackageContent;
import jp.co.ralbedor.android.cypherdrm.capsule.reader.ContentReader;

public class DrmContentHolder2 implements CapsuleController {
  public FileHandle fileHandle;
  public PackageContent packageContent = null;

  public DrmContentHolder2(FileHandle fileHandle) {
    this.fileHandle = fileHandle;
  }

  @Override
  public void initialize() {
    if (packageContent != null) {
      packageContent.release();
    }
  }

  @Override
  public synchronized ContentReader getReader(int arrayIndex) {
    if (packageContent == null) {
      return null;
    }
    return packageContent.openReader(arrayIndex);
  }

  @Override
  public synchronized void selectReader(int arrayIndex) {
    if (packageContent == null) {
      return;
    }
    packageContent.closeReader(arrayIndex);
  }

  @Override
  public void startCapsule(CapsuleServiceInfo serviceInfo, Activity activity, LicenseCallback2 licenseCallback) {
    if (!CypherDrmManager.isUseJni()) {
      // Without JNI support the callback gets error code 4 and a null second argument, and no
      // PackageContent is created.
      licenseCallback.onResult(new DrmError(4, CapsuleErrorCode.getMessageString(4)), null);
      return;
    }

    packageContent = new PackageContent(fileHandle);
    // A null serviceInfo is replaced by a default CapsuleServiceInfo.
    if (serviceInfo == null) {
      packageContent.setServiceInfo(new CapsuleServiceInfo());
    } else {
      packageContent.setServiceInfo(serviceInfo);
    }
    packageContent.setActivity(activity);
    packageContent.setListener(licenseCallback);
    // Service info, activity and listener are all set before open is called.
    packageContent.open();
  }

  @Override
  public void stop() {
    // Works on a fresh PackageContent for the same file, not on the field that startCapsule set.
    PackageContent pc = new PackageContent(fileHandle);
    pc.validate();
    pc.release();
  }
}
