package unnamed

/**
 * The screen a playback was last reached from, kept for the process and sent with the play-start
 * analytics event; null until a screen sets it.
 */
class ScreenOrigin {
    companion object {
        var origin: String? = null
    }
}
