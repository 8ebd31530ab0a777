/*
 * Gives typed access to remote config values through a single instance. Building that instance
 * runs the column initializers in order, and each one also adds a copy of its column to the
 * ListRegistry list for its type. Each getter creates a new RemoteConfigStore and casts the value
 * it returns to Int or String.
 */
package unnamed

class RemoteConfigKeys {

    private constructor()

    companion object {
        // The constructor is private and this is the only instance, so each column is added to
        // ListRegistry once.
        private val instance = RemoteConfigKeys()

        fun getInstance(): RemoteConfigKeys {
            return instance
        }
    }

    /**
     * The cast throws if the stored value is null or of another type. The same holds for every
     * getter below.
     */
    fun getActivationTimeAppReview(): Int =
        RemoteConfigStore().getValue(activationTimeAppReviewColumn) as Int

    /**
     * Returns only the error wording and WebView navigation allowed list columns.
     */
    fun getEntries(): List<StorageColumn> = entryColumns

    fun getErrorWording(): String = RemoteConfigStore().getValue(errorWordingColumn) as String

    fun getLibraryInfoUpdateInterval(): Int =
        RemoteConfigStore().getValue(libraryInfoUpdateIntervalColumn) as Int

    fun getParallelDownloadBookPageCount(): Int =
        RemoteConfigStore().getValue(parallelDownloadBookPageCountColumn) as Int

    fun getPipBlacklist(): String = RemoteConfigStore().getValue(pipBlacklistColumn) as String

    fun getWebViewNavigationAllowedList(): String =
        RemoteConfigStore().getValue(webViewNavigationAllowedListColumn) as String

    // Creates the column and also registers a copy of it in the ListRegistry list for its value type.
    private inline fun <reified T : Any> registerColumn(name: String, key: PreferenceKey): StorageColumn {
        // Columns of any type other than Int, String or Boolean are returned but added to no
        // ListRegistry list.
        val column = StorageColumn(name, key, T::class)
        val type = column.type
        if (type == Int::class) {
            ListRegistry.intColumns.add(StorageColumn(name, key, Int::class))
        } else if (type == String::class) {
            ListRegistry.stringColumns.add(StorageColumn(name, key, String::class))
        } else if (type == Boolean::class) {
            ListRegistry.booleanColumns.add(StorageColumn(name, key, Boolean::class))
        }
        return column
    }


    private val activationTimeAppReviewColumn = registerColumn<Int>(
        "activationTime_appReview",
        PreferenceKey.ACTIVATION_TIME_APP_REVIEW
    )

    private val errorWordingColumn = registerColumn<String>(
        "errorWording",
        PreferenceKey.ERROR_WORDING_JSON
    )

    private val parallelDownloadBookPageCountColumn = registerColumn<Int>(
        "parallelDownloadBookPageCount",
        PreferenceKey.PARALLEL_DOWNLOAD_BOOK_PAGE_COUNT
    )
    private val libraryInfoUpdateIntervalColumn = registerColumn<Int>(
        "libraryInfoUpdateInterval",
        PreferenceKey.LIBRARY_INFO_UPDATE_INTERVAL
    )

    private val webViewNavigationAllowedListColumn = registerColumn<String>(
        "webViewNavigationAllowedList",
        PreferenceKey.WEB_VIEW_NAVIGATION_ALLOWED_LIST
    )

    private val pipBlacklistColumn = registerColumn<String>(
        "pipBlacklist",
        PreferenceKey.PIP_BLACK_LIST
    )

    /**
     * Declared after the columns it names. Moving it above them would fill the list with nulls,
     * because initializers run in declaration order.
     */
    private val entryColumns = listOf(
        errorWordingColumn,
        webViewNavigationAllowedListColumn,
    )
}
