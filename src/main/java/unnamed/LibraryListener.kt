package unnamed

/** Told by BookLibraryLoader how the library sync ended (the library screen's presenter). */
interface LibraryListener {
    /** The server list is in the local database: the library can be read from it. */
    fun onRefresh()

    fun onError(error: DaniMeError)
}
