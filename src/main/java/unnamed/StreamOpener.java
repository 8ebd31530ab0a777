/*
 * Opens an InputStream for a file name and lets IOException propagate to the caller.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public interface StreamOpener {
    InputStream openStream(String fileName) throws IOException;
}
