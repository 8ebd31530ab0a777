package unnamed;

import android.content.Context;

import java.io.File;

/**
 * A disk implementation of {@link DiskCache} for
 * Images that defaults to placing the disk cache in a directory called
 * image_manager_disk_cache within the app's internal cache directory
 * with room for up to 250 MB of data.
 */
public final class DiskImageCache extends DiskCache
{
	public DiskImageCache( final Context context )
    {
        // 250 * 1024 * 1024 = 262,144,000 bytes, which fits in an int before it widens to long.
        this(context, "image_manager_disk_cache", 250 * 1024 * 1024);
    }

    public DiskImageCache( final Context context, final String name,
            final long size )
    {
        super(new DiskCache.CacheDirectoryFactory()
        {
            @Override
            public File getDirectory()
            {
                // The directory is looked up on each call, not when the cache is constructed.
                File file = context.getCacheDir();
                // With no cache directory, null is returned.
                if( file == null )
                {
                    return null;
                }
                // A null name uses the cache directory itself.
                if( name != null )
                {
                    file = new File( file, name );
                }
                return file;
            }
        }, size);
    }
}
