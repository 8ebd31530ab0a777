/*
 * Holds an immutable, serializable set of page layout settings made of enum values plus an
 * optional viewport. Most nested enums offer parse, which maps exact lowercase strings to
 * constants and falls back to UNDEFINED for null or unknown input. Every enum offers allValues,
 * which returns a new array in declaration order. DEFAULT_SETTINGS gives the baseline combination,
 * and equals and hashCode use every field except defaultLayout, so two settings that differ only
 * there are equal.
 */
package unnamed;

import java.io.Serializable;

public final class PageSettings implements Serializable {

    public enum Layout2 {
        UNDEFINED,
        REFLOWABLE,
        PREPAGINATED;

        /**
         * Maps "pre-paginated" to PREPAGINATED and "reflowable" to REFLOWABLE; null skips both
         * checks and falls through to UNDEFINED.
         */
        public static Layout2 parse(String value) {
            if (value != null) {
                // contentEquals is case-sensitive, so "Pre-Paginated" or "prepaginated" yields
                // UNDEFINED.
                if ("pre-paginated".contentEquals(value)) {
                    return Layout2.PREPAGINATED;
                }
                if ("reflowable".contentEquals(value)) {
                    return Layout2.REFLOWABLE;
                }
            }
            return Layout2.UNDEFINED;
        }

        /**
         * A fresh array on each call, so a caller can change it without affecting anyone else's
         * copy.
         */
        public static Layout2[] allValues() {
            return new Layout2[] {
                    UNDEFINED, REFLOWABLE, PREPAGINATED
            };
        }
    }

    public enum Alignment {
        DEFAULT,
        LEFT,
        RIGHT,
        CENTER;

        public static Alignment[] allValues() {
            return new Alignment[] {
                    DEFAULT, LEFT, RIGHT, CENTER
            };
        }
    }

    public enum Spread {
        AUTO,
        FULL,
        DOUBLE;

        public static Spread[] allValues() {
            return new Spread[] {
                    AUTO, FULL, DOUBLE
            };
        }
    }

    public enum Orientation {
        LANDSCAPE,
        PORTRAIT,
        BOTH,
        UNDEFINED;

        /**
         * Accepts only portrait, landscape and both; any other string, including none or auto,
         * gives UNDEFINED.
         */
        public static Orientation parse(String value) {
            if (value != null) {
                if ("portrait".contentEquals(value)) {
                    return PORTRAIT;
                }
                if ("landscape".contentEquals(value)) {
                    return LANDSCAPE;
                }
                if ("both".contentEquals(value)) {
                    return BOTH;
                }
            }
            return UNDEFINED;
        }

        public static Orientation[] allValues() {
            return new Orientation[] {
                    LANDSCAPE, PORTRAIT, BOTH, UNDEFINED
            };
        }
    }

    public enum ScreenOrientation {
        UNDEFINED,
        NONE,
        PORTRAIT,
        LANDSCAPE,
        BOTH,
        AUTO;

        /**
         * Unlike Orientation, this also accepts none and auto; matching is exact, so "Auto" gives
         * UNDEFINED.
         */
        public static ScreenOrientation parse(String value) {
            if (value != null) {
                if ("none".contentEquals(value)) {
                    return NONE;
                }
                if ("portrait".contentEquals(value)) {
                    return PORTRAIT;
                }
                if ("landscape".contentEquals(value)) {
                    return LANDSCAPE;
                }
                if ("both".contentEquals(value)) {
                    return BOTH;
                }
                if ("auto".contentEquals(value)) {
                    return AUTO;
                }
            }
            return UNDEFINED;
        }

        public static ScreenOrientation[] allValues() {
            return new ScreenOrientation[] {
                    UNDEFINED, NONE, PORTRAIT, LANDSCAPE, BOTH, AUTO
            };
        }
    }

    public enum Scroll {
        UNDEFINED,
        NONE,
        HORIZONTAL,
        VERTICAL,
        BOTH;

        /**
         * Here "none" maps to NONE, and UNDEFINED is kept for null or unrecognized text.
         */
        public static Scroll parse(String value) {
            if (value != null) {
                if ("horizontal".contentEquals(value)) {
                    return HORIZONTAL;
                }
                if ("vertical".contentEquals(value)) {
                    return VERTICAL;
                }
                if ("both".contentEquals(value)) {
                    return BOTH;
                }
                if ("none".contentEquals(value)) {
                    return NONE;
                }
            }
            return UNDEFINED;
        }

