/*
 * Declares a single callback invoked with a ViewerError.
 */
package unnamed;

import jp.welvimex.android.mars.core.ViewerError;

public interface ViewerErrorListener {
    void onViewerError(ViewerError viewerError);
}
