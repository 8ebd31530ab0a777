/*
 * Transcodes a resource by passing it, together with the held Android Resources, to
 * BitmapDrawableResource.wrap, ignoring the decode options. A null Resources is rejected at
 * construction.
 */
package unnamed;

import android.content.res.Resources;

public class ResourcesTransformation implements ResourceTranscoder
{
    public final Resources resources;
    
    public ResourcesTransformation(final Resources obj) {
        this.resources = (Resources)Preconditions.checkNotNull(obj);
    }
    
    @Override
    public Resource transform(final Resource resource, final DecodeOptions decodeOptions) {
        return BitmapDrawableResource.wrap(this.resources, resource);
    }
}
