package unnamed

/** The page-turn guide shown over the viewer: none, or the direction and mode of the page turn. */
enum class GuideType {
    NONE,
    VERTICAL_SLIDE,
    VERTICAL_FREESCROLL,
    HORIZONTAL_RIGHT_SLIDE,
    HORIZONTAL_RIGHT_FREESCROLL,
    HORIZONTAL_LEFT_SLIDE,
    HORIZONTAL_LEFT_FREESCROLL
}
