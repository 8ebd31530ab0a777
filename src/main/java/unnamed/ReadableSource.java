package unnamed;

import java.io.InputStream;

/**
 * Adds raw stream access to encodable, representable data.
 */
public interface ReadableSource extends Encodable, Representable {
    /**
     * Returns an {@link InputStream} for the data.
     */
    public InputStream openStream();
}
