package ini.dcm.mediaplayer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.LineBackgroundSpan;

import java.util.Locale;

import unnamed.BorderStyle;
import unnamed.FontSizeStyle;
import unnamed.NamedCode;
import unnamed.ParsedCue;
import unnamed.TextHolder;
import unnamed.TextOutlineStyle;
import unnamed.TextParagraphStyle;

/**
 * A simple class representing styled text cue.
 */
@SuppressWarnings("FieldCanBeLocal")
public final class Cue {
    /**
     * Region alignment values 0 to 2, or without a region the horizontal anchor, are mapped onto
     * these constants in fromParsedCue.
     */
    public final static int ALIGN_NORMAL = 1;
    public final static int ALIGN_CENTER = 2;
    public final static int ALIGN_OPPOSITE = 3;

    public final static int BORDER_SOLID = 1;
    public final static int BORDER_DOUBLE = 2;
    public final static int BORDER_DOTTED = 3;
    public final static int BORDER_DASHED = 4;

    /**
     * All fields are final and set once by the private constructor. Instances are built only
     * through fromParsedCue and copyWithText.
     */
    private final CharSequence text;

    private final float x;
    private final float y;

    private final float width;
    private final float height;

    private final float displayWidth;
    private final float displayHeight;

    private final int alignment;

    private final float textSize;

    /**
     * Marks a position, size, text size or line height as unset. It is compared with ==, so it
     * must reach the Cue unscaled.
     */
    public final static float DIMEN_UNSET = -Float.MAX_VALUE;
    /**
     * Thickness keywords are negative so they cannot clash with a thickness given in pixels.
     */
    public final static float BORDER_THIN = -1;
    public final static float BORDER_MEDIUM = -2;
    public final static float BORDER_THICK = -3;

    /**
     * Null means unset for the nullable color and border fields. The getters report 0 (or
     * BORDER_SOLID for the type) instead of null.
     */
    private final Integer backgroundColor;

    private final Integer borderType;
    private final float borderThickness;
    private final Integer borderColor;

    private final float paddingBefore;
    private final float paddingAfter;
    private final float paddingStart;
    private final float paddingEnd;

    private final int zIndex;

    private final float opacity;

    private final float lineHeight;
    private final Layout.Alignment textAlignment;

