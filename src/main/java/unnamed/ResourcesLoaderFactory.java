/*
 * Creates a new, empty Android ResourcesLoader on each call.
 */
package unnamed;

import android.content.res.loader.ResourcesLoader;

public abstract class ResourcesLoaderFactory {
    public static ResourcesLoader createResourcesLoader()
    {
        return new ResourcesLoader();
    }

}
