// Stand-in for the native-library loader that ships with the CypherDRM (CypherGuard) SDK: the
// device-level decryptor library is not part of this build. It asks the platform for the library
// by name; where the library is missing (as on a host JVM) that throws UnsatisfiedLinkError, which
// DrmManager.initDrm reports as an unsupported device. Nothing here makes a licence check pass.
package unnamed;

import android.content.Context;

public class NativeLibraryLoader {

    /**
     * Loads lib{name}.so and returns its path, or null when the platform loader found it by name
     * (callers then use the app's native library directory).
     */
    public static String load(Context context, String name, String version) {
        System.loadLibrary(name);
        return null;
    }
}
