/*
 * Builds analytics parameter maps keyed by AnalyticsKeys and wraps each in an AnalyticsParams
 * through the nested Factory, reachable as the shared FACTORY. Each call fills a fresh
 * ConcurrentHashMap, so results never share a map.
 */
package unnamed

import java.util.concurrent.ConcurrentHashMap

class AnalyticsParams(val params: ConcurrentHashMap<String, Any>){

    class Factory {
        fun fromReadingStart(bookReadingStartInfo: BookInfo2): AnalyticsParams {
            return ConcurrentHashMap<String, Any>().also {
                it[AnalyticsKeys.BOOK_CONTENT_DATA_TYPE] =
                        bookReadingStartInfo.content.contentDataType
                // The status's value is stored as its string form, not as the raw value.
                it[AnalyticsKeys.BOOK_DOWNLOAD_STATUS] =
                        bookReadingStartInfo.downloadStatus.value.toString()
            }.run(::AnalyticsParams)
        }

        fun fromContent(contentId: String, networkType: String,
                        contentSize: Long): AnalyticsParams {
            return ConcurrentHashMap<String, Any>().also {
                // The raw byte size is not sent: ContentLength.fromSize maps it to a category, and
                // that category's paramValue is stored.
                val contentLength = ContentLength.fromSize(contentSize)
                it[AnalyticsKeys.ANIME_CONTENT_ID] = contentId
                it[AnalyticsKeys.NETWORK_ACCESS_INFO] = networkType
                it[AnalyticsKeys.ANIME_DOWNLOAD_CONTENT_LENGTH] = contentLength.paramValue()
            }.run(::AnalyticsParams)
        }
    }

    companion object {
        @JvmField
        val FACTORY = Factory()
    }
}
