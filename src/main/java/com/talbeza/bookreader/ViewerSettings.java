package com.talbeza.bookreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import unnamed.FadeDrawable;
import unnamed.ScrollAxis;
import com.ixvano.android.danimeapp.R;
import unnamed.TextAlignment;
import unnamed.TextSettings;

/**
 * Mutable holder of viewer options. Every field is public, so the setters are not the only way to
 * change them. Only setPageWidthPercent checks its argument; null enums and strings are stored as
 * given.
 */
@SuppressWarnings({"javadoc", "unused"})
public final class ViewerSettings {
    
    public final static ScrollAxis DEFAULT_ORIENTATION = ScrollAxis.HORIZONTAL;
    
    public int pageGap = 0;
    public int margin = 0;
    public PageMode pageMode = PageMode.DOUBLE;
    public boolean autoAdjust = true;
    // Only setPageWidthPercent keeps this above zero; a direct field write bypasses that check.
    public int pageWidthPercent = 100;
    public ScrollAxis orientation = DEFAULT_ORIENTATION;
    public Visibility captionVisibility = Visibility.DEPEND_ON_CONTENT;
    
    public TextAlignment alignment = TextAlignment.DEFAULT;
    public int maxLines = 10;
    public boolean vertical = false;
    public TextSettings textSettings = new TextSettings();
    // letterSpacing and zoomLevel start at -1. setZoomLevel stores any float without a range
    // check, and letterSpacing can change only through its public field.
    public float letterSpacing = -1;
    public float zoomLevel = -1;
    public FontFamily fontFamily = FontFamily.AUTHOR;
    public String fontName = "";
    // Display and resize modes are separate fields, and both default to INTERNAL_ALWAYS.
    public ImageMode imageDisplayMode = ImageMode.INTERNAL_ALWAYS;
    public ImageMode imageResizeMode = ImageMode.INTERNAL_ALWAYS;
    public int contentPadding = 0;
    public int paragraphSpacing = 0;
    
    public String label = "";
    public String defaultLabel = "";
    public String language = "";
    public String headerText = "";
    // coverImage has no initializer and no setter, so getCoverImage returns null until the field
    // is assigned directly.
    public Bitmap coverImage;
    
    // Colors are Android ARGB ints with alpha in the top byte. Every default is opaque except
    // accentColor, whose 0x80 alpha makes it about half transparent.
    public int backgroundColor = 0xFFFFFFFF;
    public int textColor = 0xFF000000;
    public int linkColor = 0xFF00FF00;
    public int highlightTextColor = 0xFF000000;
    public int highlightColor = 0xFFFFFF00;
    public int shadowColor = 0xFF000000;
    public int accentColor = 0x800781AA;
    
    public Drawable horizontalScrollDrawable;
    public Drawable verticalScrollDrawable;
    // Stays -1 unless the public field is assigned; there is no setter.
    public int defaultPage = -1;
    // Gutter between pages, colours of the page direction and title bands and of secondary text,
    // border width; the gutter width stays -1 (half the top margin) unless set.
    public int gutterSize = 0;
    public int pageDirectionColor = 0;
    public int pageTitleColor = 0;
    public int borderWidth = 0;
    public int textColor2 = 0xFF000000;
    // Text size, line height (-1: the book's own) and page header shown by the viewer's character settings.
    public int fontSize = 100;
    public float lineHeight = -1;
    public boolean showsHeader = true;
    public float gutterWidth = -1;

    public int getGutterSize() {
        return gutterSize;
    }

    public int getPageDirectionColor() {
        return pageDirectionColor;
    }

