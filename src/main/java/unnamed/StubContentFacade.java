package unnamed;

import android.app.Activity;

import java.io.File;

import jp.co.ralbedor.android.cypherdrm.capsule.CapsuleServiceInfo;
import jp.co.ralbedor.android.cypherdrm.capsule.reader.ContentReader;

/**
 * The content of DrmManager's test mode: it holds no licence, so starting it reports licence
 * not found (1209) and it gives no reader.
 */
public class StubContentFacade implements CapsuleController {
    /** Test mode's stand-in for a missing certificate session id. */
    public static boolean sessionIdEmpty = false;

    public final File file;

    public StubContentFacade(File file) {
        this.file = file;
    }

    /** Null when the file is missing or empty, as for the library's facade. */
    public static CapsuleController create(File file) {
        if (file == null || !file.isFile() || file.length() == 0) {
            return null;
        }
        return new StubContentFacade(file);
    }

    @Override
    public void initialize() {
    }

    @Override
    public void selectReader(int serial) {
    }

    @Override
    public ContentReader getReader(int serial) {
        return null;
    }

    @Override
    public void startCapsule(CapsuleServiceInfo info, Activity activity, LicenseCallback2 callback) {
        if (callback != null) {
            callback.onResult(new DrmError(1209, "no licence for " + file.getName()), null);
        }
    }

    @Override
    public void stop() {
    }
}