    /**
     * Create an instance from a parsed cue.
     *
     * @param c the parsed cue instance
     * @return the {@link Cue} instance
     */
    public static Cue fromParsedCue(ParsedCue c) {
        CharSequence text = convertSpans(c.text);
        if (c.region == null) {
            // relative positions are scaled to a 960x540 display
            float y = c.verticalPosition;
            // Scaling is skipped for DIMEN_UNSET because -Float.MAX_VALUE * 540 overflows to
            // negative infinity. That result would no longer compare equal to the sentinel, so
            // callers would stop seeing the value as unset.
            if (y != DIMEN_UNSET) {
                // Turns the anchored position into the top edge. Anchor 2 subtracts the whole
                // height, anchor 1 subtracts half of it, and any other value keeps the position as
                // the top. For example, position 0.9, size 0.1 and anchor 2 give (0.9 - 0.1) * 540
                // = 432.
                switch (c.verticalAnchor) {
                    case 2:
                        y -= c.verticalSize;
                        break;
                    case 1:
                        y -= c.verticalSize / 2;
                        break;
                    default:
                        break;
                }
                y *= 540;
            }
            float height = c.verticalSize;
            if (height != DIMEN_UNSET) {
                height *= 540;
            }
            float x = c.horizontalPosition;
            if (x != DIMEN_UNSET) {
                // Horizontal anchors move the position the same way, subtracting the width. For
                // example, position 0.6, size 0.5 and anchor 1 give (0.6 - 0.25) * 960 = 336.
                switch (c.horizontalAnchor) {
                    case 2:
                        x -= c.horizontalSize;
                        break;
                    case 1:
                        x -= c.horizontalSize / 2;
                        break;
                    default:
                        break;
                }
                x *= 960;
            }
            float width = c.horizontalSize;
            if (width != DIMEN_UNSET) {
                width *= 960;
            }
            // Text size is taken from the vertical size, so the font is as tall as the cue box. A
            // size of 0.1 gives 54 pixels.
            float textSize = c.verticalSize;
            if (textSize != DIMEN_UNSET) {
                textSize *= 540;
            }

            // Horizontal anchors 1 and 2 map to ALIGN_CENTER and ALIGN_OPPOSITE, like region
            // alignment values; any other anchor gives ALIGN_NORMAL.
            int alignment = c.horizontalAnchor == 1 ? ALIGN_CENTER : (c.horizontalAnchor == 2 ? ALIGN_OPPOSITE : ALIGN_NORMAL);

            // Cues without a region get no background, no border, zero padding, z index 0, full
            // opacity and an unset line height.
            return new Cue(text,
                    x, y, width, height, 960, 540,
                    alignment, textSize, DIMEN_UNSET,
                    null,
                    null, 0f,
                    null,
                    0f, 0f, 0f, 0f,
                    0,
                    1f,
                    c.textAlignment
            );
        } else {
            int alignment;
            // Region alignment values 0, 1 and 2 map to ALIGN_NORMAL, ALIGN_CENTER and
            // ALIGN_OPPOSITE. Any other value falls back to ALIGN_NORMAL.
            switch (c.region.alignment) {
                case 0:
                    alignment = ALIGN_NORMAL;
                    break;
                case 1:
                    alignment = ALIGN_CENTER;
                    break;
                case 2:
                    alignment = ALIGN_OPPOSITE;
                    break;
                default:
                    alignment = ALIGN_NORMAL;
                    break;
            }
            // Region values are passed on as they are, except opacity. An opacity that is NaN or
            // negative becomes 1 (fully opaque), while values above 1 are kept unchanged.
            return new Cue(text,
                    c.region.x, c.region.y,
                    c.region.width, c.region.height,
                    c.region.displayWidth, c.region.displayHeight,
                    alignment,
                    c.region.textSize, c.region.lineHeight == DIMEN_UNSET ? DIMEN_UNSET : c.region.lineHeight,
                    c.region.backgroundColor,
                    c.region.borderType, c.region.borderThickness,
                    c.region.borderColor,
                    c.region.paddingBefore, c.region.paddingAfter, c.region.paddingStart, c.region.paddingEnd,
                    c.region.zIndex,
                    Float.isNaN(c.region.opacity) || c.region.opacity < 0 ? 1f : c.region.opacity,
                    c.textAlignment
            );
        }
    }

    /**
     * Copies every attribute and replaces only the text. The new text is not run through
     * convertSpans, so it should already carry the public span types.
     */
    public static Cue copyWithText(Cue original, CharSequence text) {
        MediaLog.logExit(String.format(Locale.US, "original: %s, text: %s", original, text));
        Cue rv = new Cue(text,
                original.x, original.y,
                original.width, original.height,
                original.displayWidth, original.displayHeight,
                original.alignment,
                original.textSize, original.lineHeight,
                original.backgroundColor,
                original.borderType, original.borderThickness, original.borderColor,
                original.paddingBefore, original.paddingAfter,
                original.paddingStart, original.paddingEnd,
                original.zIndex,
                original.opacity,
                original.textAlignment);
        MediaLog.logEnter(String.format(Locale.US, "%s", rv));
        return rv;
    }

    /**
     * Get the cue x position in pixels
     *
     * @return the x value or DIMEN_UNSET if not set
     */
    public float getX() {
        MediaLog.logExit("");
        MediaLog.logEnter(String.format(Locale.US, "%s", x));
        return x;
    }

