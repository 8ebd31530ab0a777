/*
 * Holds one TTML style's properties and merges unset ones from an ancestor style. Unset values are
 * marked by UNSPECIFIED (-1), null, NaN, Integer.MIN_VALUE or a false has-flag, so mergeFrom
 * copies only into fields that are still unset. Boolean-like int fields hold 1 for on and 0 for
 * off. Setters return this for chaining, and several require inheritedStyle to be null through
 * Assertions.checkState. Getters translate the stored form: colors throw when undefined, shadow
 * metrics read 0 without a shadow, and getStyleFlags packs bold and italic into bits.
 */
package unnamed;

import android.text.Layout;

import ini.dcm.mediaplayer.ibis.MediaLog;
import com.google.android.exoplayer2.util.Assertions;

/**
 * Style object for TTML parser.
 */
public class TtmlStyle {

    /**
     * Sentinel for int fields that are unset; mergeFrom replaces a field holding this with the
     * ancestor's value.
     */
    public static final int UNSPECIFIED = -1;
    private static final String TAG = "Ttml2Style";

    public String styleId;

    /**
     * Must stay null for the setters guarded by Assertions.checkState to pass.
     */
    public TtmlStyle inheritedStyle;
    public String fontFamily;
    public int fontColor;
    /**
     * A separate flag is needed because every int is a valid color, so no sentinel value is left
     * to mark "undefined".
     */
    public boolean hasFontColor;
    public boolean hasTextOutlineColor;
    public int textOutlineColor;
    public int backgroundColor;
    public boolean hasBackgroundColor;
    /**
     * Tri-state: -1 unset, 0 off, 1 on; underlined, bold and italic use the same encoding.
     */
    public int linethrough;
    public int underlined;
    public int bold;
    public int italic;
    /**
     * Paired with fontSize; mergeFrom copies both only when this is UNSPECIFIED.
     */
    public int fontSizeUnit;
    public float fontSize;
    public int fontStyleType;
    public float fontStyleValue;
    /**
     * Acts as the unset marker for the whole ruby group: mergeFrom copies rubyOverhang,
     * rubyPosition, lineSpacing and linePadding only while this is UNSPECIFIED.
     */
    public int rubyType;
    public float lineSpacing;
    public float linePadding;
    public boolean rubyOverhang;
    public int rubyPosition;

    public Layout.Alignment textAlignment;
    public int fontSizeType;
    public float fontSizeValue;
    /**
     * NaN marks "not set"; mergeFrom never copies lineHeight from an ancestor.
     */
    public float lineHeight = Float.NaN;
    /**
     * Gates the four shadow metric getters, which read 0 while this is false.
     */
    public boolean hasShadow = false;
    public float shadowDx;
    public float shadowDy;
    public float shadowRadius;
    public float shadowBlur;
    /**
     * Integer.MIN_VALUE marks "not set"; getShadowColor returns it as is.
     */
    public int shadowColor = Integer.MIN_VALUE;
    public int verticalType;

    /**
     * Fields not set here keep Java defaults: has-flags false, fontFamily and textAlignment null.
     * mergeFrom also treats these values as unset.
     */
    public TtmlStyle() {
        underlined = UNSPECIFIED;
        linethrough = UNSPECIFIED;
        bold = UNSPECIFIED;
        italic = UNSPECIFIED;
        fontSizeUnit = UNSPECIFIED;
        fontStyleType = UNSPECIFIED;
        rubyType = UNSPECIFIED;
        fontSizeType = UNSPECIFIED;
        fontStyleValue = 0.0f;
        hasTextOutlineColor = false;
        verticalType = UNSPECIFIED;
    }

    public String getStyleId() {
        return styleId;
    }

    public TtmlStyle setStyleId(String styleId) {
        this.styleId = styleId;
        return this;
    }

