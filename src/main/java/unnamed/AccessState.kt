package unnamed

/** What the reader may do with a volume: owned or not, downloaded or not, reached offline. */
enum class AccessState {
    UNOWNED,
    OWNED_NOT_DOWNLOADED,
    OWNED_DOWNLOADED,
    OFFLINE_NOT_DOWNLOADED,
    OFFLINE_DOWNLOADED
}