    /**
     * Get the cue y position in pixels
     *
     * @return the y value or DIMEN_UNSET if not set
     */
    public float getY() {
        MediaLog.logExit("");
        MediaLog.logEnter(String.format(Locale.US, "%s", y));
        return y;
    }

    /**
     * Get the cue width in pixels
     *
     * @return the width or DIMEN_UNSET if not set
     */
    public float getWidth() {
        MediaLog.logExit("");
        MediaLog.logEnter(String.format(Locale.US, "%s", width));
        return width;
    }

    /**
     * Get the cue height in pixels
     *
     * @return the height or DIMEN_UNSET if not set
     */
    public float getHeight() {
        MediaLog.logExit("");
        MediaLog.logEnter(String.format(Locale.US, "%s", height));
        return height;
    }

    /**
     * Horizontal alignment for the text
     *
     * @return one of ALIGN_CENTER, ALIGN_NORMAL or ALIGN_OPPOSITE
     */
    public int getAlignment() {
        MediaLog.logExit("");
        MediaLog.logEnter(String.format(Locale.US, "%s", alignment));
        return alignment;
    }

    /**
     * Has background color
     *
     * @return true if it does
     */
    public boolean hasBackgroundColor() {
        MediaLog.logExit("");
        MediaLog.logEnter(String.format(Locale.US, "%s", backgroundColor != null));
        return backgroundColor != null;
    }

    /**
     * Get the background color
     *
     * @return the color (0 if not set)
     */
    public int getBackgroundColor() {
        MediaLog.logExit("");
        MediaLog.logEnter(String.format(Locale.US, "%s", backgroundColor != null ? backgroundColor : 0));
        return backgroundColor != null ? backgroundColor : 0;
    }

    /**
     * Has a border
     *
     * @return true if a border type is set
     */
    public boolean hasBorder() {
        MediaLog.logExit("");
        MediaLog.logEnter(String.format(Locale.US, "%s", borderType != null));
        return borderType != null;
    }

    /**
     * Get border thickness
     *
     * @return thickness >0 for pixels, <0 for BORDER_MEDIUM etc
     */
    public float getBorderThickness() {
        MediaLog.logExit("");
        MediaLog.logEnter(String.format(Locale.US, "%s", borderThickness));
        return borderThickness;
    }

    /**
     * Get border type
     *
     * @return the type (BORDER_SOLID etc.) defaults to BORDER_SOLID
     */
    public int getBorderType() {
        MediaLog.logExit("");
        MediaLog.logEnter(String.format(Locale.US, "%s", borderType != null ? borderType : BORDER_SOLID));
        return borderType != null ? borderType : BORDER_SOLID;
    }

    /**
     * Has custom border color
     *
     * @return true if border has custom color
     */
    public boolean hasBorderColor() {
        MediaLog.logExit("");
        MediaLog.logEnter(String.format(Locale.US, "%s", borderType != null && borderColor != null));
        // A border color counts only when a border type is also set. A color without a type is
        // reported as absent.
        return borderType != null && borderColor != null;
    }

    /**
     * Get border color
     *
     * @return the border color or 0 if not set or no border
     */
    public int getBorderColor() {
        MediaLog.logExit("");
        MediaLog.logEnter(String.format(Locale.US, "%s", borderType != null && borderColor != null ? borderColor : 0));
        // Returns 0 both when no color is set and when there is no border, so hasBorderColor is
        // needed to tell a real black-transparent 0 apart.
        return borderType != null && borderColor != null ? borderColor : 0;
    }

    /**
     * Get padding before (top) in pixels
     *
     * @return padding >0 (or 0 if not set);
     */
    public float getPaddingBefore() {
        MediaLog.logExit("");
        MediaLog.logEnter(String.format(Locale.US, "%s", paddingBefore));
        return paddingBefore;
    }

    /**
     * Get padding after (bottom) in pixels
     *
     * @return padding >0 (or 0 if not set);
     */
    public float getPaddingAfter() {
        MediaLog.logExit("");
        MediaLog.logEnter(String.format(Locale.US, "%s", paddingAfter));
        return paddingAfter;
    }

