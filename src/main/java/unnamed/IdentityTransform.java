package unnamed;

/**
 * A {@link ResourceTransform} that does not modify the provided resource and returns
 * it.
 */
public class IdentityTransform implements ResourceTransform {
    /**
     * The transform holds no state, so one shared instance is enough.
     */
    public static final IdentityTransform INSTANCE = new IdentityTransform();

    public static ResourceTransform instance() {
        return INSTANCE;
    }

    @Override
    public RecyclableResource transform(RecyclableResource resource, DecodeOptions options) {
        // Returns the same object and ignores the options.
        return resource;
    }
}
