package unnamed;

import com.talbeza.bookreader.BookPageView;
import com.talbeza.bookreader.CancellableDownload;

/**
 * Ties an EPUB's media overlay (CancellableDownload) to the reader view that shows it.
 */
public class MediaOverlayCallback implements CancellableDownload.Listener {
    public final BookPageView view;

    public MediaOverlayCallback(BookPageView view) {
        this.view = view;
    }
}