    /**
     * Get padding on the text start (left for LTR) in pixels
     *
     * @return padding >0 (or 0 if not set);
     */
    public float getPaddingStart() {
        MediaLog.logExit("");
        MediaLog.logEnter(String.format(Locale.US, "%s", paddingStart));
        return paddingStart;
    }

    /**
     * Get padding on the text end (right for LTR) in pixels
     *
     * @return padding >0 (or 0 if not set);
     */
    public float getPaddingEnd() {
        MediaLog.logExit("");
        MediaLog.logEnter(String.format(Locale.US, "%s", paddingEnd));
        return paddingEnd;
    }

    /**
     * Get the cue text
     *
     * @return the text with spans
     */
    public CharSequence getText() {
        MediaLog.logExit("");
        MediaLog.logEnter(String.format(Locale.US, "%s", text));
        return text;
    }

    /**
     * Get the Z index
     *
     * @return the z index
     */
    public int getZIndex() {
        MediaLog.logExit("");
        MediaLog.logEnter(String.format(Locale.US, "%s", zIndex));
        return zIndex;
    }

    /**
     * Get the opacity (value from 0 to 1)
     *
     * @return the opacity value
     */
    public float getOpacity() {
        MediaLog.logExit("");
        MediaLog.logEnter(String.format(Locale.US, "%s", opacity));
        return opacity;
    }

    /**
     * Get the display width (coordinates of raw x/y are relative to this)
     *
     * @return the width
     */
    public float getDisplayWidth() {
        MediaLog.logExit("");
        MediaLog.logEnter(String.format(Locale.US, "%s", displayWidth));
        return displayWidth;
    }

    /**
     * Get the display height (coordinates of raw x/y are relative to this)
     *
     * @return the height
     */
    public float getDisplayHeight() {
        MediaLog.logExit("");
        MediaLog.logEnter(String.format(Locale.US, "%s", displayHeight));
        return displayHeight;
    }

    public float getTextSize() {
        MediaLog.logExit("");
        MediaLog.logEnter(String.format(Locale.US, "%s", textSize));
        return textSize;
    }

    public float getLineHeight() {
        MediaLog.logExit("");
        MediaLog.logEnter(String.format(Locale.US, "%s", lineHeight));
        return lineHeight;
    }

    public Layout.Alignment getTextAlignment() {
        MediaLog.logExit("");
        MediaLog.logEnter(String.format(Locale.US, "%s", textAlignment));
        return textAlignment;
    }

    @Override
    public String toString() {
        MediaLog.logExit("");
        // Unset dimensions print as "unset" rather than as the sentinel value.
        String rv = "Cue(" +
                "x=" + (x != DIMEN_UNSET ? x : "unset") + ", y=" + (y != DIMEN_UNSET ? y : "unset") + ") " +
                "(w=" + (width != DIMEN_UNSET ? width : "unset") + " h=" + (height != DIMEN_UNSET ? height : "unset") + ") " +
                "disp(w=" + displayWidth + " h=" + displayHeight + ")" +
                (backgroundColor != null ? " bg=" + Integer.toHexString(backgroundColor) : "") +
                (borderType != null ? " bd (ty=" + borderType + " th=" + borderThickness + (borderColor != null ? " col=" + Integer.toHexString(borderColor) : " col=none") + ")" : "") +
                " align=" + (alignment == ALIGN_NORMAL ? "normal" : (alignment == ALIGN_CENTER ? "center" : (alignment == ALIGN_OPPOSITE ? "opposite" : "undef_" + alignment))) +
                " padding(b=" + paddingBefore + " a=" + paddingAfter + " s=" + paddingStart + " e=" + paddingEnd + ")" +
                " z=" + zIndex + " opacity=" + opacity + " lineHeight=" + lineHeight +
                " text=" + textSize + " [" + text + "]" +
                "textAlignment=" + textAlignment;
        MediaLog.logEnter(String.format(Locale.US, "%s", rv));
        return rv;
    }

