package unnamed

/** The attribute names of the performance traces (see AnalyticsParams). */
object AnalyticsKeys {
    const val BOOK_CONTENT_DATA_TYPE = "book_content_data_type"
    const val BOOK_DOWNLOAD_STATUS = "book_download_status"
    const val ANIME_CONTENT_ID = "anime_content_id"
    const val NETWORK_ACCESS_INFO = "network_access_info"
    const val ANIME_DOWNLOAD_CONTENT_LENGTH = "anime_download_content_length"
}
