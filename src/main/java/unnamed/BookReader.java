/*
 * Loads a book's page manifest once and builds from it a book whose pages are looked up by key,
 * sized from each page's link data, grouped into left/right spreads or centred single pages, and
 * carrying scaled link boxes. computeValue calls loadManifest, which caches its result in
 * manifest, and then builds an anonymous SizedBook whose initializer registers the pages.
 * bookSource reads streams through openStream and resolves sizes by asking the held book for
 * getSize. The reader also supplies chapter items and reading direction, and close empties and
 * shrinks bookSource's cache.
 */
package unnamed;

import android.net.Uri;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.welvimex.android.chogazo.core.error.CgvError;
import jp.welvimex.android.chogazo.core.error.GetSizeError;

/**
 * 書籍の読み込み
 */
public abstract class BookReader extends LazyValueHolder implements StreamOpener, BookSupplier, HolderProvider {

    /**
     * Region loader shared by every page of this reader. Its own close is empty, so its cache is
     * released only through BookReader.close.
     */
    public final CachingRegionLoader bookSource = new CachingRegionLoader() {

        @Override
        public void close() {

        }

        @Override
        public InputStream openStream(final String path) throws IOException {

            return BookReader.this.openStream(path);
        }

        // The cast assumes the held value is the SizedBook that computeValue builds.
        @Override
        public PageSize resolveSizeInfo(final String key) {

            // GetSizeError passes through unchanged, and any other CgvError is wrapped in a GetSizeError
            // and the key. Everything is rethrown unchecked, so the caller still sees the original
            // exception type.
            try {

                try {

                    return ((SizedBook) BookReader.this.getValue()).getSize(key);

                } catch (GetSizeError e) {

                    throw e;

                } catch (CgvError e) {

                    throw new GetSizeError(e.errorCode, key, e);
                }

            } catch (Throwable t) {

                // 検査例外を宣言せずにそのまま送出する
                throw sneakyThrow(t);
            }
        }

        // T is erased, so the cast never fails and the original throwable is rethrown without a
        // throws clause. The RuntimeException return type only lets callers write "throw
        // sneakyThrow(t)".
        private <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
            throw (T) thrown;
        }

    };

    /**
     * Every new reader starts with a bookSource cache size of 20480.
     */
    public BookReader() {

        this.bookSource.setCacheSize(20480);
    }

    /**
     * The cache is cleared first, then its size is set to 0.
     */
    @Override
    public void close() {

        this.bookSource.clearCache();
        this.bookSource.setCacheSize(0);
    }

    /**
     * Fails with 1010 when the manifest cannot be loaded and with 1007 when the spine has no
     * pages. It fails with 3002, thrown from the book's initializer, when no page survives the
     * visibility filter.
     */
    @Override
    public @NonNull Book computeValue() throws CgvError {

        //ページJSONのパース
        final Publication info = this.loadManifest();

        if (null == info) {
            throw new CgvError(1010);
        }

        //ページを取り出す
        final unnamed.Page[] pageArray = info.getSpineItems();

        if (0 == pageArray.length) {

            throw new CgvError(1007);
        }

        // Field initializers and the initializer block of this anonymous class run in source
        // order. pageByKey and pageList are declared above the block that calls registerPages, so
        // they exist when it runs. Moving that block above them would leave them null.
        final Book result = new SizedBook() {

            //ページレイアウト処理
            public final ArrayList layoutPages() {

                //書籍の画面方向
                final PublicationData bookInfo = info.getParser();
                // With no parser the book orientation is UNDEFINED, so only a page's own
                // orientation can centre it.
                final PageSettings.ScreenOrientation screenOrientation;

                if (null != bookInfo) {
                    screenOrientation = bookInfo.getPageSpread();
                } else {
                    screenOrientation = PageSettings.ScreenOrientation.UNDEFINED;
                }

                // Walks pageList while holding at most one pending left and one pending right
                // page. addPagePair writes the pending pair into layoutPages, and its return value
                // becomes the next layoutIndex. CENTER, LEFT and RIGHT pages force a flush.
                final ArrayList layoutPages = new ArrayList();
                int layoutIndex = 0;
                PageEntry currentLeft = null;
                PageEntry currentRight = null;

                for (final Object element : this.pageList) {

                    final PageEntry page = (PageEntry) element;
                    final unnamed.Page sourcePage = page.getSource();
                    PageSettings.Alignment alignment = sourcePage.getLayout().getAlignment();

                    // 画面方向の指定によっては中央配置にする
                    {
                        // An AUTO page follows the book orientation, and any other page uses its
                        // own. Example: a page set to AUTO in a PORTRAIT book becomes CENTER. A
                        // LANDSCAPE page keeps its alignment.
                        final PageSettings.ScreenOrientation orientation = sourcePage.getLayout().getScreenOrientation();

                        if (PageSettings.ScreenOrientation.AUTO == orientation) {

                            if (PageSettings.ScreenOrientation.NONE == screenOrientation
                                    || PageSettings.ScreenOrientation.PORTRAIT == screenOrientation) {

                                alignment = PageSettings.Alignment.CENTER;
                            }

                        } else if (PageSettings.ScreenOrientation.NONE == orientation
                                || PageSettings.ScreenOrientation.PORTRAIT == orientation) {

                            alignment = PageSettings.Alignment.CENTER;
                        }
                    }

                    // The default alignment replaces only DEFAULT. A page already centred above
                    // keeps CENTER.
                    final Alignment defaultAlignment = this.getDefaultAlignment();

                    if (alignment == PageSettings.Alignment.DEFAULT && defaultAlignment != null) {

                        switch (defaultAlignment) {
                            case RIGHT:
                                alignment = PageSettings.Alignment.RIGHT;
                                break;
                            case LEFT:
                                alignment = PageSettings.Alignment.LEFT;
                                break;
                            case CENTER:
                                alignment = PageSettings.Alignment.CENTER;
                                break;
                            default:
                                break;
                        }
                    }

                    switch (alignment) {

                        case DEFAULT:
                            // Right-to-left pages fill the right slot first. For pages A, B and C:
                            // A goes right and B goes left, then C flushes the pair (B, A) and
                            // becomes the new right. Left-to-right mirrors this: A goes left, B
                            // goes right, and C flushes (A, B).
                            if (this.isRightToLeft()) {

                                if (null != currentLeft) {

                                    layoutIndex = addPagePair(layoutPages, currentLeft, currentRight, layoutIndex);
                                    currentRight = page;
                                    currentLeft = null;

                                } else if (null != currentRight) {

                                    currentLeft = page;

                                } else {

                                    currentRight = page;
                                }

                            } else {

                                if (null != currentRight) {

                                    layoutIndex = addPagePair(layoutPages, currentLeft, currentRight, layoutIndex);
                                    currentLeft = page;
                                    currentRight = null;

                                } else if (null != currentLeft) {

                                    currentRight = page;

                                } else {

                                    currentLeft = page;
                                }
                            }

                            break;

                        case CENTER:
                            // Flushes any pending pair first, then places the page on its own with
                            // its scroll and orientation settings. The index returned by the flush
                            // is passed on to addPage.
                            layoutIndex = addPage(layoutPages, page, addPagePair(layoutPages, currentLeft, currentRight, layoutIndex), scrollDirectionOf(sourcePage), orientationLockOf(sourcePage));
                            // Both slots are emptied, so the next page starts a new spread.
                            currentLeft = null;
                            currentRight = null;

                            break;

                        case LEFT:
                            // Right-to-left: this page closes the spread beside the pending right,
                            // which may be null. Left-to-right: the pending left is flushed with
                            // no partner, and this page becomes the pending left.
                            if (this.isRightToLeft()) {

                                layoutIndex = addPagePair(layoutPages, page, currentRight, layoutIndex);
                                currentRight = null;

                            } else {

                                layoutIndex = addPagePair(layoutPages, currentLeft, null, layoutIndex);
                                currentLeft = page;
                            }

                            break;

                        case RIGHT:
                            // Right-to-left: the pending right is flushed alone, and this page
                            // becomes the pending right. Left-to-right: this page closes the
                            // spread with the pending left, which may be null.
                            if (this.isRightToLeft()) {

                                layoutIndex = addPagePair(layoutPages, null, currentRight, layoutIndex);
                                currentRight = page;

                            } else {

                                layoutIndex = addPagePair(layoutPages, currentLeft, page, layoutIndex);
                                currentLeft = null;
                            }

                            break;

                        default:
                            break;
                    }
                }

                // Flushes whatever is still pending at the end. The index is not needed
                // afterwards.
                addPagePair(layoutPages, currentLeft, currentRight, layoutIndex);

                return layoutPages;
            }

            //ページキーのマッピング
            public final void registerPages(final unnamed.Page[] pages) {

                // Every page is mapped by key, hidden ones included, so getSize can still find
                // them. A later page with the same key replaces the earlier one. Only visible
                // pages enter pageList, unless pageDirection is not HIDDEN, in which case all
                // pages do. pageList drives the page count and the layout.
                for (int i = 0; i < pages.length; i++) {

                    final unnamed.Page sourcePage = pages[i];
                    final PageEntry page = createPage(sourcePage, i);

                    this.pageByKey.put(page.getKey(), page);

                    if (sourcePage.isVisible() || BookReader.this.pageDirection != PageDisplayMode.HIDDEN) {
                        this.pageList.add(page);
                    }
                }
            }

            //ページ情報の生成
            public final PageEntry createPage(final unnamed.Page sourcePage, final int index) {

                // The entry's key is the source path plus "/0.jpeg". For example, path "p1" gives
                // "p1/0.jpeg". The same key is used by getSize and bookSource.
                final PageSource info = sourcePage.getSource();

                final PageEntry result = new PageEntry() {

                    // Built lazily by getLinkBox. When createCore returns null it stays null, and
                    // the next call tries again.
                    public jp.welvimex.android.chogazo.core.link.LinkBox core;
                    public final LocationConfig pageConfig;
                    public final unnamed.Page page;

                    {
                        // The config is created from the page's position in the manifest array,
                        // not from its position in pageList.
                        this.pageConfig = new PageConfigImpl(index);
                        this.page = sourcePage;
                    }

                    @Override
                    public String getKey() {

                        final String location = info.getPath();
                        return location + "/" + 0 + ".jpeg";
                    }

                    @Override
                    public String getLocation() {

                        return info.getPath();
                    }

                    @Override
                    public LocationConfig getConfig() {

                        return this.pageConfig;
                    }

                    @Override
                    public jp.welvimex.android.chogazo.core.link.LinkBox getLinkBox() {

                        if (null == this.core) {
                            this.core = createCore();
                        }

                        return this.core;
                    }

                    @Override
                    public unnamed.Page getSource() {

                        return this.page;
                    }

                    // Links exist only when the page's extra is FileLinks. Each rectangle is in
                    // manifest units and is scaled by the ratio of the loaded width to the
                    // manifest width. Example: manifest width 1000 and loaded width 1500 give
                    // scale 1.5, so a link at left 100 is placed at 150. If either size is
                    // unavailable, the result is null.
                    public final jp.welvimex.android.chogazo.core.link.LinkBox createCore() {

                        final Object extra = info.getExtra();

                        if(extra instanceof PublicationParser.FileLinks) {

                            final PublicationParser.FileLinks fileLinks = (PublicationParser.FileLinks) extra;
                            final float scale;

                            try {

                                final PageSize mangaSize = getSize(this.getKey());
                                final PageSize pageSize = BookReader.getBookSource(BookReader.this).getSizeInfo(this.getKey());

                                if (null == pageSize) {
                                    return null;
                                }

                                // The cast to float keeps the ratio fractional. Integer division
                                // would turn 1500/1000 into 1.
                                scale = (float) pageSize.width / mangaSize.width;

                            } catch (final GetSizeError e) {
                                return null;
                            }

                            final jp.welvimex.android.chogazo.core.link.LinkBox cores = new jp.welvimex.android.chogazo.core.link.LinkBox();

                            // Links are collected from every PageInfo, while getSize reads only
                            // the first.
                            for (final Object pageInfoElement : fileLinks.getPageLinks().getPages()) {

                                final PublicationParser.PageInfo pageInfo = (PublicationParser.PageInfo) pageInfoElement;

                                for (final PublicationParser.Link linkEntry: pageInfo.getLinks()){

                                    // readLinkList adds null for a link it cannot read (no Href).
                                    if (null == linkEntry) {
                                        continue;
                                    }

                                    // A link whose URI or rectangle throws
                                    // IllegalArgumentException is dropped, and the other links are
                                    // still added.
                                    try {

                                        final URI linkURI = linkEntry.getUri();
                                        final String uriString = linkURI.toASCIIString();
                                        final jp.welvimex.android.chogazo.core.link.LinkBox.Link pageLink;

                                        // Absolute URIs become Android Uri links. Relative ones
                                        // are kept as plain strings.
                                        if (linkURI.isAbsolute()) {
                                            pageLink = new jp.welvimex.android.chogazo.core.link.LinkBox.Link(Uri.parse(uriString));
                                        } else {
                                            pageLink = new jp.welvimex.android.chogazo.core.link.LinkBox.Link(uriString);
                                        }

                                        final Insets2 init = linkEntry.getRect();
                                        // The edges are turned into x, y, width and height, and
                                        // each is multiplied by the same scale.
                                        pageLink.setBounds(init.left * scale, init.top * scale, (init.right - init.left) * scale, (init.bottom - init.top) * scale);
                                        cores.add(pageLink);

                                    } catch (IllegalArgumentException ignored) {
                                    }
                                }
                            }

                            return cores;
                        } else {

                            return null;
                        }
                    }
                };

                return result;
            }

            // Every page renders through the reader's single bookSource.
            @Override
            public TileRenderer getTileRenderer() {
                return BookReader.getBookSource(BookReader.this);
            }

            @Override
            public int getPageCount() {
                return this.pageList.size();
            }

            @Override
            public boolean isRightToLeft() {
                // Right-to-left only when the manifest metadata is RIGHT_TO_LEFT. Any other value,
                // or null, means left-to-right.
                return info.getMetadata() == PageDirection.RIGHT_TO_LEFT;
            }

            @Override
            public List getPages() {
                // The spread layout is rebuilt on every call, then cut to the range between the
                // begin and end page indexes.
                return this.layoutPages().subList(this.getBeginIndex(), this.getEndPageIndex());
            }

            // Error 1010 is thrown for an unknown key, for an extra that is not FileLinks, or for
            // an empty page-info list. The size comes from the first PageInfo's rectangle.
            // Example: left 0, right 1200, top 0 and bottom 1800 give 1200 by 1800.
            @Override
            public PageSize getSize(final String key) throws GetSizeError {

                final PageEntry pageInfo = (PageEntry) this.pageByKey.get(key);

                if (pageInfo == null) {
                    throw new GetSizeError(1010, key);
                }

                final Object extra = pageInfo.getSource().getSource().getExtra();

                if (!(extra instanceof PublicationParser.FileLinks)) {
                    throw new GetSizeError(1010, key);

                } else {

                    final PublicationParser.FileLinks fileLinks = (PublicationParser.FileLinks) extra;
                    final ArrayList pageLinksCollection = fileLinks.getPageLinks().getPages();

                    if (pageLinksCollection.isEmpty()) {
                        throw new GetSizeError(1010, key);

                    } else {

                        final PublicationParser.PageInfo pageLinks = (PublicationParser.PageInfo) pageLinksCollection.get(0);
                        final Insets2 init = pageLinks.getSize();

                        return new PageSize(init.right-init.left, init.bottom-init.top);
                    }
                }
            }

            // Key to PageEntry for every registered page, hidden ones included.
            public final HashMap pageByKey = new HashMap();
            // PageEntry objects shown to the reader, in manifest order.
            public final ArrayList pageList = new ArrayList();

            // Any page orientation other than PORTRAIT or LANDSCAPE, including null-free defaults,
            // allows both orientations.
            public final PageTag orientationLockOf(final unnamed.Page page) {
                switch (page.getLayout().getPageOrientation()) {
                    case PORTRAIT:
                        return PageTag.PORTRAIT;
                    case LANDSCAPE:
                        return PageTag.LANDSCAPE;
                    default:
                        return PageTag.BOTH;
                }
            }

            // Any scroll setting outside the three handled ones maps to NONE.
            public final ScrollDirection scrollDirectionOf(final unnamed.Page page) {
                switch (page.getLayout().getScroll()) {
                    case HORIZONTAL:
                        return ScrollDirection.HORIZONTAL;
                    case VERTICAL:
                        return ScrollDirection.VERTICAL;
                    case BOTH:
                        return ScrollDirection.BOTH;
                    default:
                        return ScrollDirection.NONE;
                }
            }

            //コンストラクタ
            {

                // Runs during construction. An exception here escapes from new SizedBook and
                // therefore from computeValue.
                this.registerPages(pageArray);

                if (this.pageList.isEmpty()) {

                    throw new CgvError(3002);
                }
            }
        };

        return result;
    }

    //ページJSONのパース
    @Override
    public Publication loadManifest() {

        // The manifest is built once and reused. A failed load is not cached, so the next call
        // tries again.
        Publication info = this.manifest;

        if (null == info) {

            final String directory = this.configName;
            final String pack = this.packFileName;
            // Null names fall back to defaults. Example: configName "vol1" with no pack name reads
            // "vol1_pack.json", and no names at all give "configuration" and
            // "configuration_pack.json".
            final String configName = (null != directory) ? directory : "configuration";
            final String packName = (null != pack) ? pack : configName + "_pack.json";

            try {

                info = new EpubPublication(this, configName, packName);

            } catch (IOException e) {

                return null;
            }

            this.manifest = info;
        }

        return info;
    }

    /** The viewer reads the book's page progression (its reading direction) from the reader itself. */
    @Override
    public HolderProvider getMetadata() {
        return this;
    }

    /**
     * The pack's chapters (each content file's PageToBookmark entries) in reading order. A chapter
     * starts on its file's place in the spine plus its page index, and links there by spine index.
     */
    @Override
    public ItemHolder[] getItems() {
        // Returns null when the manifest or its parser is missing, and an empty array when no file
        // has bookmarks. The parser is cast to PublicationParser.
        final Publication info = this.loadManifest();
        if (null == info || null == info.getParser()) {
            return null;
        }
        final PublicationParser parser = (PublicationParser) info.getParser();
        final List spine = parser.getSpineWithItems();
        final List<ItemHolder> items = new ArrayList<>();
        for (int i = 0; i < spine.size(); i++) {
            // A file without an entry of its own (or one read from an original-file-path) lists no chapter.
            final PublicationParser.FileEntry file = (PublicationParser.FileEntry) parser.entriesByFile.get(parser.findItemFor((PublicationParser.SpineEntry) spine.get(i)).getHref());
            for (final Object o : (null != file) ? file.bookmarks.bookmarks : new ArrayList()) {
                final PublicationParser.BookmarkEntry entry = (PublicationParser.BookmarkEntry) o;
                // readPageToBookmark adds null for an entry with wrong members.
                if (null == entry) {
                    continue;
                }
                // The page number is one-based. Example: spine position 2 with pageIndex 0 gives
                // page 3 and href "spine-index:3".
                final int page = i + entry.pageIndex + 1;
                items.add(new ItemHolder() {
                    public String getTitle() { return entry.title; }
                    public int getPageNumber() { return page; }
                    public String getHref() { return "spine-index:" + page; }
                });
            }
        }
        return items.toArray(new ItemHolder[0]);
    }

    @Override
    public PageDirection getPrimary() {
        final Publication info = this.loadManifest();
        // Returns null when the manifest cannot be loaded.
        return (null != info) ? info.getMetadata() : null;
    }

    /**
     * Static accessor for a reader's shared region loader, used inside the book's page code.
     */
    public static CachingRegionLoader getBookSource(final BookReader info) {
        return info.bookSource;
    }

    public static PageDisplayMode getPageDirection(final BookReader info) {
        return info.pageDirection;
    }

    /**
     * These are read only on the first successful loadManifest, so they must be set before that
     * call.
     */
    public String configName;
    public String packFileName;
    /**
     * HIDDEN drops invisible pages in registerPages. Every other value keeps them.
     */
    public PageDisplayMode pageDirection = PageDisplayMode.SHOWN_AS_NORMAL_PAGES;
    /**
     * Manifest cache filled by loadManifest.
     */
    public Publication manifest;

    //ページ固有の情報を持ち回る
    public interface PageEntry extends ChogazoLocation {
        /**
         * The manifest page this entry was built from. Layout reads its alignment, orientation and
         * scroll settings from it.
         */
        unnamed.Page getSource();
    }

    public abstract static class SizedBook extends Book {

        /**
         * Used by bookSource.resolveSizeInfo to give the loader a page's size by key.
         */
        public abstract PageSize getSize(final String key) throws GetSizeError;
    }
}
