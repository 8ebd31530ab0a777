/*
 * A base module that turns manifest parsing on by default and leaves the builder options
 * unchanged.
 */
package unnamed;

import android.content.Context;

public abstract class GlideModuleBase
        extends LibraryModule
{
    public boolean isManifestParsingEnabled()
    {
        return true;
    }

    public void applyOptions(Context context, com.bumptech.glide.b builder)
    {
    }
}
