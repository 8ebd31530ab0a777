package unnamed;

/**
 * Which page-turn guide the viewer shows: none, or the direction and style of paging.
 */
public enum GuideType {
    NONE,
    HORIZONTAL_LEFT_SLIDE,
    HORIZONTAL_LEFT_FREESCROLL,
    HORIZONTAL_RIGHT_SLIDE,
    HORIZONTAL_RIGHT_FREESCROLL,
    VERTICAL_SLIDE,
    VERTICAL_FREESCROLL
}
