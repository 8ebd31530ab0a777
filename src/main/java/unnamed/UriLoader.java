/*
 * Accepts Android Uris whose scheme is http or https and converts each one to a GlideUrl built
 * from its full string. Building the load data is then delegated to a GlideUrl-to-InputStream
 * loader, which the nested factory obtains from the registry.
 */
package unnamed;

import android.net.Uri;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class UriLoader implements ModelLoader
{
    /**
     * Matching is exact and case-sensitive, so "HTTP" or a Uri with no scheme (a null scheme) is
     * not handled.
     */
    public static final Set SUPPORTED_SCHEMES = Collections.unmodifiableSet(new HashSet(Arrays.asList(new String[] {
        "http", "https"
    })));
    public final ModelLoader delegate;

    public UriLoader(ModelLoader concreteLoader)
    {
        delegate = concreteLoader;
    }

    @Override
    public boolean handles(Object obj)
    {
        return canHandle(obj);
    }

    public boolean canHandle(Object obj)
    {
        return isSupportedUri((Uri)obj);
    }

    @Override
    public ModelLoader.LoadData buildLoadData(Object obj, int i, int j, DecodeOptions options)
    {
        return loadDataForUri((Uri)obj, i, j, options);
    }

    public ModelLoader.LoadData loadDataForUri(Uri uri, int i, int j, DecodeOptions options)
    {
        // Only the Uri's string reaches the delegate; i, j and options pass through unchanged.
        GlideUrl glideurl = new GlideUrl(uri.toString());
        return delegate.buildLoadData(glideurl, i, j, options);
    }

    public boolean isSupportedUri(Uri uri)
    {
        return SUPPORTED_SCHEMES.contains(uri.getScheme());
    }

    public static class UriLoaderFactory
        implements Transformer2
    {

        @Override
        public ModelLoader transform(Registry2 registry)
        {
            return new UriLoader(registry.build(GlideUrl.class, InputStream.class));
        }

    }

}
