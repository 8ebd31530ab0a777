package unnamed;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The package document (OPF) of an EPUB rendition: its metadata values, its spine as pages, its
 * page progression direction and whether it scrolls from top to bottom.
 */
public class PackageMetadata implements HolderProvider {
    public final Map<String, List<String>> metaValues = new HashMap<>();
    public final List<SpinePage> pages = new ArrayList<>();
    public PageDirection direction = PageDirection.LEFT_TO_RIGHT;

    /** One spine item: its manifest id, its path in the container, and whether it is linear. */
    public static final class SpinePage implements Page, PageSource, ItemHolder {
        public final String id;
        public final String path;
        public final int index;
        public final boolean linear;

        public SpinePage(String id, String path, int index, boolean linear) {
            this.id = id;
            this.path = path;
            this.index = index;
            this.linear = linear;
        }

        @Override
        public PageSettings getLayout() {
            return PageSettings.DEFAULT_SETTINGS;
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
    }

    /** Reads an OPF; item paths are resolved against basePath (the OPF's folder, ending in "/" or empty). */
    public static PackageMetadata parse(InputStream in, String basePath) throws IOException {
        PackageMetadata metadata = new PackageMetadata();
        Map<String, String> hrefs = new HashMap<>();
        List<String[]> itemrefs = new ArrayList<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            String metaKey = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("meta".equals(name)) {
                        String key = parser.getAttributeValue(null, "name");
                        String content = parser.getAttributeValue(null, "content");
                        if (key != null && content != null) {
                            metadata.addMeta(key, content);
                        }
                        metaKey = parser.getAttributeValue(null, "property");
                    } else if ("item".equals(name)) {
                        hrefs.put(parser.getAttributeValue(null, "id"), parser.getAttributeValue(null, "href"));
                    } else if ("spine".equals(name)) {
                        if ("rtl".equals(parser.getAttributeValue(null, "page-progression-direction"))) {
                            metadata.direction = PageDirection.RIGHT_TO_LEFT;
                        }
                    } else if ("itemref".equals(name)) {
                        itemrefs.add(new String[] {parser.getAttributeValue(null, "idref"), parser.getAttributeValue(null, "linear")});
                    }
                } else if (event == XmlPullParser.TEXT && metaKey != null) {
                    metadata.addMeta(metaKey, parser.getText().trim());
                    metaKey = null;
                } else if (event == XmlPullParser.END_TAG) {
                    metaKey = null;
                }
            }
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
        for (String[] itemref : itemrefs) {
            String href = hrefs.get(itemref[0]);
            if (href != null) {
                metadata.pages.add(new SpinePage(itemref[0], basePath + href, metadata.pages.size(), !"no".equals(itemref[1])));
            }
        }
        return metadata;
    }

    private void addMeta(String key, String value) {
        List<String> values = metaValues.get(key);
        if (values == null) {
            values = new ArrayList<>();
            metaValues.put(key, values);
        }
        values.add(value);
    }

    /** The values of a meta name or property, or null when there is none. */
    public List getMetaValues(String key) {
        return metaValues.get(key);
    }

    public Page[] getPages() {
        return pages.toArray(new Page[0]);
    }

    /** TOP_TO_BOTTOM for a rendition that flows as a continuous scroll, otherwise the progression. */
    public PageDirection getScrollDirection() {
        List<String> flow = metaValues.get("rendition:flow");
        if (flow != null && flow.contains("scrolled-continuous")) {
            return PageDirection.TOP_TO_BOTTOM;
        }
        return direction;
    }

    /** rendition:layout of the package (REFLOWABLE when absent). */
    public PageSettings.Layout2 getRenditionLayout() {
        List<String> layout = metaValues.get("rendition:layout");
        PageSettings.Layout2 parsed = PageSettings.Layout2.parse(layout != null ? layout.get(0) : null);
        return parsed == PageSettings.Layout2.UNDEFINED ? PageSettings.Layout2.REFLOWABLE : parsed;
    }

    @Override
    public ItemHolder[] getItems() {
        return pages.toArray(new ItemHolder[0]);
    }

    @Override
    public PageDirection getPrimary() {
        return direction;
    }
}
