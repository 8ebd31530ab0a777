package unnamed

/**
 * What the viewer's previous/next buttons move between; only EPISODE labels them as episodes,
 * the others as volumes.
 */
enum class NavigationScope {
    EPISODE,
    VOLUME,
    EPISODE_VOLUME,
    TITLE,
}
