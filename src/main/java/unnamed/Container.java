package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * The OCF container of an EPUB book: opens its entries by path through the book's stream opener.
 */
public class Container {
    public final StreamOpener opener;

    public Container(StreamOpener opener) {
        this.opener = opener;
    }

    public InputStream open(String path) throws IOException {
        return opener.openStream(path);
    }
}