    public int getPageTitleColor() {
        return pageTitleColor;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public int getTextColor2() {
        return textColor2;
    }

    public float getGutterWidth() {
        return gutterWidth;
    }

    // Font family names for standard, serif and sans-serif text (set by FontInstaller).
    public String standardFontFamily = "";
    public String serifFontFamily = "";
    public String sansSerifFontFamily = "";

    public void setStandardFontFamily(String family) {
        this.standardFontFamily = family;
    }

    public String getStandardFontFamily() {
        return standardFontFamily;
    }

    public void setSerifFontFamily(String family) {
        this.serifFontFamily = family;
    }

    public String getSerifFontFamily() {
        return serifFontFamily;
    }

    public void setSansSerifFontFamily(String family) {
        this.sansSerifFontFamily = family;
    }

    public String getSansSerifFontFamily() {
        return sansSerifFontFamily;
    }
    public boolean animationEnabled = true;
    
    /**
     * ページモード
     */
    public static enum PageMode {
        /**
         * 単一ページを表示
         */
        SINGLE,
        
        /**
         * 単一ページ連続表示(スクロール可能)
         */
        SINGLE_SCROLLABLE,
        
        /**
         * 見開き表示
         */
        DOUBLE,
    }
    
    // AUTHOR keeps the font the content specifies; SERIF and SANS_SERIF pick a generic family.
    public static enum FontFamily {
        /**
         * 本文指定
         */
        AUTHOR,
        
        /**
         * セリフ指定
         */
        SERIF,
        
        /**
         * サンセリフ指定
         */
        SANS_SERIF,
    }
    
    public static enum ImageMode {
        /**
         * 常に本体表示
         */
        INTERNAL_ALWAYS,
        
        /**
         * 本体指定か否かで分岐
         */
        DEPEND_ON_CONTENTS,
        
        /**
         * 常に外部表示
         */
        EXTERNAL_ALWAYS,
    }
    
    /** 可視性を示す */
    public static enum Visibility {
        /** is visible */
        VISIBLE,
        
        /** depends on content state */
        DEPEND_ON_CONTENT,
        
        /** is hidden */
        INVISIBLE,
    }

    /**
     * ページモードを指定します。
     * @param pageMode 変更後のモード
     */
    public void setPageMode(PageMode pageMode) {
        this.pageMode = pageMode;
    }
    
    /**
     * ページモードを取得します。
     * @return ページモード
     */
    public PageMode getPageMode() {
        return this.pageMode;
    }
    
    /**
     * ラベルを指定します。
     * @param label 変更後のラベル
     */
    public void setLabel(String label) {
        this.label = label;
    }
    
    /**
     * ラベルを取得します。
     * @return ラベル
     */
    public String getLabel() {
        return this.label;
    }
    
    /**
     * フォントファミリーを取得します。
     * @return フォントファミリー
     */
    public FontFamily getFontFamily() {
        return this.fontFamily;
    }
    
    /**
     * ページ間の幅を指定します。
     * @param pageGap ページ間の幅(px)
     */
    public void setPageGap(int pageGap) {
        this.pageGap = pageGap;
    }
    
    /**
     * ページ間の幅を取得します。
     * @return ページ間の幅(px)
     */
    public int getPageGap() {
        return this.pageGap;
    }
    
    /**
     * Page margin.
     * @param margin page margin (px)
     */
    public void setMargin(int margin) {
        this.margin = margin;
    }
    
    /**
     * Gets the margin.
     * @return the margin.
     */
    public int getMargin() {
        return this.margin;
    }
    
    /**
     * ページ幅(%)を設定します。デフォルト値は100(%)です。
     * @param percent ページ幅(%)
     */
    public void setPageWidthPercent(int percent) {
        // Rejects zero and negative values with IllegalArgumentException, and the old value is
        // kept. There is no upper bound, so 150 is accepted.
        if (0 < percent) {
            this.pageWidthPercent = percent;
        } else {
            throw new IllegalArgumentException();
        }
    }
    
    /**
     * ページ幅(%)を取得します。
     * @return ページ幅(%)
     */
    public int getPageWidthPercent() {
        return this.pageWidthPercent;
    }
    
    /**
     * コンテンツ部分のパディング(px)を取得します。
     * @return コンテンツ部分のパディング(px)
     */
    public int getContentPadding() {
        return this.contentPadding;
    }
    
    /**
     * 読書位置表示モードを指定します。
     * @param captionVisibility 読書位置表示モード
     */
    public void setCaptionVisibility(Visibility captionVisibility) {
        this.captionVisibility = captionVisibility;
    }
    
    /**
     * 読書位置表示モードを取得します。
     * @return 読書位置表示モード
     */
    public Visibility getCaptionVisibility() {
        return this.captionVisibility;
    }
    
    /**
     * Gets the paragraph spacing.<br>
     * @return the paragraph spacing
     */
    public int getParagraphSpacing() {
        return this.paragraphSpacing;
    }
    
    /**
     * 表示可能な行数を設定します。
     * @param maxLines 表示可能な行数
     */
    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }
    
    /**
     * 表示可能な行数を取得します。
     * @return 表示可能な行数
     */
    public int getMaxLines() {
        return this.maxLines;
    }
    
    /**
     * 縦書き指定を取得します。
     * @return 縦書き指定
     */
    public boolean isVertical() {
        return this.vertical;
    }
    
