package unnamed;

import android.text.Layout;

import com.google.android.exoplayer2.text.Cue;

/**
 * A decoded cue with its box in fractions of the display (vertical and horizontal position, size
 * and anchor, DIMEN_UNSET when not given) and, for region-placed text, its region.
 */
public final class ParsedCue {

    /** The region a cue is laid out in, in display pixels. */
    public static final class Region {
        public int alignment;
        public float x;
        public float y;
        public float width;
        public float height;
        public float displayWidth;
        public float displayHeight;
        public float textSize;
        public float lineHeight;
        public Integer backgroundColor;
        public Integer borderType;
        public float borderThickness;
        public Integer borderColor;
        public float paddingBefore;
        public float paddingAfter;
        public float paddingStart;
        public float paddingEnd;
        public int zIndex;
        public float opacity;
    }

    public final CharSequence text;
    public final Region region;
    public final float verticalPosition;
    public final int verticalAnchor;
    public final float verticalSize;
    public final float horizontalPosition;
    public final int horizontalAnchor;
    public final float horizontalSize;
    public final Layout.Alignment textAlignment;

    /** A cue from ExoPlayer's text output: it has no region, and its line is taken as a fraction. */
    public ParsedCue(Cue cue) {
        this.text = cue.text;
        this.region = null;
        this.verticalPosition = cue.lineType == Cue.LINE_TYPE_FRACTION ? cue.line : Cue.DIMEN_UNSET;
        this.verticalAnchor = cue.lineAnchor;
        this.verticalSize = cue.bitmapHeight;
        this.horizontalPosition = cue.position;
        this.horizontalAnchor = cue.positionAnchor;
        this.horizontalSize = cue.size;
        this.textAlignment = cue.textAlignment;
    }
}
