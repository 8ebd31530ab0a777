/*
 * Records one spine item's page counts together with the layout settings they were counted under:
 * viewport size, orientation, font, spacing, margins, language and style sheets. Every field is a
 * plain mutable value set through its setter, with no checks or copies. A new instance holds zero,
 * false or null in each field until its setter runs. PageCacheData turns arrays of these into
 * JSON, reading only some of the fields, and PageCountListener receives such arrays.
 */
package unnamed;

/**
 * Page counts of one spine item laid out under one set of display settings, kept so that a
 * later layout with the same settings need not count the pages again.
 */
public class PageCountCache {
    /**
     * Which spine item the counts belong to; PageCacheData writes it under "rfi".
     */
    private int itemIndex;
    /**
     * Null until set; PageCacheData then writes "s", as for any mode other than HIDDEN.
     */
    private PageDisplayMode displayMode;
    private int width;
    private int height;
    private int fontSize;
    /**
     * Anything but LANDSCAPE, null included, serializes as "portrait".
     */
    private Orientation orientation;
    private boolean vertical;
    /**
     * May be null; PageCacheData writes that as "equal_scale".
     */
    private PageOrientation pageOrientation;
    private int lineSpacing;
    /**
     * Only SANS_SERIF and SERIF get their own JSON value; null and any other family serialize as
     * "author".
     */
    private FontFamily fontFamily;
    /**
     * A float, kept apart from the int lineSpacing; PageCacheData writes this one under "lh".
     */
    private float lineHeight;
    private float letterSpacing;
    private boolean spread;
    /**
     * The margins are written as "ml", "mt", "mr" and "mb"; nothing here checks them against width
     * or height.
     */
    private int marginLeft;
    private int marginTop;
    private int marginRight;
    private int marginBottom;
    private String language;
    private String fontName;
    /**
     * May stay null; PageCacheData writes a null array as an empty list.
     */
    private int[] pageCounts;
    private int is;
    private boolean tps;
    private float textScale;
    private boolean ruby;
    private String styleSheet;
    private String baseStyleSheet;

    public int getItemIndex() {
        return itemIndex;
    }

    public void setItemIndex(int itemIndex) {
        this.itemIndex = itemIndex;
    }

    public PageDisplayMode getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(PageDisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    public boolean isVertical() {
        return vertical;
    }

    public void setVertical(boolean vertical) {
        this.vertical = vertical;
    }

    public PageOrientation getPageOrientation() {
        return pageOrientation;
    }

    public void setPageOrientation(PageOrientation pageOrientation) {
        this.pageOrientation = pageOrientation;
    }

    public int getLineSpacing() {
        return lineSpacing;
    }

    public void setLineSpacing(int lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public FontFamily getFontFamily() {
        return fontFamily;
    }

    public void setFontFamily(FontFamily fontFamily) {
        this.fontFamily = fontFamily;
    }

    public float getLineHeight() {
        return lineHeight;
    }

    public void setLineHeight(float lineHeight) {
        this.lineHeight = lineHeight;
    }

    public float getLetterSpacing() {
        return letterSpacing;
    }

    public void setLetterSpacing(float letterSpacing) {
        this.letterSpacing = letterSpacing;
    }

    public boolean isSpread() {
        return spread;
    }

    public void setSpread(boolean spread) {
        this.spread = spread;
    }

    public int getMarginLeft() {
        return marginLeft;
    }

    public void setMarginLeft(int marginLeft) {
        this.marginLeft = marginLeft;
    }

    public int getMarginTop() {
        return marginTop;
    }

    public void setMarginTop(int marginTop) {
        this.marginTop = marginTop;
    }

    public int getMarginRight() {
        return marginRight;
    }

    public void setMarginRight(int marginRight) {
        this.marginRight = marginRight;
    }

    public int getMarginBottom() {
        return marginBottom;
    }

    public void setMarginBottom(int marginBottom) {
        this.marginBottom = marginBottom;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    /**
     * Returns the stored array itself, so writing into it changes this cache.
     */
    public int[] getPageCounts() {
        return pageCounts;
    }

    /**
     * Keeps the caller's array without copying; later changes by the caller show through here.
     */
    public void setPageCounts(int[] pageCounts) {
        this.pageCounts = pageCounts;
    }


    public void setIs(int is) {
        this.is = is;
    }


    public void setTps(boolean tps) {
        this.tps = tps;
    }


    public void setTextScale(float textScale) {
        this.textScale = textScale;
    }


    public void setRuby(boolean ruby) {
        this.ruby = ruby;
    }


    public void setStyleSheet(String styleSheet) {
        this.styleSheet = styleSheet;
    }


    public void setBaseStyleSheet(String baseStyleSheet) {
        this.baseStyleSheet = baseStyleSheet;
    }
}
