package unnamed

/** The line spacing buttons of the character settings panel (basic, wider, narrower). */
enum class LineSpacingMode {
    BASIC, INCREASE, DECREASE
}
