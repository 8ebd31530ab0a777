package unnamed

/** Read or unread, as the volume screens show and set it. */
enum class ReadStatus {
    UNREAD,
    READ
}
