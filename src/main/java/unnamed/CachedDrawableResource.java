/*
 * Wraps a FrameDrawable as a cached resource: its size is the drawable's byte size, initializing
 * prepares the first frame for drawing, and recycling stops the drawable and then releases it.
 */
package unnamed;

public class CachedDrawableResource extends DrawableResourceBase<FrameDrawable> implements Initializable {
    public CachedDrawableResource(FrameDrawable drawable) {
        super(drawable);
    }

    @Override
    public Class getResourceClass() {
        return FrameDrawable.class;
    }

    @Override
    public int getSize() {
        return ((FrameDrawable) this.drawable).getByteSize();
    }

    @Override
    public void initialize() {
        ((FrameDrawable) this.drawable).getFirstFrame().prepareToDraw();
    }

    @Override
    public void recycle() {
        ((FrameDrawable) this.drawable).stop();
        ((FrameDrawable) this.drawable).release();
    }
}
