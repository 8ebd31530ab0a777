/*
 * Reads a JSON document from a stream into a publication model and answers queries about it. The
 * constructor first turns every top-level entry except the header into a FileEntry (bookmark
 * positions, page link info with resolved link URIs, bookmark list, fixed-layout codes, linear
 * flag) stored in entriesByFile. It then reads the header's "contents" into itemsById and spine,
 * looking each element's "file" up in entriesByFile, so the file entries must exist first. Most
 * readers catch JSONException and fall back to null, zero or an empty container, so bad input
 * gives a partly filled model. Later, ItemIterator and findSupportedItem walk itemsById,
 * getSpineWithItems filters the spine, and buildLayout turns FixedLayoutSpec integer codes into
 * PageSettings values.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicationParser implements PublicationData {

    // Parses the JSON read from the stream; the entry named by headerKey is the header, all others are content files.
    public PublicationParser(final InputStream input, final String headerKey) {
        // Every field gets a starting value before the try, so anything parsing does not reach
        // keeps these defaults. Within this class only navigation, progressionDirection,
        // scrollDirection and layoutType are assigned again later. language, creator and subject
        // start as empty arrays rather than null.
        language = new String[0];
        creator = new String[0];
        subject = new String[0];
        identifier = null;
        uniqueId = null;
        cover = null;
        coverImage = null;
        navigation = null;
        epubURL = null;
        progressionDirection = null;
        scrollDirection = null;
        hIsPaged = false;
        viewOrientation = PageSettings.Orientation.UNDEFINED;
        title = null;
        defaultPageSpread = PageSettings.ScreenOrientation.UNDEFINED;
        boolean isContent;
        defaultScrollAxis = PageSettings.Scroll.UNDEFINED;
        defaultPageOrientation = PageSettings.PageOrientation.UNDEFINED;
        // defaultDisplayMode is passed first to every PageSettings that buildLayout creates.
        defaultDisplayMode = PageSettings.Spread.AUTO;
        layoutType = PageSettings.Layout2.UNDEFINED;

        defaultOrientation = PageSettings.Orientation.UNDEFINED;
        hIsScrolled = false;

        try {
            JSONObject root, fileObject;
            String booksJson, key;

            // A null stream throws NullPointerException here, before anything is read.
            input.getClass();  // checkNotNull
            // The whole stream is read into memory and decoded as UTF-8. A document whose top
            // level is not a JSON object throws JSONException, which is caught below and leaves
            // every field at its default.
            booksJson = new String(StreamUtils.toByteArray(input), StandardCharsets.UTF_8);
            root = new JSONObject(booksJson);

            // Results go into a map keyed by the entry name, so the order in which the names come
            // back does not change the outcome.
            JSONArray keyArray = root.names();
            int keyCount = keyArray.length();
            for (int keyIndex = 0; keyIndex < keyCount; keyIndex++) {
                key = keyArray.getString(keyIndex);

                // Make sure the keys are for content documents, not the header.
                isContent = headerKey.compareToIgnoreCase(key) != 0;
                // The header match ignores case. With headerKey "info", an entry named "INFO" is
                // skipped as well, but readContents and the direction readers fetch the header by
                // the exact headerKey.
                if (isContent) {
                    // Each reader below takes one named child of this file's object and falls back
                    // to an empty or null value when that child is absent.
                    fileObject = readObject(root, key);

                    BookmarkPositions bookmarkPositions = readBookmarkPositions(fileObject);
                    // The entry name doubles as the file path that link hrefs in this file are
                    // resolved against.
                    FileLinks fileInfo = readFileLinkInfo(fileObject, key);
                    // The result is not kept, and the FileEntry below is built with null in its
                    // place.
                    parseIdToPage(fileObject);
                    BookmarkList bookmarkList = readPageToBookmark(fileObject);
                    FixedLayoutSpec fixedLayoutSpec = readFixedLayoutSpec(fileObject);
                    boolean linear = readLinear(fileObject);
                    // Stored under the raw entry name, which readContents later matches exactly
                    // against each content's "file" value.
                    entriesByFile.put(key, new FileEntry(bookmarkPositions, fileInfo, null, bookmarkList, fixedLayoutSpec, linear));
                }
            }
            // These run only after the loop finishes. A JSONException that escapes the loop skips
            // all three, leaving navigation, spine and both directions at their defaults.
            readContents(root, headerKey);
            readProgressionDirection(root, headerKey);
            readScrollDirection(root, headerKey);
        } catch (IOException | JSONException ee) {

        } finally {
            // The stream is closed on success and after a caught parse failure alike. A failure to
            // close is ignored.
            try {
                input.close();
            } catch (IOException ex) {
            }
        }
    }

    public boolean hIsScrolled;
    public String[] language;
    public String[] creator;
    public String[] subject;
    public String identifier;
    public String uniqueId;
    public SpineEntry cover;
    public ManifestItem coverImage;
    public ManifestItem navigation;
    public String epubURL;
    public PageDirection progressionDirection;
    public PageDirection scrollDirection;
    public boolean hIsPaged;
    public PageSettings.Orientation viewOrientation;
    public String title;
    public PageSettings.ScreenOrientation defaultPageSpread;
    public PageSettings.Scroll defaultScrollAxis;
    public PageSettings.PageOrientation defaultPageOrientation;
    public PageSettings.Spread defaultDisplayMode;
    public PageSettings.Layout2 layoutType;
    public PageSettings.Orientation defaultOrientation;
    public final Map entriesById = new HashMap();
    /**
     * Filled by readContents with ManifestItem values keyed by the decimal form of each content's
     * "index". ItemIterator looks ids up here.
     */
    public final Map itemsById = new HashMap();
    /**
     * FileEntry values keyed by top-level entry name, filled by the constructor loop.
     */
    public final Map entriesByFile = new HashMap();
    /**
     * One SpineEntry per element of the header's "contents", in array order, including elements
     * with no matching file entry.
     */
    public final List spine = new ArrayList();
    /**
     * getList returns null for any key not present here.
     */
    public final Map listsByKey = new HashMap();

    /**
     * Built from one three-element array [pageIndex, level, title] of a file's "PageToBookmark".
     */
    public static class BookmarkEntry {

        public final int pageIndex;
        public final int level;
        public final String title;

        public BookmarkEntry(int pageIndex,int level, String title) {
            this.pageIndex = pageIndex;
            this.level = level;
            this.title = title;
        }
    }

    /**
     * Can hold null entries, because readBookmark returns null for a malformed element and the
     * null is still added.
     */
    public static class BookmarkList {

        public void addBookmark(BookmarkEntry bookmark) {
            this.bookmarks.add(bookmark);
        }

        public final ArrayList bookmarks;

        public BookmarkList() {
            bookmarks = new ArrayList();
        }
    }

    /**
     * Built from one [pageIndex, x, y] triple of a file's "BookmarkPositionToPage".
     */
    public static class BookmarkPosition {

        public final int pageIndex;
        public final int xOffset;
        public final int yOffset;

        public BookmarkPosition(int pageIndex,int xOffset,int yoffset) {
            this.pageIndex = pageIndex;
            this.xOffset = xOffset;
            this.yOffset = yoffset;
        }
    }

    /**
     * A failing element stops the read, and the positions added before it are kept.
     */
    public static class BookmarkPositions {

        public final ArrayList positions;

        public BookmarkPositions() {
            positions = new ArrayList();
        }

        public void addPosition(BookmarkPosition position) {
            positions.add(position);
        }
    }

    public static abstract class IdToPageMap {
    }

    // Follows the chain of items linked by their title field, stopping at a missing or repeated id.
    public class ItemIterator implements Iterator {

        /**
         * Ids already reached, including the start id. A title that points back to any of them
         * ends the walk, so a cycle cannot loop forever.
         */
        public final Set visited = new HashSet();
        /**
         * Set by next() when the returned item's title names an already visited id. This lets a
         * caller tell a cycle from a chain that just ends.
         */
        public boolean repeated;
        public ManifestItem current;

        /**
         * Returns the current item and advances to the item whose id is its title. Example: item
         * "1" has title "2" and item "2" has title "1". The first call returns item 1 and moves to
         * item 2. The second call returns item 2, finds "1" visited, sets repeated and stops, so
         * hasNext turns false. Past the end it returns null rather than throwing.
         */
        @Override
        public ManifestItem next() {
            if (current == null) {
                return null;
            }
            final ManifestItem item = current;
            final String id = ManifestItem.getTitle(item);
            repeated = visited.contains(id);
            if (id == null || repeated) {
                current = null;
            } else {
                // When itemsById holds only items from readContents, their titles are empty and
                // their ids are decimal numbers, so this lookup finds nothing and the walk yields
                // only the start item.
                current = (ManifestItem) getItemsById(PublicationParser.this).get(id);
                visited.add(id);
            }
            return item;
        }

        @Override
        public boolean hasNext() {
            return (current != null);
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        /**
         * An unknown start id leaves current null, so hasNext is false from the start.
         */
        public ItemIterator(String start) {
            visited.add(start);
            repeated = false;
            current = (ManifestItem) getItemsById(PublicationParser.this).get(start);
        }
    }

    /**
     * fixedLayout is null when the file has no "FixedLayoutSpec". readContents checks this before
     * calling buildDefaultLayout, whose helpers read fields of the spec.
     */
    public static class FileEntry {

        public BookmarkPositions positions;
        public FileLinks links;
        public BookmarkList bookmarks;
        public FixedLayoutSpec fixedLayout;
        public boolean linear;

        public FileEntry(BookmarkPositions positions,
                          FileLinks fileInfo, IdToPageMap idToPage, BookmarkList bookmarkList, FixedLayoutSpec fixedLayoutSpec, boolean linear) {
            this.positions = positions;
            this.links = fileInfo;
            this.bookmarks = bookmarkList;
            this.fixedLayout = fixedLayoutSpec;
            this.linear = linear;
        }
    }

    /**
     * pageCount comes from "PageCount" (0 when absent) and is not checked against how many pages
     * pageLinks holds.
     */
    public static class FileLinks {

        public final int pageCount;
        public final PageLinks pageLinks;

        public FileLinks(int pageCount, PageLinks pageLinks) {
            this.pageCount = pageCount;
            this.pageLinks = pageLinks;
        }

        public PageLinks getPageLinks(){
            return this.pageLinks;
        }
    }

    /**
     * May contain null for a list element that lacks a "Page" object.
     */
    public static class PageLinks {

        public final ArrayList pages;

        public PageLinks() {
            pages = new ArrayList();
        }

        public void addPage(PageInfo page) {
            pages.add(page);
        }

        public ArrayList getPages(){
            return this.pages;
        }
    }

    /**
     * contentArea and rect come from readRect in corner form, and size from readSize. Any of the
     * three can be null. shrink is 0.0 when "Shrink" is missing.
     */
    public static class PageInfo {

        public final Insets2 contentArea;
        public final Link[] links;
        public final int pageNumber;
        public final Insets2 rect;
        public final double shrink;
        public final Insets2 size;

        public PageInfo(Insets2 contentArea,
                         Link[] linkList, int pageNumber, Insets2 rect, double shrink, Insets2 size) {
            this.contentArea = contentArea;
            this.links = linkList;
            this.pageNumber = pageNumber;
            this.rect = rect;
            this.shrink = shrink;
            this.size = size;
        }

        public Link[] getLinks(){
            return this.links;
        }

        public Insets2 getSize(){
            return this.size;
        }
    }

    /**
     * uri is the link's Href already resolved against the file path of the file the link belongs
     * to.
     */
    public static class Link {

        public final URI uri;
        public final Insets2 rect;

        public Link(URI uri, Insets2 rect) {
            this.uri = uri;
            this.rect = rect;
        }
        public Insets2 getRect(){
            return this.rect;
        }

        public URI getUri(){
            return uri;
        }
    }

    /**
     * Raw integer codes, each 0 when missing. The read* methods below turn them into PageSettings
     * values. A static getter given a null spec throws NullPointerException.
     */
    public static class FixedLayoutSpec {

        public final int pageSide;
        public final int renditionLayout;
        public final int deviceOrientation;
        public final int renditionSpread;
        public final int accessOrientation;
        public final int accessScroll;

        public FixedLayoutSpec(int pageSide,
                                int renditionLayout,
                                int deviceOrientation, int renditionSpread, int accessOrientation, int accessScroll) {
            this.pageSide = pageSide;
            this.renditionLayout = renditionLayout;
            this.deviceOrientation = deviceOrientation;
            this.renditionSpread = renditionSpread;
            this.accessOrientation = accessOrientation;
            this.accessScroll = accessScroll;
        }

        public static int getAccessOrientation(FixedLayoutSpec spec){
            return spec.accessOrientation;
        }

        public static int getAccessScroll(FixedLayoutSpec spec){
            return spec.accessScroll;
        }

        public static int getDeviceOrientation(FixedLayoutSpec spec){
            return spec.deviceOrientation;
        }

        public static int getPageSide(FixedLayoutSpec spec){
            return spec.pageSide;
        }

        public static int getRenditionLayout(FixedLayoutSpec spec){
            return spec.renditionLayout;
        }

        public static int getRenditionSpread(FixedLayoutSpec spec){
            return spec.renditionSpread;
        }
    }

    /**
     * readContents sets idRef and itemId to the same string. layout is null when the content has
     * no matching file entry.
     */
    public static class SpineEntry implements Identified
    {
        public final String idRef;
        public final String itemId;
        public final boolean linear;
        public final PageSettings layout;

        public SpineEntry(String idRef, String itemId, boolean linear, PageSettings pageSettings) {
            this.idRef = idRef;
            this.itemId = itemId;
            this.linear = linear;
            this.layout = pageSettings;
        }

        @Override
        public String getItemId() {
            return itemId;
        }

        public String getIdRef() {
            return idRef;
        }

        public boolean isLinear() {
            return linear;
        }

        public PageSettings getLayout(){
            return layout;
        }

    }

    /**
     * title is what ItemIterator follows as the id of the next item in a chain. fileInfo is the
     * only field that can be changed after construction.
     */
    public static class ManifestItem {

        public final String itemId;
        public final String mediaType;
        public final String href;
        public final String title;
        public FileLinks fileInfo;
        public final String fallback;

        public ManifestItem(String itemId, String mediaType,
                             String href, String title,
                             FileLinks fileInfo, String fallback) {

            this.itemId = itemId;
            this.mediaType = mediaType;
            this.href = href;
            this.title = title;
            this.fileInfo = fileInfo;
            this.fallback = fallback;

        }

        public String getFallback(){
            return fallback;
        }

        public FileLinks getFileInfo() {
            return fileInfo;
        }

        public String getHref(){
            return href;
        }

        public String getItemId() {
            return itemId;
        }

        public String getMediaType() {
            return mediaType;
        }

        public static String getTitle(final ManifestItem m){
            return m.title;
        }
    }

    /**
     * Static accessor that the inner ItemIterator uses to reach the enclosing parser's map.
     */
    public static Map getItemsById(final PublicationParser parser) {
        return parser.itemsById;
    }

    // Media types that can be displayed.
    private boolean isSupportedMediaType(String mediaType) {
        // readContents produces only "application/comic", the packed PDF type or an empty string,
        // and of these the empty string is rejected. A null type reaches isPackedPdf, which calls
        // equals on it and throws NullPointerException.
        return "application/xhtml+xml".equals(mediaType)
                || "application/x-dtbook+xml".equals(mediaType)
                || "text/x-oeb1-document".equals(mediaType)
                || "application/comic".equals(mediaType)
                || isPackedPdf(mediaType)
                || "application/advertisement".equals(mediaType)
                || isImageType(mediaType);
    }

    /**
     * None of these types is produced by readContents, so they match only items placed in
     * itemsById some other way.
     */
    private boolean isImageType(String mediaType) {
        return "image/jpeg".equals(mediaType)
                || "image/png".equals(mediaType)
                || "image/gif".equals(mediaType)
                || "image/svg+xml".equals(mediaType);
    }

    // Looks up "IdToPage" but always returns null.
    public final IdToPageMap parseIdToPage(JSONObject jsonObject) {
        JSONObject idToPage;
        try {
            idToPage = jsonObject.getJSONObject("IdToPage");
        } catch (JSONException ignored) {
        }
        return null;
    }

    /**
     * Returns 0 both for a missing or non-numeric value and for an explicit 0, so callers cannot
     * tell the two apart. FixedLayoutSpec treats code 0 as "use the default".
     */
    public final int readInt(JSONObject object, String key) {
        int value = 0;
        try {
            value = object.getInt(key);
        } catch (JSONException ignored) {
        }
        return value;
    }

    /**
     * Defaults to 1, so a missing "Linear" counts as linear. Only exactly 0 gives false, while 2
     * or -1 give true.
     */
    public final boolean readLinear(JSONObject jsonObject) {
        int value = 1;
        try {
            value = jsonObject.getInt("Linear");
        } catch (JSONException ignored) {
        }
        if (value == 0) {
            return false;
        }
        return true;
    }

    /**
     * filePath is the file path that link targets are resolved against. An element that is not an
     * object ends the loop with the links read so far kept. An element whose link fails to parse
     * adds null.
     */
    public final Link[] readLinkList(JSONObject jsonObject, String filePath) {
        ArrayList arrayList = new ArrayList();
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("LinkList");
            int count = jsonArray.length();
            for (int index = 0; index < count; index++) {
                jsonObject = jsonArray.getJSONObject(index);
                arrayList.add(readLink(jsonObject, filePath));
            }
        } catch (JSONException ignored) {
        }
        // Returns an empty array, not null, when "LinkList" is missing.
        return (Link[]) arrayList.toArray(new Link[0]);
    }

    /**
     * The base URI is built from filePath as a bare path, and that constructor percent-encodes
     * characters such as spaces. Href is parsed as written, so a space in it throws
     * URISyntaxException and gives null. Example: filePath "text/ch1.xhtml" with Href
     * "../img/a.png" resolves to "img/a.png", and Href "#p3" gives "text/ch1.xhtml#p3". An
     * absolute Href is kept as given.
     */
    public final Link readLink(JSONObject parent, String filePath) {
        try {
            JSONObject jsonObject = parent.getJSONObject("Link");
            String href = jsonObject.getString("Href");
            Insets2 rect = readRect(jsonObject, "Rect");
            URI baseUri = new URI(null, null, filePath, null, null);
            return new Link(baseUri.resolve(new URI(href)).normalize(), rect);
        } catch (JSONException | URISyntaxException ignored) {
            return null;
        }
    }

    /**
     * Returns null only when "Page" is missing or not an object. Any missing inner value takes its
     * reader's fallback instead.
     */
    public final PageInfo readPageInfo(JSONObject jsonObject, String filePath) {
        PageInfo pageInfo = null;
        try {
            JSONObject page = jsonObject.getJSONObject("Page");
            Insets2 contentArea = readRect(page, "ContentArea");
            Link[] links = readLinkList(page, filePath);
            int number = readInt(page, "No");
            Insets2 rect = readRect(page, "Rect");
            double shrink = readDouble(page, "Shrink");
            Insets2 size = readSize(page, "Size");
            pageInfo = new PageInfo(contentArea, links, number, rect, shrink, size);
        } catch (JSONException ex){
        }
        return pageInfo;
    }

    /**
     * An element that is not an object ends the loop, and the pages read before it are kept.
     */
    public final PageLinks readPageLinkInfos(JSONObject jsonObject, String filePath) {
        PageLinks pageLinks = new PageLinks();
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("PageLinkInfoList");
            int count = jsonArray.length();
            int idx = 0;
            while (idx < count) {
                jsonObject = jsonArray.getJSONObject(idx);
                pageLinks.addPage(readPageInfo(jsonObject, filePath));

                idx++;
            }
        } catch (JSONException ex) {
        }
        return pageLinks;
    }

    /**
     * Only the exact lowercase values "ltr" and "rtl" are recognised. Anything else, or a missing
     * header or key, leaves progressionDirection unchanged, which after the constructor means
     * null.
     */
    public final void readProgressionDirection(JSONObject jsonObject, String headerKey) {
        try {
            String string = jsonObject.getJSONObject(headerKey).getString("page-progression-direction");
            if ("ltr".equals(string)) {
                progressionDirection = PageDirection.LEFT_TO_RIGHT;
            } else if ("rtl".equals(string)) {
                progressionDirection = PageDirection.RIGHT_TO_LEFT;
            }
        } catch (JSONException ex) {
        }
    }

    /**
     * Each element must itself be an array. The first element that is not one ends the loop, and
     * the bookmarks read before it are kept.
     */
    public final BookmarkList readPageToBookmark(JSONObject jsonObject) {
        BookmarkList bookmarks = new BookmarkList();
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("PageToBookmark");
            int count = jsonArray.length();
            int idx = 0;
            while (idx < count) {
                JSONArray entry;
                entry = jsonArray.getJSONArray(idx);
                bookmarks.addBookmark(readBookmark(entry));
                idx++;
            }

        } catch (JSONException ex) {
        }
        return bookmarks;
    }

    /**
     * Example: [12, 1, "Chapter 2"] gives page 12, level 1, title "Chapter 2". [12, 1] lacks index
     * 2 and gives null.
     */
    public final BookmarkEntry readBookmark(JSONArray jsonArray) {
        BookmarkEntry bookmarkEntry = null;
        try {
            int pageIndex = jsonArray.getInt(0);
            int level = jsonArray.getInt(1);
            String string = jsonArray.getString(2);
            bookmarkEntry = new BookmarkEntry(pageIndex, level, string);
        } catch (JSONException e) {
        }
        return bookmarkEntry;
    }

    /**
     * Converts X, Y, Width and Height into corner form, with any missing member counted as 0.
     * Example: X 10, Y 20, Width 100, Height 50 gives (10, 20, 110, 70). Returns null when the
     * named object is absent.
     */
    public final Insets2 readRect(JSONObject jsonObject, String key) {
        Insets2 rect = null;
        try {
            JSONObject rectObject = jsonObject.getJSONObject(key);
            int height = readInt(rectObject, "Height"), width = readInt(rectObject, "Width"), x = readInt(rectObject, "X"), y = readInt(rectObject, "Y");
            rect = new Insets2(x, y, width + x, height + y);
        } catch (JSONException ex) {
        }
        return rect;
    }

    /**
     * Keeps only the dimensions. {"Width": 600, "Height": 800} gives (600, 800), and a missing
     * member counts as 0.
     */
    public final Insets2 readSize(JSONObject jsonObject, String key) {
        Insets2 rect = null;
        try {
            JSONObject sizeObject = jsonObject.getJSONObject(key);
            int height = readInt(sizeObject, "Height"), width = readInt(sizeObject, "Width");
            rect = new Insets2(width, height);
        } catch (JSONException ignored) {
        }
        return rect;
    }

    public final String readString(JSONObject object, String key) {
        String value = null;
        try {
            value = object.getString(key);
        } catch (JSONException ignored) {
        }
        return value;
    }

    /**
     * The constructor sets this to UNDEFINED and nothing in this class changes it.
     */
    @Override
    public PageSettings.ScreenOrientation getPageSpread() {
        return defaultPageSpread;
    }

    /**
     * fileEntry.fixedLayout must not be null, or the first getter throws NullPointerException. The
     * page-side codes map as follows: 1 is LEFT, 2 is RIGHT, 3 is CENTER, and 0 or any other value
     * is DEFAULT.
     */
    public final PageSettings buildLayout(
            FileEntry fileEntry,
            PageSettings.Layout2 defaultLayout,
            PageSettings.ScreenOrientation defaultView,
            PageSettings.Scroll defaultScrollAxis,
            PageSettings.PageOrientation defaultPageOrientation,
            LayoutOptions layoutOptions) {
        PageSettings.Alignment alignment;
        int pageSide = FixedLayoutSpec.getPageSide(fileEntry.fixedLayout);
        switch (pageSide) {
            case 0:
                alignment = PageSettings.Alignment.DEFAULT;
                break;
            case 1:
                alignment = PageSettings.Alignment.LEFT;
                break;
            case 2:
                alignment = PageSettings.Alignment.RIGHT;
                break;
            default:
                alignment = PageSettings.Alignment.DEFAULT;
                if (pageSide == 3){
                    alignment = PageSettings.Alignment.CENTER;
                }
        }

        // readLayoutType stores its result in layoutType before it is passed last.
        return new PageSettings(defaultDisplayMode, alignment, readOrientation(fileEntry), layoutOptions, readLayoutType(fileEntry, defaultLayout), readSpreadOrientation(fileEntry, defaultView), readScrollAxis(fileEntry, defaultScrollAxis), readViewOrientation(fileEntry, defaultPageOrientation), layoutType);
    }

    /**
     * Sets the defaults used when a spec code is 0 or out of range. readLayoutType ignores
     * PREPAGINATED when its code is 0 and gives UNDEFINED, while the spread, scroll and
     * page-orientation defaults do apply for 0. layoutOptions is passed as null.
     */
    public final PageSettings buildDefaultLayout(ManifestItem item, FileEntry fileEntry) {
        return buildLayout(
                fileEntry,
                PageSettings.Layout2.PREPAGINATED,
                PageSettings.ScreenOrientation.AUTO,
                PageSettings.Scroll.NONE,
                PageSettings.PageOrientation.BOTH, null);
    }

    public List getList(String key) {
        return (List) listsByKey.get(key);
    }

    /**
     * Codes: 1 is BOTH, 2 is LANDSCAPE, 3 is PORTRAIT. A code of 0 or any other value, such as 5,
     * returns the given default.
     */
    public final PageSettings.PageOrientation readViewOrientation(FileEntry fileEntry, PageSettings.PageOrientation defaultAccessOrientation) {
        int accessOrientation = FixedLayoutSpec.getAccessOrientation(fileEntry.fixedLayout);
        if (accessOrientation != 0) {
            if (accessOrientation == 1) {
                defaultAccessOrientation = PageSettings.PageOrientation.BOTH;
            } else if (accessOrientation == 2) {
                defaultAccessOrientation = PageSettings.PageOrientation.LANDSCAPE;
            } else if (accessOrientation == 3) {
                defaultAccessOrientation = PageSettings.PageOrientation.PORTRAIT;
            }
        }
        return defaultAccessOrientation;
    }

    /**
     * Codes: 1 is NONE, 2 is HORIZONTAL, 3 is VERTICAL, 4 is BOTH. A code of 0 or any other value
     * returns the given default.
     */
    public final PageSettings.Scroll readScrollAxis(FileEntry fileEntry, PageSettings.Scroll defaultAccessScroll) {
        int accessScroll = FixedLayoutSpec.getAccessScroll(fileEntry.fixedLayout);
        if (accessScroll != 0) {
            if (accessScroll == 1) {
                defaultAccessScroll = PageSettings.Scroll.NONE;
            } else if (accessScroll == 2) {
                defaultAccessScroll = PageSettings.Scroll.HORIZONTAL;
            } else if (accessScroll == 3) {
                defaultAccessScroll = PageSettings.Scroll.VERTICAL;
            } else if (accessScroll == 4) {
                defaultAccessScroll = PageSettings.Scroll.BOTH;
            }
        }
        return defaultAccessScroll;
    }

    /**
     * Returns null when the key is missing or its value is not an object.
     */
    public final JSONObject readObject(JSONObject jsonObject, String key) {
        JSONObject object = null;
        try {
            object = jsonObject.getJSONObject(key);
        } catch (JSONException ignored) {
        }
        return object;
    }

    /**
     * Null unless the header's "scroll-direction" was exactly "ttb".
     */
    public PageDirection getScrollDirection() {
        return scrollDirection;
    }

    public Iterator iterateFrom(String itemId) {
        return new ItemIterator(itemId);
    }

    public ManifestItem findItemFor(Identified spos) {
        return findSupportedItem(spos.getItemId());
    }

    /**
     * Returns the first item along the title chain from itemId whose media type is supported. It
     * returns null if the id is unknown or no item in the chain qualifies. For items from
     * readContents, only the start item's own type decides, so "pdf" content is found and any
     * other type is not.
     */
    public ManifestItem findSupportedItem(String itemId) {
        ItemIterator itemIterator = new ItemIterator(itemId);
        while (itemIterator.hasNext()) {
            ManifestItem next = (ManifestItem) itemIterator.next();
            if (isSupportedMediaType(next.getMediaType())) {
                return next;
            }
        }
        return null;
    }

    /**
     * Unlike its sibling readers, this takes no default. Code 0 gives LANDSCAPE, 1 gives PORTRAIT,
     * 2 gives BOTH, and any other value gives UNDEFINED.
     */
    public final PageSettings.Orientation readOrientation(FileEntry fileEntry) {
        PageSettings.Orientation orientation = PageSettings.Orientation.UNDEFINED;
        int deviceOrientation = FixedLayoutSpec.getDeviceOrientation(fileEntry.fixedLayout);
        if (deviceOrientation != 0) {
            if (deviceOrientation == 1) {
                orientation = PageSettings.Orientation.PORTRAIT;
            } else if (deviceOrientation == 2) {
                orientation = PageSettings.Orientation.BOTH;
            }
        } else {
            orientation = PageSettings.Orientation.LANDSCAPE;
        }
        return orientation;
    }

    public PageDirection getPageDirection() {
        return progressionDirection;
    }

    /**
     * Code 0 gives UNDEFINED whatever default is passed, 1 gives REFLOWABLE, 2 gives PREPAGINATED,
     * and other values keep the default. The result is also written to the shared layoutType
     * field, so the most recent call decides that field's value.
     */
    public final PageSettings.Layout2 readLayoutType(FileEntry fileEntry, PageSettings.Layout2 defaultRenditionLayout) {
        int renditionLayout = FixedLayoutSpec.getRenditionLayout(fileEntry.fixedLayout);
        if (renditionLayout != 0) {
            if (renditionLayout == 1) {
                defaultRenditionLayout = PageSettings.Layout2.REFLOWABLE;
            } else if (renditionLayout == 2) {
                defaultRenditionLayout = PageSettings.Layout2.PREPAGINATED;
            }
        } else {
            defaultRenditionLayout = PageSettings.Layout2.UNDEFINED;
        }
        layoutType = defaultRenditionLayout;
        return defaultRenditionLayout;
    }

    /**
     * Codes: 1 is NONE, 2 is PORTRAIT, 3 is LANDSCAPE, 4 is BOTH, 5 is AUTO. A code of 0 or any
     * other value returns the given default.
     */
    public final PageSettings.ScreenOrientation readSpreadOrientation(FileEntry fileEntry, PageSettings.ScreenOrientation defaultRenditionSpread) {
        int renditionSpread = FixedLayoutSpec.getRenditionSpread(fileEntry.fixedLayout);
        if (renditionSpread != 0) {
            if (renditionSpread == 1) {
                defaultRenditionSpread = PageSettings.ScreenOrientation.NONE;
            } else if (renditionSpread == 2) {
                defaultRenditionSpread = PageSettings.ScreenOrientation.PORTRAIT;
            } else if (renditionSpread == 3) {
                defaultRenditionSpread = PageSettings.ScreenOrientation.LANDSCAPE;
            } else if (renditionSpread == 4) {
                defaultRenditionSpread = PageSettings.ScreenOrientation.BOTH;
            } else if (renditionSpread == 5) {
                defaultRenditionSpread = PageSettings.ScreenOrientation.AUTO;
            }
        }

        return defaultRenditionSpread;
    }

    /**
     * Builds a new list in spine order, keeping only entries for which findItemFor finds an item
     * with a supported media type. The spine itself is not changed.
     */
    public List getSpineWithItems() {
        ArrayList arrayList = new ArrayList();
        Iterator it = spine.iterator();
        while (it.hasNext()) {
            SpineEntry spineEntry = (SpineEntry) it.next();
            if (findItemFor(spineEntry) != null) {
                arrayList.add(spineEntry);
            }
        }
        return arrayList;
    }

    /**
     * mediaType must not be null, since equals is called on it.
     */
    public final boolean isPackedPdf(String mediaType) {
        return mediaType.equals("x-application/x-packedjson+pdf");
    }

    /**
     * Example: [[3, 0, 120]] gives one position on page 3 at x 0, y 120. The first element that is
     * not a numeric triple ends the read, and the earlier positions are kept.
     */
    public final BookmarkPositions readBookmarkPositions(JSONObject jsonObject) {
        BookmarkPositions bookmarkPositions = new BookmarkPositions();
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("BookmarkPositionToPage");
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                JSONArray entry = jsonArray.getJSONArray(i);
                int pageIndex = entry.getInt(0);
                int xOffset = entry.getInt(1);
                int yOffset = entry.getInt(2);
                bookmarkPositions.addPosition(new BookmarkPosition(pageIndex, xOffset, yOffset));
            }
        } catch (JSONException ignored) {
        }
        return bookmarkPositions;
    }

    /**
     * Only the exact value "ttb" sets a direction. Any other value, or a missing header or key,
     * leaves scrollDirection unchanged.
     */
    public final void readScrollDirection(JSONObject jsonObject, String headerKey) {
        try {
            if ("ttb".equals(jsonObject.getJSONObject(headerKey).getString("scroll-direction"))) {
                scrollDirection = PageDirection.TOP_TO_BOTTOM;
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Reads the header object by its exact key. A missing header or "contents" array throws
     * JSONException and ends this method. A navigation item already read is kept.
     */
    public final void readContents(JSONObject root, String headerKey) {
        SpineEntry spineEntry;
        try {
            JSONObject jsonObject = root.getJSONObject(headerKey);
            try {
                String string = jsonObject.getString("rich-navigation-path");
                // The navigation item has empty id, type and title and is not added to itemsById,
                // so item lookups never find it.
                navigation = new ManifestItem("", "", string, "", null, null);
            } catch (JSONException ignored) {
            }

            JSONArray contentsArray = jsonObject.getJSONArray("contents");
            int size = contentsArray.length();

            for (int i = 0; i < size; i++) {


                // The first element that is not an object ends the loop, and the items and spine
                // entries added before it are kept.
                JSONObject item = contentsArray.getJSONObject(i);
                String file = readString(item, "file"),
                        originalPath = readString(item, "original-file-path"),
                        type = readString(item, "type"),
                        fallback = readString(item, "fallback-type");

                // A missing "index" gives 0. Two such elements both get id "0", so the second
                // replaces the first in itemsById, yet both still add a spine entry.
                int index = readInt(item, "index");
                String itemId = Integer.toString(index),
                        docType = "";

                // Type names are compared ignoring case. jpeg and bmp become application/comic and
                // pdf becomes the packed PDF type. Anything else, including a missing type, leaves
                // an empty media type that isSupportedMediaType rejects.
                if (!("jpeg".equalsIgnoreCase(type) || "bmp".equalsIgnoreCase(type))) {
                    if ("pdf".equalsIgnoreCase(type)) {
                        docType = "x-application/x-packedjson+pdf";
                    }
                } else {
                    docType = "application/comic";
                }

                // The lookup uses "file" before original-file-path replaces it, so the match is
                // always on the entry name. A missing "file" gives a null key, which finds no
                // entry.
                FileEntry fileEntry = (FileEntry) entriesByFile.get(file);

                PageSettings layout = null;
                // original-file-path only changes the href stored in the item.
                if (originalPath != null) {
                    file = originalPath;
                }
                FileLinks info = fileEntry != null ? fileEntry.links : null;

                ManifestItem manifestItem = new ManifestItem(itemId, docType, file, "", info, fallback);
                itemsById.put(itemId, manifestItem);
                // With a file entry, the layout comes from buildDefaultLayout when the file has
                // fixed-layout codes and is PageSettings.DEFAULT_SETTINGS otherwise. Without a
                // file entry, the spine entry has a null layout and is treated as linear.
                if (fileEntry != null) {
                    layout = fileEntry.fixedLayout != null ? buildDefaultLayout(manifestItem, fileEntry) : PageSettings.DEFAULT_SETTINGS;
                    spineEntry = new SpineEntry(itemId, itemId, fileEntry.linear, layout);

                    spine.add(spineEntry);
                } else {

                    spineEntry = new SpineEntry(itemId, itemId, true, layout);

                    spine.add(spineEntry);

                }
            }

        } catch (JSONException ignored) {
        }
    }

    /**
     * Returns 0.0 for a missing or non-numeric value.
     */
    public final double readDouble(JSONObject jsonObject, String key) {
        double value = 0.0d;
        try {
            value = jsonObject.getDouble(key);
        } catch (JSONException e) {
        }
        return value;
    }

    /**
     * Returns null when "FileLinkInfo" is missing. filePath is passed down only so that each
     * link's Href can be resolved against it.
     */
    public final FileLinks readFileLinkInfo(JSONObject jsonObject, String filePath) {
        FileLinks fileLinks = null;
        try {
            JSONObject fileLinkInfo = jsonObject.getJSONObject("FileLinkInfo");
            int pageCount = readInt(fileLinkInfo, "PageCount");
            PageLinks pageLinks = readPageLinkInfos(fileLinkInfo, filePath);
            fileLinks = new FileLinks(pageCount, pageLinks);
        } catch (JSONException e) {
        }
        return fileLinks;
    }

    /**
     * Returns null when "FixedLayoutSpec" is missing, which makes readContents use
     * PageSettings.DEFAULT_SETTINGS. Each missing code inside the object reads as 0.
     */
    public final FixedLayoutSpec readFixedLayoutSpec(JSONObject jsonObject) {
        FixedLayoutSpec fixedLayoutSpec = null;
        try {
            JSONObject specObject = jsonObject.getJSONObject("FixedLayoutSpec");
            int pageSide = readInt(specObject, "PageSide");
            int renditionLayout = readInt(specObject, "RenditionLayout");
            int deviceOrientation = readInt(specObject, "DeviceOrientation");
            int renditionSpread = readInt(specObject, "RenditionSpread");
            int accessOrientation = readInt(specObject, "AccessOrientation");
            int accessScroll = readInt(specObject, "AccessScroll");

            fixedLayoutSpec = new FixedLayoutSpec(pageSide, renditionLayout, deviceOrientation, renditionSpread, accessOrientation, accessScroll);
        } catch (JSONException e) {
        }
        return fixedLayoutSpec;
    }

}
