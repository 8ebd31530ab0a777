package unnamed

class RemoteConfigKeys {

    private constructor()

    companion object {
        // The constructor is private and this is the only instance, so the column initializers
        // below register into ListRegistry just once.
        private val instance = RemoteConfigKeys()

        fun getInstance(): RemoteConfigKeys {
            return instance
        }
    }

    /**
     * Each getter makes a new RemoteConfigStore. The cast throws if the stored value is null or of
     * another type.
     */
    fun getActivationTimeAppReview(): Int =
        RemoteConfigStore().getValue(activationTimeAppReview) as Int

    fun getEntries(): List<StorageColumn> = entries

    fun getErrorWording(): String = RemoteConfigStore().getValue(errorWording) as String

    fun getLibraryInfoUpdateInterval(): Int =
        RemoteConfigStore().getValue(libraryInfoUpdateInterval) as Int

    fun getParallelDownloadBookPageCount(): Int =
        RemoteConfigStore().getValue(parallelDownloadBookPageCount) as Int

    fun getPipBlacklist(): String = RemoteConfigStore().getValue(pipBlacklist) as String

    fun getWebViewNavigationAllowedList(): String =
        RemoteConfigStore().getValue(webViewNavigationAllowedList) as String

    // Creates the column and also registers a copy of it in the ListRegistry list for its value type.
    private inline fun <reified T : Any> registerColumn(name: String, key: PreferenceKey): StorageColumn {
        val column = StorageColumn(name, key, T::class)
        val type = column.type
        // Only Int, String and Boolean columns are registered. Other types are just returned.
        if (type == Int::class) {
            ListRegistry.intColumns.add(StorageColumn(name, key, Int::class))
        } else if (type == String::class) {
            ListRegistry.stringColumns.add(StorageColumn(name, key, String::class))
        } else if (type == Boolean::class) {
            ListRegistry.booleanColumns.add(StorageColumn(name, key, Boolean::class))
        }
        return column
    }


    private val activationTimeAppReview = registerColumn<Int>(
        "activationTime_appReview",
        PreferenceKey.ACTIVATION_TIME_APP_REVIEW
    )

    private val errorWording = registerColumn<String>(
        "errorWording",
        PreferenceKey.ERROR_WORDING_JSON
    )

    private val parallelDownloadBookPageCount = registerColumn<Int>(
        "parallelDownloadBookPageCount",
        PreferenceKey.PARALLEL_DOWNLOAD_BOOK_PAGE_COUNT
    )
    private val libraryInfoUpdateInterval = registerColumn<Int>(
        "libraryInfoUpdateInterval",
        PreferenceKey.LIBRARY_INFO_UPDATE_INTERVAL
    )

    private val webViewNavigationAllowedList = registerColumn<String>(
        "webViewNavigationAllowedList",
        PreferenceKey.WEB_VIEW_NAVIGATION_ALLOWED_LIST
    )

    private val pipBlacklist = registerColumn<String>(
        "pipBlacklist",
        PreferenceKey.PIP_BLACK_LIST
    )

    /**
     * This list must stay below the columns it names. getEntries exposes only these two String
     * columns, not the Int columns or pipBlacklist.
     */
    private val entries = listOf(
        errorWording,
        webViewNavigationAllowedList,
    )
}
