package unnamed

/** Hears the end-of-read view: its errors, dialog choices and the recommendation the user picks. */
interface ReadEndListener {
    fun onError(error: DaniMeError)

    fun logDialogEvent(eventName: String, errorCode: String)

    fun onRetry(errorCode: String)

    fun onClose()

    /** The read-end information is to be fetched again. */
    fun onReload()

    /** The user picked a recommendation on the end-of-read page. */
    fun onTarget(target: BookRecommendation)

    /** Called before each reloaded result is handled. */
    fun release()
}
