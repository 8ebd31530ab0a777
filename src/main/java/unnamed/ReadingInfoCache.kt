package unnamed

/**
 * The error that stops a book from being opened before anything is read: the last failure of the
 * DRM library's start-up ([DrmManager.lastError]), kept until the app restarts.
 */
class ReadingInfoCache {
    fun getError(): DaniMeError? = DrmManager.lastError
}
