package unnamed

/** Told by BookDownloadManager how a download (or delete) request of a screen goes. */
interface DeleteDelegate {
    fun onRogueDevice(contentId: String)
    fun onError(requestError: DaniMeError)
    fun onRequestAccepted()
    fun onFinished()
}
