/*
 * Adapts a resource that yields a Bitmap into one that yields a BitmapDrawable built with the
 * stored Resources. Size, recycling and initialization all go to the wrapped resource, so this
 * adapter holds no pixel data of its own.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public final class BitmapDrawableResource implements RecyclableResource, Initializable {
    public final Resources resources;
    public final RecyclableResource resource;

    public BitmapDrawableResource(Resources resources, RecyclableResource recyclableResource) {
        this.resources = (Resources) Checks.checkNotNull(resources);
        this.resource = (RecyclableResource) Checks.checkNotNull(recyclableResource);
    }

    /**
     * Gives null for a null resource, before the constructor's checkNotNull calls are reached; a
     * null Resources still goes to the constructor.
     */
    public static RecyclableResource wrap(Resources resources, RecyclableResource recyclableResource) {
        if (recyclableResource == null) {
            return null;
        }
        return new BitmapDrawableResource(resources, recyclableResource);
    }

    @Override
    public Class getType() {
        return BitmapDrawable.class;
    }

    /**
     * Builds a new drawable on each call around the wrapped Bitmap; the cast fails if the wrapped
     * resource yields anything else.
     */
    @Override
    public BitmapDrawable get() {
        return new BitmapDrawable(this.resources, (Bitmap) this.resource.get());
    }

    @Override
    public int getSize() {
        return this.resource.getSize();
    }

    /**
     * Forwards only when the wrapped resource is Initializable; otherwise it does nothing.
     */
    @Override
    public void initialize() {
        RecyclableResource recyclableResource = this.resource;
        if (recyclableResource instanceof Initializable) {
            ((Initializable) recyclableResource).initialize();
        }
    }

    @Override
    public void recycle() {
        this.resource.recycle();
    }
}