    /**
     * Custom creator to create an instance.
     */
    private Cue(CharSequence text,
                float x, float y, float width, float height,
                float displayWidth, float displayHeight,
                int alignment,
                float textSize, float lineHeight, Integer backgroundColor,
                Integer borderType, float borderThickness, Integer borderColor,
                float paddingBefore, float paddingAfter, float paddingStart, float paddingEnd, int zIndex, float opacity,
                Layout.Alignment textAlignment
    ) {
        this.text = text;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        this.alignment = alignment;
        this.textSize = textSize;
        this.lineHeight = lineHeight;
        this.backgroundColor = backgroundColor;
        this.borderType = borderType;
        this.borderThickness = borderThickness;
        this.borderColor = borderColor;
        this.paddingBefore = paddingBefore;
        this.paddingAfter = paddingAfter;
        this.paddingStart = paddingStart;
        this.paddingEnd = paddingEnd;
        this.zIndex = zIndex;
        this.opacity = opacity;
        this.textAlignment = textAlignment;
    }

    /**
     * Convert the internal spans to the public span classes of this class:
     * - ruby spans to RubyTextSpan
     * - font size spans to FontSizeSpan
     * - border spans to BorderSpan
     * - text outline spans to TextOutlineSpan
     * - paragraph style spans to ParagraphStyleSpan
     *
     * @param text the CharSequence to convert
     * @return the converted CharSequence
     */
    private static CharSequence convertSpans(CharSequence text) {
        // Text without spans is returned as it is. Spanned text is copied into a new builder, so
        // the parsed cue's own text is left untouched.
        if (!(text instanceof Spanned)) {
            return text;
        }
        SpannableStringBuilder result = new SpannableStringBuilder(text);

        // Ruby text comes from TextHolder spans when there are any. NamedCode spans are converted
        // only when no TextHolder span exists, so when both are present the NamedCode spans stay
        // in the result unconverted.
        TextHolder[] rtSpans = result.getSpans(0, text.length(), TextHolder.class);
        if (rtSpans.length == 0) {
            NamedCode[] rubySpans = result.getSpans(0, text.length(), NamedCode.class);
            for (NamedCode span : rubySpans) {
                replaceSpan(result, span, new RubyTextSpan(span.name));
            }
        } else for (TextHolder span : rtSpans) {
            replaceSpan(result, span, new RubyTextSpan(span.text));
        }

        // This snapshot is taken after the ruby pass, so it also holds the new RubyTextSpans. They
        // match none of the branches below and are kept as they are. The array is a copy, so
        // replacing spans while looping does not disturb it.
        Object[] spans = result.getSpans(0, text.length(), Object.class);
        for (Object span : spans) {
            if (span instanceof FontSizeStyle) {
                replaceSpan(result, span, new FontSizeSpan(((FontSizeStyle) span).fontSize));
            } else if (span instanceof BorderStyle) {
                BorderStyle borderStyle = (BorderStyle) span;
                replaceSpan(result, borderStyle, new BorderSpan(BorderSpan.fromInnerBorderType(borderStyle.type), borderStyle.thickness, borderStyle.hasColor, borderStyle.color));
            } else if (span instanceof TextOutlineStyle) {
                TextOutlineStyle outlineStyle = (TextOutlineStyle) span;
                // Only type 1 carries thickness, blur and color. Any other type becomes the empty
                // outline span.
                replaceSpan(result, span, outlineStyle.type == 1 ? new TextOutlineSpan(outlineStyle.thickness, outlineStyle.blur, outlineStyle.hasColor, outlineStyle.color) : new TextOutlineSpan());
            } else if (span instanceof TextParagraphStyle) {
                TextParagraphStyle paragraphStyle = (TextParagraphStyle) span;
                replaceSpan(result, span, new ParagraphStyleSpan(paragraphStyle));
            }
        }
        return result;
    }

