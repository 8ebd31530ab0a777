package unnamed;

import com.talbeza.bookreader.ViewerError;

/**
 * Receives the errors the reader view reports to the application.
 */
public interface ViewerErrorCallback {
    void onViewerError(ViewerError error);
}
