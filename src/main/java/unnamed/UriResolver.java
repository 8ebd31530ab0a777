package unnamed;

import java.net.URI;

/**
 * Resolves a reference found in a navigation document against the document's location.
 */
public interface UriResolver {
    /** The resolved URI, or null when the reference cannot be resolved. */
    URI resolve(String reference, URI base);
}