    private static void replaceSpan(SpannableStringBuilder result, Object span, Object newSpan) {
        // The new span must be set before the old one is removed, because start, end and flags are
        // read from the old span. Once it is removed, getSpanStart and getSpanEnd return -1.
        result.setSpan(newSpan, result.getSpanStart(span), result.getSpanEnd(span), result.getSpanFlags(span));
        result.removeSpan(span);
    }

    /**
     * A simple text span for ruby text
     */
    @SuppressWarnings("FieldCanBeLocal")
    public static class RubyTextSpan {
        private final CharSequence rubyText;

        public RubyTextSpan(CharSequence rubyText) {
            this.rubyText = rubyText;
        }

        public CharSequence getRubyText() {
            MediaLog.logExit("");
            MediaLog.logEnter(String.format(Locale.US, "%s", rubyText));
            return rubyText;
        }

        @Override
        public String toString() {
            MediaLog.logExit("");
            StringBuilder sb = new StringBuilder().append("RubyTextSpan(").append(rubyText).append(")");
            String rv = sb.toString();
            MediaLog.logEnter(String.format(Locale.US, "%s", rv));
            return rv;
        }
    }

    /**
     * A simple text span for absolute font size
     */
    @SuppressWarnings("FieldCanBeLocal")
    public static class FontSizeSpan {
        private final float fontSize;

        public FontSizeSpan(float fontSize) {
            this.fontSize = fontSize;
        }

        public float getFontSize() {
            MediaLog.logExit("");
            MediaLog.logEnter(String.format(Locale.US, "%s", fontSize));
            return fontSize;
        }

        @Override
        public String toString() {
            MediaLog.logExit("");
            StringBuilder sb = new StringBuilder().append("FontSizeSpan(size=").append(fontSize).append(")");
            String rv = sb.toString();
            MediaLog.logEnter(String.format(Locale.US, "%s", rv));
            return rv;
        }
    }

    /**
     * A span to define small border around text and background.
     */
    @SuppressWarnings("FieldCanBeLocal")
    public static class BorderSpan {
        private final int type;
        private final float thickness;
        private final boolean hasColor;
        private final int color;

        public BorderSpan(int type, float thickness, boolean hasColor, int color) {
            this.type = type;
            this.thickness = thickness;
            this.hasColor = hasColor;
            this.color = color;
        }

        /**
         * Only 3 and 4 are mapped. Every other value, including 2, becomes BORDER_SOLID, so
         * BORDER_DOUBLE is never produced here.
         */
        public static int fromInnerBorderType(int innerBorderType) {
            switch (innerBorderType) {
                case 3:
                    return BORDER_DOTTED;
                case 4:
                    return BORDER_DASHED;
                default:
                    return BORDER_SOLID;
            }
        }

        public int getColor() {
            MediaLog.logExit("");
            MediaLog.logEnter(String.format(Locale.US, "%s", color));
            return color;
        }

        public float getThickness() {
            MediaLog.logExit("");
            MediaLog.logEnter(String.format(Locale.US, "%s", thickness));
            return thickness;
        }

        public int getType() {
            MediaLog.logExit("");
            MediaLog.logEnter(String.format(Locale.US, "%s", type));
            return type;
        }

        public boolean hasColor() {
            MediaLog.logExit("");
            MediaLog.logEnter(String.format(Locale.US, "%s", hasColor));
            return hasColor;
        }

        @Override
        public String toString() {
            MediaLog.logExit("");
            StringBuilder sb = new StringBuilder().append("BorderSpan(type=").append(type).append(" thickness=").append(thickness).append(" color=")
                    .append(hasColor ? "0x" + Integer.toHexString(color) : "use-text-color");
            String rv = sb.toString();
            MediaLog.logEnter(String.format(Locale.US, "%s", rv));
            return rv;
        }
    }

