package unnamed

/** Requests one page of a title's volumes (the library list filtered by title_id). */
class PageFetcher(private val request: ContentListRequest) {

    fun requestVolumeList(onSuccess: (VolumeListResult?) -> Unit, onError: (DaniMeError) -> Unit) {
        BookVolumeListClient().requestVolumeList(request.buildQuery(), onSuccess, onError)
    }
}