    /**
     * Copies the properties that are unspecified in the current instance from {@code ancestor},
     * including the background color. Which properties are copied depends on {@code policy} and
     * {@code inherit}.
     *
     * @param ancestor Style to inherit from.
     * @param policy
     * @param inherit
     */
    public TtmlStyle inheritFrom(TtmlStyle ancestor, int policy, boolean inherit) {
        // Passing true for chainBackgroundColor lets the background color be copied, subject to
        // the policy test in mergeFrom.
        return mergeFrom(ancestor, /* chainBackgroundColor= */ true, policy, inherit);
    }

    /**
     * Fields copied whenever they are unset: font color, bold, italic, font family, underline,
     * line-through, the ruby group, alignment, and font size unit with size. The remaining groups
     * depend on policy and inherit. For example, with inherit false and policy 0, the font style
     * and outline, the shadow metrics, the vertical type and the background are also copied, but
     * the font size type and the shadow color are not. A null ancestor leaves this style
     * unchanged.
     */
    public final TtmlStyle mergeFrom(
            TtmlStyle ancestor, boolean chainBackgroundColor, int policy, boolean inherit) {

        // Policy 2 is accepted only with inherit true. This check runs even when ancestor is null.
        Assertions.checkArgument(
                policy != 2 || inherit);

        if (ancestor != null) {
            // Goes through setFontColor, so it fails its inheritedStyle checkState when that field
            // is non-null.
            if (!hasFontColor && ancestor.hasFontColor) {
                setFontColor(ancestor.fontColor);
            }
            if (bold == UNSPECIFIED) {
                bold = ancestor.bold;
            }
            if (italic == UNSPECIFIED) {
                italic = ancestor.italic;
            }
            if (fontFamily == null) {
                fontFamily = ancestor.fontFamily;
            }
            if (underlined == UNSPECIFIED) {
                underlined = ancestor.underlined;
            }
            if (linethrough == UNSPECIFIED) {
                linethrough = ancestor.linethrough;
            }
            // The precondition forces inherit to be true whenever policy is 2, so in effect this
            // copies for policy 1 or 2.
            if (fontSizeType == UNSPECIFIED
                    && ((inherit && policy == 2)
                    || policy == 1)) {
                fontSizeType = ancestor.fontSizeType;
                fontSizeValue = ancestor.fontSizeValue;
            }

            // The ruby values are copied as one group, so a style that set rubyType keeps its own
            // spacing, padding, overhang and position.
            if( rubyType == UNSPECIFIED ){
                rubyType = ancestor.rubyType;
                rubyOverhang = ancestor.rubyOverhang;
                rubyPosition = ancestor.rubyPosition;
                lineSpacing = ancestor.lineSpacing;
                linePadding = ancestor.linePadding;
            }
            if( textAlignment == null ){
                textAlignment = ancestor.textAlignment;
            }


            if (fontSizeUnit == UNSPECIFIED) {
                fontSizeUnit = ancestor.fontSizeUnit;
                fontSize = ancestor.fontSize;
            }

            // With inherit true only policy 2 copies; with inherit false, policy 0 or 1 copies.
            // The outline color travels with the font style.
            if (fontStyleType == UNSPECIFIED
                    && ((inherit && policy == 2)
                    || (!inherit && (policy == 1
                    || policy == 0)))) {
                fontStyleType = ancestor.fontStyleType;
                fontStyleValue = ancestor.fontStyleValue;
                hasTextOutlineColor = ancestor.hasTextOutlineColor;
                textOutlineColor = ancestor.textOutlineColor;
            }

            // Copies hasShadow along with the metrics, so it stays false if the ancestor has no
            // shadow either. The shadow color is handled separately below.
            if (!hasShadow && (inherit
                    && policy == 2
                    || (!inherit && (policy == 1
                    || policy == 0)))) {
                hasShadow = ancestor.hasShadow;
                shadowDx = ancestor.shadowDx;
                shadowDy = ancestor.shadowDy;
                shadowRadius = ancestor.shadowRadius;
                shadowBlur = ancestor.shadowBlur;
            }

            // Copied only when inherit is true and policy is 2, a narrower test than the one for
            // the shadow metrics.
            if (shadowColor == Integer.MIN_VALUE) {
                if (inherit && policy == 2) {
                    shadowColor = ancestor.shadowColor;
                }
            }

            // Applied only when inherit is false. An explicit 1 is replaced by an ancestor's 2 or
            // 3: child 1 with ancestor 3 becomes 3, while child 2 keeps 2.
            if (!inherit) {
                if (verticalType == UNSPECIFIED) {
                    verticalType = ancestor.verticalType;
                } else if (verticalType == 1
                        && (ancestor.verticalType == 2
                        || ancestor.verticalType == 3)) {
                    verticalType = ancestor.verticalType;
                }
            }

            // Unlike the other groups, policy 2 alone satisfies the policy test here. The extra
            // chainBackgroundColor switch is true when called through inheritFrom.
            if (chainBackgroundColor
                    && !hasBackgroundColor
                    && ancestor.hasBackgroundColor
                    && (policy == 2
                    || (!inherit && (policy == 1
                    || policy == 0)))) {
                setBackgroundColor(ancestor.backgroundColor);
            }
        }
        return this;
    }

