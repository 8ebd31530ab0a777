// Stand-in for the Chromium base runtime (jp.welvimex.chromium.base.PathUtils) of the mars EPUB
// renderer, which is not part of this build. Keeps the data directory suffix.
package jp.welvimex.chromium.base;

public class PathUtils {
    private static String dataDirectorySuffix;

    public static void setPrivateDataDirectorySuffix(String suffix) {
        dataDirectorySuffix = suffix;
    }
}
