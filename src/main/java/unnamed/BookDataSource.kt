package unnamed

/** Told by a BookContentLoader when a page file could not be fetched. */
interface BookDataSource {
    fun onError(requestError: DaniMeError)
}
