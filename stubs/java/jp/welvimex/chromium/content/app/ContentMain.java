// Stand-in for the Chromium content runtime (jp.welvimex.chromium.content.app.ContentMain) of the mars
// EPUB renderer, which is not part of this build. Records that the runtime was started.
package jp.welvimex.chromium.content.app;

public class ContentMain {
    private static boolean started;

    public static int start(boolean startServiceManagerOnly) {
        started = true;
        return 0;
    }
}