    public TtmlStyle setVerticalType(int vert) {
        verticalType = vert;
        return this;
    }

    public int getVerticalType() {
        return verticalType;
    }

    public TtmlStyle setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
        return this;
    }

    public Layout.Alignment getTextAlignment() {
        return textAlignment;
    }

    public TtmlStyle setTextAlignment(Layout.Alignment textAlignment) {
        this.textAlignment = textAlignment;
        return this;
    }

    /**
     * Setting all five together makes rubyType non-UNSPECIFIED, which stops mergeFrom from
     * overwriting any of them.
     */
    public TtmlStyle setRuby(int rubyType, float lineSpacing, float linePadding, boolean rubyOverhang, int rubyPosition) {
        this.rubyType = rubyType;
        this.lineSpacing = lineSpacing;
        this.linePadding = linePadding;
        this.rubyOverhang = rubyOverhang;
        this.rubyPosition = rubyPosition;
        return this;
    }

    public int getRubyType() {
        return rubyType;
    }

    public float getLineSpacing() {
        return lineSpacing;
    }

    public float getLinePadding() {
        return linePadding;
    }

    public boolean isRubyOverhang() {
        return rubyOverhang;
    }

    public int getRubyPosition() {
        return rubyPosition;
    }

    public TtmlStyle setLinethrough(boolean linethrough) {
        Assertions.checkState(inheritedStyle == null);
        this.linethrough = (linethrough ? 1 : 0);
        return this;
    }

    public boolean isLinethrough() {
        return linethrough == 1;
    }

    public TtmlStyle setFontFamily(String fontFamily) {
        Assertions.checkState(inheritedStyle == null);
        this.fontFamily = fontFamily;
        return this;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    /**
     * Callers should test isFontColorDefined first, since an undefined color throws instead of
     * returning a default.
     */
    public int getFontColor() {
        if (hasFontColor) {
            return fontColor;
        }
        throw new IllegalStateException("Font color has not been defined.");
    }

    public boolean isFontColorDefined() {
        return hasFontColor;
    }

    public TtmlStyle setFontColor(int fontColor) {
        Assertions.checkState(inheritedStyle == null);
        this.fontColor = fontColor;
        hasFontColor = true;
        return this;
    }

    /**
     * Logs the color in hex on each successful read, and throws when it is undefined.
     */
    public int getBackgroundColor() {
        if (hasBackgroundColor) {
            MediaLog.d(TAG, "bg color: " + Integer.toHexString(backgroundColor));
            return backgroundColor;
        }
        throw new IllegalStateException("Background color has not been defined.");
    }

    public boolean isUnderlined() {
        return underlined == 1;
    }

    public int getFontStyleType() {
        return fontStyleType;
    }

    public TtmlStyle setUnderlined(boolean underlined) {
        Assertions.checkState(inheritedStyle == null);
        this.underlined = (underlined ? 1 : 0);
        return this;
    }

    public TtmlStyle setFontSizeUnit(int fontSizeUnit) {
        this.fontSizeUnit = fontSizeUnit;
        return this;
    }

    public int getFontSizeUnit() {
        return fontSizeUnit;
    }

    public TtmlStyle setFontSize(float fontSize) {
        this.fontSize = fontSize;
        return this;
    }

    public float getFontSize() {
        return fontSize;
    }

    public TtmlStyle setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        hasBackgroundColor = true;
        return this;
    }

    public float getFontStyleValue() {
        return fontStyleValue;
    }

    public boolean isBackgroundColorDefined() {
        return hasBackgroundColor;
    }

    public boolean isTextOutlineColorDefined() {
        return hasTextOutlineColor;
    }

    /**
     * Returns the stored value without checking hasTextOutlineColor; that value is 0 until it is
     * set or inherited.
     */
    public int getTextOutlineColor() {
        return textOutlineColor;
    }

    public TtmlStyle setTextOutlineColor(int textOutlineColor) {
        this.textOutlineColor = textOutlineColor;
        hasTextOutlineColor = true;
        return this;
    }

    public TtmlStyle setFontStyle(int fontStyleType, float value) {
        this.fontStyleType = fontStyleType;
        this.fontStyleValue = value;
        return this;
    }

    /**
     * Returns the style bitfield or {@link #UNSPECIFIED} if there's no value.
     *
     * @return style bitfield; 1 for bold and 2 for italic.
     */
    public int getStyleFlags() {
        // Example: bold 1 and italic -1 give 1|0 = 1; bold 0 and italic 1 give 2; both -1 give -1.
        if (bold == UNSPECIFIED && italic == UNSPECIFIED) {
            return UNSPECIFIED;
        }
        return (bold == 1 ? 1 : 0) | (italic == 1 ? 2 : 0);
    }

    public TtmlStyle setBold(boolean bold) {
        Assertions.checkState(inheritedStyle == null);
        this.bold = bold ? 1 : 0;
        return this;
    }

    public TtmlStyle setItalic(boolean italic) {
        Assertions.checkState(inheritedStyle == null);
        this.italic = italic ? 1 : 0;
        return this;
    }

    public int getFontSizeType() {
        // Reports an unset type as 0, but the field keeps -1, so mergeFrom still treats it as
        // inheritable.
        return fontSizeType == UNSPECIFIED ? 0 : fontSizeType;
    }

    /**
     * With true, the argument is ignored and type 0 with value 20 is stored; with false, type 1
     * with the given value is stored.
     */
    public TtmlStyle setFontSizeOrRatio(boolean defaultFontSize, float fontSizeValue) {
        if (defaultFontSize) {
            this.fontSizeType = 0;
            this.fontSizeValue = 20;
        } else {
            this.fontSizeType = 1;
            this.fontSizeValue = fontSizeValue;
        }
        return this;
    }

    public float getFontSizeValue() {
        return fontSizeValue;
    }

    public float getLineHeight() {
        return lineHeight;
    }

    public TtmlStyle setLineHeight(float lineHeight) {
        this.lineHeight = lineHeight;
        return this;
    }

    /**
     * The argument order (blur, dx, dy, radius) differs from the field order. shadowColor is left
     * unchanged.
     */
    public void setShadow(float blur, float dx, float dy, float radius) {
        hasShadow = true;
        shadowDx = dx;
        shadowDy = dy;
        shadowRadius = radius;
        shadowBlur = blur;
    }

    public float getShadowRadius() {
        return hasShadow ? shadowRadius : 0;
    }

    public float getShadowDx() {
        return hasShadow ? shadowDx : 0;
    }

    public float getShadowDy() {
        return hasShadow ? shadowDy : 0;
    }

    public float getShadowBlur() {
        return hasShadow ? shadowBlur : 0;
    }

    /**
     * Has no defined flag; returns Integer.MIN_VALUE when neither set nor inherited.
     */
    public int getShadowColor() {
        return shadowColor;
    }

    @Override
    public String toString() {
        // Shows only styleId.
        return "IbisTtmlStyle(" + styleId + ")";
    }
}
