package unnamed

/**
 * The app's remote on/off switches (Firebase Remote Config, stored in PreferenceStore). Each
 * switch is registered once, as a Boolean column, for SettingsJsonStore to apply.
 */
class AnimationSettings private constructor() {

    companion object {
        private val instance = AnimationSettings()

        @JvmStatic
        fun getInstance(): AnimationSettings = instance
    }

    private fun register(name: String, key: PreferenceKey): StorageColumn =
        StorageColumn(name, key, Boolean::class).also { ListRegistry.booleanColumns.add(it) }

    private fun flag(column: StorageColumn): Boolean = RemoteConfigStore().getValue(column) as Boolean

    private val appReviewEnabled = register("isAppReviewEnabled", PreferenceKey.IS_APP_REVIEW_ENABLED)
    private val seriesDownloadEnabled = register("isSeriesDownloadEnabled", PreferenceKey.IS_SERIES_DOWNLOAD_ENABLED)
    private val seriesDownloadEnabledFromWebView =
        register("isSeriesDownloadEnabledFromWebView", PreferenceKey.IS_SERIES_DOWNLOAD_ENABLED_FROM_WEB_VIEW)
    private val bookReservationEnabled = register("isBookReservationEnabled", PreferenceKey.IS_BOOK_RESERVATION_ENABLED)
    private val transitionAnimationDisabled =
        register("isBookViewerTransitionAnimationDisabled", PreferenceKey.IS_BOOK_VIEWER_TRANSITION_ANIMATION_DISABLED)
    private val recentlyReadSortMethodEnabled =
        register("isRecentlyReadSortMethodEnabled", PreferenceKey.IS_RECENTLY_READ_SORT_METHOD_ENABLED)

    /** The in-app review prompt. */
    fun isEnabled(): Boolean = flag(appReviewEnabled)

    fun isSeriesDownloadEnabled(): Boolean = flag(seriesDownloadEnabled)

    /** The series download button on the store's episode pages. */
    fun isSeriesDownloadAvailable(): Boolean = flag(seriesDownloadEnabledFromWebView)

    /** Reserved book titles are listed in the library. */
    fun isBookReservationEnabled(): Boolean = flag(bookReservationEnabled)

    /** The book viewer opens without its transition animation. */
    fun isAnimationDisabled(): Boolean = flag(transitionAnimationDisabled)

    /** The library can be sorted by the date a volume was last read. */
    fun isRecentlyReadSortMethodEnabled(): Boolean = flag(recentlyReadSortMethodEnabled)
}
