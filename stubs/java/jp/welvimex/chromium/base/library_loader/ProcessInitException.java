// Stand-in for the Chromium base runtime (jp.welvimex.chromium.base.library_loader.ProcessInitException)
// of the mars EPUB renderer, which is not part of this build.
package jp.welvimex.chromium.base.library_loader;

public class ProcessInitException extends Exception {
    public ProcessInitException(int errorCode, Throwable cause) {
        super("native library initialisation failed: " + errorCode, cause);
    }
}
