package unnamed;

import java.io.IOException;

/**
 * Decodes a source object into a resource.
 */
public interface ObjectDecoder {

    /**
     * Returns {@code true} if this decoder can decode the given source.
     *  @param model   the source to check
     * @param options    of the load request
     */
    boolean handles(Object model, DecodeOptions options) throws IOException;

    /**
     * Decodes the source at the requested size.
     *
     * @param source             the source to decode
     * @param width              the requested width
     * @param height             the requested height
     * @param decodeOptions decodeOptions of the load request
     * @return the decoded resource
     */
    RecyclableResource decode(Object source, int width,
                                      int height, DecodeOptions decodeOptions) throws IOException;
}
