/*
 * Loads a URL by wrapping it in a GlideUrl and handing it to a delegate loader. The factory builds
 * that delegate from the registry for GlideUrl to InputStream.
 */
package unnamed;

import java.io.InputStream;
import java.net.URL;

public class UrlModelLoader implements ModelLoader {
	
	public final ModelLoader delegate;

	public UrlModelLoader(final ModelLoader delegate) {
		this.delegate = delegate;
	}

	@Override
	public boolean handles(final Object model) {
		// The model is cast to URL, and supportsUrl accepts every URL.
		return this.supportsUrl((URL) model);
	}

	@Override
	public ModelLoader.LoadData buildLoadData(final Object model, final int width, final int height, final DecodeOptions options) {
		return this.buildLoadDataForUrl((URL) model, width, height, options);
	}

	public ModelLoader.LoadData buildLoadDataForUrl(final URL model, final int width, final int height, final DecodeOptions options) {
		// Width, height and options are passed to the delegate unchanged.
		final GlideUrl glideUrl = new GlideUrl(model);
		final ModelLoader.LoadData result = this.delegate.buildLoadData(glideUrl, width, height, options);
		return result;		
	}

	public boolean supportsUrl(final URL model) {
		return true;
	}

	public static class UrlModelLoaderFactory implements Transformer2 {

		@Override
		public ModelLoader transform(final Registry2 multiFactory) {

			final Class<GlideUrl> parameter0Type = GlideUrl.class;
			final Class<InputStream> parameter1Type = InputStream.class;
			// The delegate is looked up for GlideUrl input and InputStream output.
			final ModelLoader delegate = multiFactory.build(parameter0Type, parameter1Type);
			final UrlModelLoader result = new UrlModelLoader(delegate);			

			return result;
		}
	}
}
