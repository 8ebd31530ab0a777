package unnamed

/** The volume a download is asked for: its content id and how it is laid out. */
data class ContentSummary(val contentId: String, val contentType: ContentType)
