// Stand-in for the software PlayReady ExoMediaDrm of the proprietary PlayReady SDK (the
// com.inisoft.playready engine with its reference-time clock and device store). That engine is
// served by no registry, so here it is never available: isAvailable() and isInitialized() are
// false and newInstance() refuses, and the player keeps to the platform MediaDrm (Widevine, or
// PlayReady where the device has it).
package unnamed;

import android.content.Context;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;

import java.util.UUID;

public abstract class ReferenceTimeMediaDrm implements ExoMediaDrm {

    public static boolean isAvailable() {
        return false;
    }

    public static boolean isInitialized() {
        return false;
    }

    public static void initialize(Context context, String libraryPath) {
        throw new IllegalStateException("software PlayReady is not available");
    }

    public static ReferenceTimeMediaDrm newInstance(UUID uuid) throws UnsupportedDrmException {
        throw new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME);
    }

    public abstract void cleanup();

    public abstract void deleteLicense(byte[] sessionId, byte[] keyId);

    public abstract void deleteStorage(int flags);

    public abstract DrmLicenseInfo queryLicense(byte[] sessionId, byte[] keyId);
}
