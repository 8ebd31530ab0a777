package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The package document (OPF) of an EPUB rendition, read by OpfParser, as the reader view uses it:
 * meta values, the readable spine as pages, the page progression and the scroll direction.
 */
public class PackageMetadata extends OpfParser implements HolderProvider {
    public final List<SpinePage> pages = new ArrayList<>();

    /** One readable spine item: its manifest id, its path in the container, its layout. */
    public static final class SpinePage implements Page, PageSource, ItemHolder {
        public final String id;
        public final String path;
        public final int index;
        public final boolean linear;
        public final PageSettings settings;

        public SpinePage(String id, String path, int index, boolean linear, PageSettings settings) {
            this.id = id;
            this.path = path;
            this.index = index;
            this.linear = linear;
            this.settings = settings;
        }

        @Override
        public PageSettings getLayout() {
            return settings != null ? settings : PageSettings.DEFAULT_SETTINGS;
        }

        @Override
        public PageSource getSource() {
            return this;
        }

        @Override
        public int getIndex() {
            return index;
        }

        @Override
        public boolean isVisible() {
            return linear;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public Object getExtra() {
            return null;
        }

        @Override
        public String getTitle() {
            return id;
        }

        @Override
        public int getPageNumber() {
            return index + 1;
        }
    }

    /** Reads an OPF; item paths are resolved against basePath (the OPF's folder, ending in "/" or empty). */
    public PackageMetadata(InputStream in, String basePath) throws IOException {
        super(in);
        for (Object item : getReadableSpine()) {
            SpineItem spineItem = (SpineItem) item;
            ManifestItem manifestItem = manifestItemOf(spineItem);
            pages.add(new SpinePage(spineItem.getItemId(), basePath + manifestItem.href, pages.size(),
                    spineItem.isLinear(), spineItem.getSettings()));
        }
    }

    /** The values of a meta property, or null when there is none. */
    public List getMetaValues(String key) {
        return metaValuesOf(key);
    }

    public Page[] getPages() {
        return pages.toArray(new Page[0]);
    }

    /** rendition:layout of the package (REFLOWABLE when absent). */
    public PageSettings.Layout2 getRenditionLayout() {
        return renditionLayout == PageSettings.Layout2.UNDEFINED ? PageSettings.Layout2.REFLOWABLE : renditionLayout;
    }

    @Override
    public ItemHolder[] getItems() {
        return pages.toArray(new ItemHolder[0]);
    }

    @Override
    public PageDirection getPrimary() {
        return getPageProgression();
    }
}
