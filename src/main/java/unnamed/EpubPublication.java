/*
 * Exposes a publication stored in an archive, located by a relative root path and a JSON key.
 * Parsing is lazy: the first accessor to call ensureParsed opens the root stream and builds one
 * PublicationParser, and every parser-backed accessor then returns null or an empty result if that
 * attempt failed. Spine items and page items are built from the parser's entries, with hrefs
 * resolved against the root path. Navigation lists are read separately, by re-reading the root
 * stream as JSON on every call, so they do not depend on the parser.
 */
package unnamed;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpubPublication implements Publication {
    public final String jsonKey;
    public final URI rootUri;
    public PublicationParser parser;
    public StreamOpener archive;
    /**
     * Marks that a parse was attempted, not that it succeeded; parser stays null after a failed
     * attempt.
     */
    public boolean parsed = false;

    /**
     * Non-static so getPageItemsForList can reach the enclosing publication's getPageItems; each
     * instance stays bound to that publication.
     */
    public class SpineItem implements Page {
        public final String mediaType;
        public final String itemId;
        public final PageSettings mediaOverlay;
        public final int index;
        public final boolean linear;
        public final String properties;
        public final String navListName;
        public final String href;

        public SpineItem(String itemId, String href, String mediaType, PageSettings mediaOverlay, int index, String navListName, boolean linear, String properties) {
            this.itemId = itemId;
            this.href = href;
            this.mediaType = mediaType;
            this.mediaOverlay = mediaOverlay;
            this.index = index;
            this.navListName = navListName;
            this.linear = linear;
            this.properties = properties;
        }

        @Override
        public boolean isVisible() {
            return linear;
        }

        @Override
        public PageSettings getLayout() {
            return mediaOverlay;
        }

        @Override
        public PageSource getSource() {
            // Searches the page items of the list named navListName for an id equal to itemId;
            // without a match the first item is returned, so that list must not be empty.
            PageSource[] pageItems = getPageItemsForList();
            for (PageSource pageItem : pageItems) {
                if (pageItem.getId().equals(itemId)) {
                    return pageItem;
                }
            }
            // no id matched, fall back to the first page item
            return pageItems[0];
        }

        @Override
        public int getIndex() {
            return index;
        }

        public PageSource[] getPageItemsForList() {
            return getPageItems(navListName);
        }
    }

    /**
     * Plain value holder; getPageItems fills title from the manifest item's media type.
     */
    public static class PageItem implements PageSource {
        public final String pageId;
        public final String path;
        public final String title;
        public final String href;
        public final PublicationParser.FileLinks extra;

        public PageItem(String pageId, String path, String href, String title, PublicationParser.FileLinks extra) {
            this.pageId = pageId;
            this.path = path;
            this.href = href;
            this.title = title;
            this.extra = extra;
        }

        @Override
        public Object getExtra() {
            return extra;
        }

        @Override
        public String getId() {
            return pageId;
        }

        @Override
        public String getPath() {
            return path;
        }
    }

    /**
     * Only the root path is checked here; nothing is opened or parsed until an accessor runs. A
     * URISyntaxException, from malformed syntax or from a path that is not a root file, is
     * rethrown as FileNotFoundException with it as cause.
     */
    @SneakyThrows
    public EpubPublication(StreamOpener archive, String jsonKey, String rootUri) throws FileNotFoundException {
        this.archive = archive;
        this.jsonKey = jsonKey;
        try {
            this.rootUri = toRootUri(rootUri);
        } catch (URISyntaxException e) {
            FileNotFoundException notFound = new FileNotFoundException();
            notFound.initCause(e);
            throw notFound;
        }
    }

    private static boolean isRelativePath(URI uri) {
        return uri != null && !uri.isAbsolute() && uri.getRawAuthority() == null
                && uri.getRawPath() != null && !uri.getRawPath().startsWith("/");
    }

    private static boolean isRootFile(URI uri) {
        return isRelativePath(uri) && uri.getRawQuery() == null && uri.getRawFragment() == null;
    }

    private static String toRelativePath(URI uri) {
        // Null input fails the check, so a null from resolveHref also yields null here, as does a
        // resolved "ch1.xhtml#s".
        if (!isRootFile(uri)) return null;
        return uri.getPath();
    }

    private static URI toRootUri(String rootFilePath) throws URISyntaxException {
        URI rawUri = new URI(rootFilePath);
        if (!isRootFile(rawUri)) {
            throw new URISyntaxException(rootFilePath,
                    "Root file path must be a relative path");
        }
        return rawUri;
    }

    @Override
    public PageDirection getMetadata() {
        // Each parser-backed accessor starts this way, answering null or an empty result when the
        // single parse attempt failed.
        if (!ensureParsed()) {
            return null;
        }
        return parser.getPageDirection();
    }

    @Override
    public List getResources(String typeName) {
        if (!ensureParsed()) {
            return new ArrayList<>();
        }
        return parser.getList(typeName);
    }

    @Override
    public PageDirection getSpine() {
        if (!ensureParsed()) {
            return null;
        }
        return parser.getScrollDirection();
    }

    @Override
    public PublicationData getParser() {
        if (!ensureParsed()) {
            return null;
        }
        return parser;
    }

    @Override
    public Page[] getSpineItems() {
        if (!ensureParsed()) {
            return new Page[]{};
        }
        List<PublicationParser.SpineEntry> spine = parser.getSpineWithItems();
        List<SpineItem> spineItems = new ArrayList<>();
        int position = 0;
        for (PublicationParser.SpineEntry spineItem : spine) {
            PublicationParser.ManifestItem item = parser.findItemFor(spineItem);
            String idRef = spineItem.getIdRef();
            String itemId = spineItem.getItemId();
            String href = getRelativePath(item);
            String mediaType = item.getMediaType();
            PageSettings layout = spineItem.getLayout();
            // spine indices advance by two, starting at 2
            position++;
            boolean linear = spineItem.isLinear();
            position++;
            String fallback = item.getFallback();
            // Arguments land by position: idRef becomes itemId, the entry's item id becomes
            // navListName, and the manifest fallback becomes properties.
            SpineItem page = new SpineItem(idRef, href, mediaType, layout, position, itemId, linear, fallback);
            spineItems.add(page);
        }
        return spineItems.toArray(new Page[spineItems.size()]);
    }

    @Override
    public Item[] getTocEntries() {
        // Uses the first navigation list carrying the name "toc", or returns an empty array when
        // none does.
        NavList navList = findNavList("toc");
        if (navList != null) {
            return navList.getEntries();
        }
        return new Item[]{};
    }

    public NavList findNavList(String listName) {
        // Names must match exactly and the first matching list wins; each call re-reads and
        // re-parses the root JSON through getNavLists.
        for (NavList navList : getNavLists()) {
            for (String name : navList.getNames()) {
                if (name.contentEquals(listName)) {
                    return navList;
                }
            }
        }
        return null;
    }

    public NavList[] getNavLists() {
        List<NavList> navLists = null;
        // Reads the whole root stream as UTF-8 JSON and parses the "nav-lists" array under
        // jsonKey; try-with-resources closes the stream. Any JSON or IO failure leaves navLists
        // null and yields an empty array, whether or not ensureParsed succeeded.
        try (InputStream in = openRootStream()) {
            String jsonKey = getJsonKey();
            byte[] data = StreamUtils.toByteArray(in);
            String rootJsonStr = new String(data, StandardCharsets.UTF_8);
            JSONObject rootObj = new JSONObject(rootJsonStr);
            JSONArray navListsArray = rootObj.getJSONObject(jsonKey).getJSONArray("nav-lists");
            navLists = new SectionParser().parseSections(navListsArray);
        } catch (JSONException e) {
        } catch (IOException e) {
        }
        if (navLists == null) {
            return new NavList[]{};
        }
        NavList[] result = new NavList[navLists.size()];
        navLists.toArray(result);
        return result;
    }

    public PageSource[] getPageItems(String listName) {
        if (!ensureParsed()) {
            return new PageSource[]{};
        }
        // Items come in the order parser.iterateFrom yields them for listName.
        Iterator<PublicationParser.ManifestItem> toc = parser.iterateFrom(listName);
        List<PageItem> pageItems = new ArrayList<>();
        while (toc.hasNext()) {
            PublicationParser.ManifestItem item = toc.next();
            String pageId = item.getItemId();
            String path = getRelativePath(item);
            String href = item.getHref();
            String title = item.getMediaType();
            PublicationParser.FileLinks extra = item.getFileInfo();
            pageItems.add(new PageItem(pageId, path, href, title, extra));
        }
        return pageItems.toArray(new PageSource[0]);
    }

    public final String getRelativePath(PublicationParser.ManifestItem item) {
        return toRelativePath(resolveHref(item));
    }

    /**
     * Relative hrefs resolve against the root path's directory, e.g. root "OEBPS/content.opf" and
     * href "text/c1.xhtml" give "OEBPS/text/c1.xhtml"; an href that is not valid URI syntax gives
     * null.
     */
    public final URI resolveHref(PublicationParser.ManifestItem item) {
        URI hrefAsUri;
        try {
            hrefAsUri = new URI(item.getHref());
        } catch (URISyntaxException e) {
            return null;
        }
        return rootUri.resolve(hrefAsUri);
    }

    public String getJsonKey() {
        return jsonKey;
    }

    public InputStream openRootStream() throws IOException {
        return archive.openStream(rootUri.getPath());
    }

    public boolean ensureParsed() {
        if (parsed) {
            return parser != null ? true : false;
        }
        // Set before the attempt so parsing is tried once; a null stream or an IOException leaves
        // parser null for good, and later calls return false without retrying.
        parsed = true;
        try {
            InputStream in = openRootStream();
            if (in != null) {
                String jsonKey = getJsonKey();
                parser = new PublicationParser(in, jsonKey);
            }
        } catch (IOException e) {
        }
        return parser != null ? true : false;
    }
}
