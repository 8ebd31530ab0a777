package unnamed

/** Told by [Downloader] how the download of a book file goes: progress, the file's place, cancel or error. */
interface FileDownloadListener {
    fun onProgress(current: Int, max: Int)
    fun onLocationReceived(originLocation: String)
    fun onCancelled()
    fun onError(requestError: DaniMeError)
}
