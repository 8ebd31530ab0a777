// Stand-in for the Chromium library loader (jp.welvimex.chromium.base.library_loader.LibraryLoader)
// of the mars EPUB renderer. The renderer's native libraries are not part of this build, so loading
// them fails with ProcessInitException, which Mars.initialize reports.
package jp.welvimex.chromium.base.library_loader;

public class LibraryLoader {
    private static final LibraryLoader INSTANCE = new LibraryLoader();

    public static LibraryLoader getInstance() {
        return INSTANCE;
    }

    public void ensureInitialized(int processType) throws ProcessInitException {
        try {
            System.loadLibrary("mars");
        } catch (UnsatisfiedLinkError e) {
            throw new ProcessInitException(processType, e);
        }
    }
}