    /**
     * A span to define a text stroke on the rendered glyph
     */
    @SuppressWarnings("FieldCanBeLocal")
    public static class TextOutlineSpan {
        private final float thickness;
        private final float blur;
        private final boolean hasColor;
        private final int color;


        public TextOutlineSpan() {
            // -Float.MIN_VALUE marks "no outline". toString compares against it exactly, so the
            // marker must be changed in both places together.
            this.thickness = -Float.MIN_VALUE;
            this.blur = 0f;
            this.hasColor = false;
            this.color = 0;
        }

        public TextOutlineSpan(float thickness, float blur, boolean hasColor, int color) {
            this.thickness = thickness;
            this.blur = blur;
            this.hasColor = hasColor;
            this.color = color;
        }

        @Override
        public String toString() {
            MediaLog.logExit("");
            StringBuilder sb = new StringBuilder().append("TextOutlineSpan(");
            if (thickness == -Float.MIN_VALUE)
                sb.append("none");
            else {
                sb.append("thickness=" + thickness + ",blur=" + blur + "," +
                        (hasColor ? "color=" + Integer.toHexString(color) : "no-color"));
            }
            sb.append(")");
            String rv = sb.toString();
            MediaLog.logEnter(String.format(Locale.US, "%s", rv));
            return rv;
        }

    }

    /**
     * A line background span drawing an optional stroke and an optional fill around each line.
     */
    public static class ParagraphStyleSpan implements LineBackgroundSpan {
        int fillColor;
        int strokeColor;
        int strokeType;
        float strokeWidth;
        boolean shadowed;
        final boolean filled;
        boolean stroked;

        public ParagraphStyleSpan(TextParagraphStyle cue) {
            // Maps isEnabled to filled, getStyleFlags to the fill color, hasLevel to stroked,
            // getLevel (through fromInnerBorderType) to the stroke type, getLineSpacingValue to
            // the stroke width, isVisible to shadowed and getAlignment to the stroke color.
            this(cue.isEnabled(), cue.getStyleFlags(), cue.hasLevel(),
                    BorderSpan.fromInnerBorderType(cue.getLevel()), cue.getLineSpacingValue(),
                    cue.isVisible(), cue.getAlignment());
        }

        public ParagraphStyleSpan(boolean filled, int styleFlags, boolean stroked, int strokeType,
                                  float strokeWidth, boolean shadowed, int strokeColor) {
            this.filled = filled;
            this.fillColor = styleFlags;
            this.stroked = stroked;
            this.strokeType = strokeType;
            this.strokeWidth = strokeWidth;
            this.shadowed = shadowed;
            this.strokeColor = strokeColor;
        }

        @Override
        public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline, int bottom, CharSequence text, int start, int end, int lineNumber) {
            // The rectangle covers one laid-out line from left to right and top to bottom, so a
            // multi-line paragraph gets one box per line.
            Rect lineRect = new Rect(left, top, right, bottom);
            // Works on a copy so that the color and style changes do not leak into the paint used
            // to draw the text itself.
            Paint boxPaint = new Paint(paint);
            // The fill is drawn first and the stroke second, so the fill does not paint over the
            // stroke line. The stroke width is the stored stroke width.
            if (filled) {
                boxPaint.setColor(fillColor);
                boxPaint.setStyle(Paint.Style.FILL);
                canvas.drawRect(lineRect, boxPaint);
            }
            if (stroked) {
                boxPaint.setColor(strokeColor);
                boxPaint.setStyle(Paint.Style.STROKE);
                boxPaint.setStrokeWidth(strokeWidth);
                canvas.drawRect(lineRect, boxPaint);
            }
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder().append("ParagraphStyleSpan(");
            sb.append("bg=").append(filled ? Integer.toHexString(fillColor) : "none").append(")");
            return sb.toString();
        }
    }


}