    /**
     * ヘッダ表示枠のテキストを指定します。
     * @param headerText 変更後のヘッダ表示枠のテキスト
     */
    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }
    
    /**
     * ヘッダ表示枠のテキストを取得します。
     * @return ヘッダ表示枠のテキスト
     */
    public String getHeaderText() {
        return this.headerText;
    }
    
    /**
     * 横スクロールの画像を設定します。
     * @param horizontalDrawable 変更後の横スクロールの画像
     */
    public void setHorizontalScrollDrawable(Drawable horizontalDrawable) {
        this.horizontalScrollDrawable = horizontalDrawable;
    }
    
    /**
     * 横スクロールの画像を取得します。
     * @return 横スクロールの画像
     */
    public Drawable getHorizontalScrollDrawable() {
        return this.horizontalScrollDrawable;
    }
    
    /**
     * 縦スクロールの画像を設定します。
     * @param verticalDrawable 変更後の縦スクロールの画像
     */
    public void setVerticalScrollDrawable(Drawable verticalDrawable) {
        this.verticalScrollDrawable = verticalDrawable;
    }
    
    /**
     * 縦スクロールの画像を取得します。
     * @return 縦スクロールの画像
     */
    public Drawable getVerticalScrollDrawable() {
        return this.verticalScrollDrawable;
    }
    
    /**
     * Gets the accent color.<br>
     * @return accent color
     */
    public int getAccentColor() {
        return this.accentColor;
    }
    
    /**
     * Gets the link color.<br>
     * @return link color
     */
    public int getLinkColor() {
        return this.linkColor;
    }
    
    /**
     * Gets color of body text.<br>
     * @return text color
     */
    public int getTextColor() {
        return this.textColor;
    }
    
    public int getHighlightTextColor() {
        return this.highlightTextColor;
    }
    
    /**
     * Gets the highlight color.<br>
     * @return highlight color
     */
    public int getHighlightColor() {
        return this.highlightColor;
    }
    
    /**
     * Gets the shadow color.<br>
     * @return shadow color
     */
    public int getShadowColor() {
        return this.shadowColor;
    }
    
    /**
     * Checks whether the animation is enabled or not.<br>
     * @return true if the animation is enabled, else false
     */
    public boolean isAnimationEnabled() {
        return this.animationEnabled;
    }
    
    /**
     * 標準的な背景色と配置をセットします。
     */
    public void applyDefaults() {
        // Color.rgb(59, 59, 59) is an opaque dark grey. Only background and alignment change;
        // every other field keeps its current value.
        setBackgroundColor(Color.rgb(59, 59, 59));
        setAlignment(TextAlignment.CENTER);
    }
    
    /**
     * 配置を設定します。
     * @param alignment 配置
     */
    public void setAlignment(TextAlignment alignment) {
        this.alignment = alignment;
    }

    /**
     * 配置を取得します。
     * @return 配置
     */
    public TextAlignment getAlignment() {
        return this.alignment;
    }
    
    /**
     * ズームレベルを設定します。<br>
     * @param zoomLevel ズームレベル
     */
    public void setZoomLevel(float zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    /**
     * ズームレベルを取得します。<br>
     * @return ズームレベル
     */
    public float getZoomLevel() {
        return this.zoomLevel;
    }

    /**
     * 文字間隔を取得します。<br>
     * @return 文字間隔
     */
    public float getLetterSpacing() {
        return this.letterSpacing;
    }

    /**
     * ページの向きを取得します。<br>
     * @return ページの向き
     */
    public ScrollAxis getOrientation() {
        return this.orientation;
    }

    public void setOrientation(ScrollAxis orientation) {
        this.orientation = orientation;
    }
    
    /**
     * 自動調整の有無を設定します。<br>
     * @param autoAdjust 自動調整の有無
     */
    public void setAutoAdjust(boolean autoAdjust) {
        this.autoAdjust = autoAdjust;
    }
    
    /**
     * 自動調整の有無を取得します。<br>
     * @return 自動調整の有無
     */
    public boolean isAutoAdjust() {
        return this.autoAdjust;
    }
    
    /**
     * デフォルトページを取得します。<br>
     * @return デフォルトページ
     */
    public int getDefaultPage() {
        return this.defaultPage;
    }
    
    /**
     * 文字の書式設定を保持するオブジェクトを取得します。<br>
     * @return 文字の書式設定を保持するオブジェクト
     */
    public TextSettings getTextSettings() {
        // Returns the held instance itself, so changes made through it change these settings.
        return this.textSettings;
    }
    
    /**
     * 言語を取得します
     * @return 言語
     */
    public String getLanguage() {
        return this.language;
    }
    
    /**
     * フォント名を設定します。
     *
     * @param fontName
     */
    public void setFontName(String fontName) {
        this.fontName = fontName;
    }
    
    public String getFontName() {
        return this.fontName;
    }
    
    /**
     * 背景色を設定を取得します。<br>
     * @return 背景色
     */
    public int getBackgroundColor() {
        return this.backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
    
    /**
     * 画像の表示方法を取得します。
     * @return 画像の表示方法
     */
    public ImageMode getImageDisplayMode() {
        return this.imageDisplayMode;
    }
    
    public Bitmap getCoverImage() {
        return this.coverImage;
    }
    
    // Each instance builds its own pair of scroll drawables from app resources and wraps both in
    // FadeDrawable with identical arguments. A null context throws NullPointerException, and a
    // missing drawable makes getDrawable throw Resources.NotFoundException.
    public ViewerSettings(Context context) {
        int resource = R.drawable.viewer_scroll_v_a;
        verticalScrollDrawable = new FadeDrawable(context.getResources().getDrawable(resource), 0, 300, 3000, 1000);
        
        resource = R.drawable.viewer_scroll_h_a;
        horizontalScrollDrawable = new FadeDrawable(context.getResources().getDrawable(resource), 0, 300, 3000, 1000);
    }
    
    /**
     * デフォルトラベル名を取得します。<br>
     * @return ラベル名
     */
    public String getDefaultLabel() {
        return this.defaultLabel;
    }

    public ImageMode getImageResizeMode() {
        return this.imageResizeMode;
    }
}
