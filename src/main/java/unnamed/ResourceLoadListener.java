package unnamed;

import com.bumptech.glide.load.engine.GlideException;

/**
 * Listener notified about the outcome of an image load request.
 */
public interface ResourceLoadListener {
    /**
     * Called when a load fails.
     *
     * @param e The exception describing the failure.
     * @param model The model that was being loaded.
     * @param target The target the resource was being loaded into.
     * @param isFirstResource {@code true} if this is the first resource for the given model.
     * @return {@code true} if the failure was handled.
     */
    boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource);

    /**
     * Called when a load completes successfully.
     *
     * @param resource The loaded resource.
     * @param model The model the resource was loaded for.
     * @param target The target the resource was loaded into.
     * @param dataSource The data source the resource was obtained from.
     * @param isFirstResource {@code true} if this is the first resource for the given model.
     * @return {@code true} if the result was handled.
     */
    boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource);
}
