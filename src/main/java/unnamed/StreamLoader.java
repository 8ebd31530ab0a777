package unnamed;

import java.io.InputStream;

/**
 * Loads the streams a StreamSource hands out. cancel() stops a load started by load().
 */
public interface StreamLoader
{
    /**
	 * Starts loading from the given source.
     */
    void load( final StreamSource source );

    /**
     * Cancels loading.
     */
    void cancel();

    /**
	 * The source of the data {@link InputStream}
	 *
     */
    public interface StreamSource
    {
        /**
		 * Return the next {@link InputStream} to be loaded.
         */
        InputStream next();
    }
}
