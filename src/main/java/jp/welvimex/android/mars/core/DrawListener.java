package jp.welvimex.android.mars.core;

/**
 * Told when the viewer starts and finishes drawing its pages.
 */
public interface DrawListener {
    void onDrawStarted();

    void onDrawFinished();
}
