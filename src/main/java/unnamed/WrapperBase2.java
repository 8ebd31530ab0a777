package unnamed;

/**
 * Base for a stream that wraps an upstream source.
 */
public abstract class WrapperBase2 extends StreamBase {
    /**
     * Upstream is fixed at construction; subclasses read from it directly.
     */
    public final UpstreamSource source;

    public WrapperBase2(UpstreamSource source) {
        this.source = source;
    }
}