        public static Scroll[] allValues() {
            return new Scroll[] {
                    UNDEFINED, NONE, HORIZONTAL, VERTICAL, BOTH
            };
        }
    }

    public enum PageOrientation {
        UNDEFINED,
        BOTH,
        LANDSCAPE,
        PORTRAIT;

        /**
         * Recognizes the same three words as Orientation.parse but returns PageOrientation
         * constants.
         */
        public static PageOrientation parse(String s) {
            if (s != null) {
                if ("landscape".contentEquals(s)) {
                    return LANDSCAPE;
                }
                if ("portrait".contentEquals(s)) {
                    return PORTRAIT;
                }
                if ("both".contentEquals(s)) {
                    return BOTH;
                }
            }
            return UNDEFINED;
        }

        public static PageOrientation[] allValues() {
            return new PageOrientation[] {
                    UNDEFINED, BOTH, LANDSCAPE, PORTRAIT
            };
        }
    }

    /**
     * Baseline settings: reflowable layout, automatic spread and screen orientation, no scrolling,
     * both orientations and no viewport, with defaultLayout left UNDEFINED.
     */
    public static final PageSettings DEFAULT_SETTINGS =
            new PageSettings(Spread.AUTO,
                    Alignment.DEFAULT, Orientation.BOTH, null,
                    Layout2.REFLOWABLE, ScreenOrientation.AUTO,
                    Scroll.NONE, PageOrientation.BOTH,
                    Layout2.UNDEFINED);

    public final Spread spread;
    public final Alignment alignment;
    public final Orientation orientation;
    /**
     * May be null, as in DEFAULT_SETTINGS; equals and hashCode both handle that case.
     */
    public final LayoutOptions viewport;
    public final Layout2 layout;
    public final ScreenOrientation screenOrientation;
    public final Scroll scroll;
    public final PageOrientation pageOrientation;
    /**
     * Set by the constructor but left out of equals and hashCode.
     */
    public final Layout2 defaultLayout;

    public PageSettings(Spread spread,
                        Alignment alignment, Orientation orientation, LayoutOptions viewport,
                        Layout2 layout, ScreenOrientation screenOrientation, Scroll scroll,
                        PageOrientation pageOrientation, Layout2 defaultLayout) {
        this.spread = spread;
        this.alignment = alignment;
        this.orientation = orientation;
        this.viewport = viewport;
        this.layout = layout;
        this.screenOrientation = screenOrientation;
        this.scroll = scroll;
        this.pageOrientation = pageOrientation;
        this.defaultLayout = defaultLayout;
    }

    public Scroll getScroll() {
        return scroll;
    }

    public Alignment getAlignment() {
        return alignment;
    }

    public PageOrientation getPageOrientation() {
        return pageOrientation;
    }

    public ScreenOrientation getScreenOrientation() {
        return screenOrientation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof PageSettings)) {
            return false;
        }

        PageSettings comp = (PageSettings) o;

        boolean ret = true;
        // Non-short-circuit &= evaluates every comparison, including viewport.equals, even after a
        // mismatch. == suffices for enum fields because each constant is a single instance.
        ret &= spread == comp.spread;
        ret &= alignment == comp.alignment;
        ret &= orientation == comp.orientation;
        ret &= layout == comp.layout;
        ret &= screenOrientation == comp.screenOrientation;
        ret &= scroll == comp.scroll;
        ret &= pageOrientation == comp.pageOrientation;
        // A null viewport equals only another null; otherwise LayoutOptions.equals decides.
        ret &= viewport != null ? viewport.equals(comp.viewport) : comp.viewport == null;

        return ret;
    }

    @Override
    public int hashCode() {
        int ret = 0;
        // Each step multiplies by 7 and XORs in the next field's hash, with null counting as 0.
        // Enum hashCode comes from Object, so the result can differ between runs and should not be
        // stored.
        ret = (ret * (7)) ^ (spread == null ? 0 : spread.hashCode());
        ret = (ret * (7)) ^ (alignment == null ? 0 : alignment.hashCode());
        ret = (ret * (7)) ^ (orientation == null ? 0 : orientation.hashCode());
        ret = (ret * (7)) ^ (viewport == null ? 0 : viewport.hashCode());
        ret = (ret * (7)) ^ (layout == null ? 0 : layout.hashCode());
        ret = (ret * (7)) ^ (screenOrientation == null ? 0 : screenOrientation.hashCode());
        ret = (ret * (7)) ^ (scroll == null ? 0 : scroll.hashCode());
        ret = (ret * (7)) ^
                (pageOrientation == null ? 0 : pageOrientation.hashCode());
        return ret;
    }
}
