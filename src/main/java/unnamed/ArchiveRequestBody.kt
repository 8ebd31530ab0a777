package unnamed

import com.ixvano.android.danimeapp.http.BookHttpClient

typealias ArchiveCallback = () -> Unit
typealias ArchiveErrorCallback = (DaniMeError) -> Unit

/** Query of the volume archive request (url_volume_archive): the volumes' ids. */
class ArchiveRequestBody(private val volumeIds: List<String>) {

    fun queryString(): String = BookHttpClient.Request().also {
        it.addParam("volume_ids", volumeIds.joinToString(","))
    }.toString()

    /** The ids, as the analytics event's extra info. */
    fun extraInfo(): String = volumeIds.joinToString(",")
}
