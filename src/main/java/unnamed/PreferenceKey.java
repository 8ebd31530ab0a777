package unnamed;

/**
 * Keys of the values that {@link PreferenceStore} and the settings screens keep in the app's
 * preferences. The stored key is the constant's name.
 */
public enum PreferenceKey {
    ACTIVATION_TIME_APP_REVIEW,
    APPLIED_LIBRARY_ALL_API_VERSION,
    BOOK_SHOW_SORT_METHOD,
    ERROR_WORDING_JSON,
    IS_APP_REVIEW_ENABLED,
    IS_BOOK_RESERVATION_ENABLED,
    IS_BOOK_VIEWER_TRANSITION_ANIMATION_DISABLED,
    IS_RECENTLY_READ_SORT_METHOD_ENABLED,
    IS_RESERVED_NOTICE_DEVICE_TOKEN,
    IS_SERIES_DOWNLOAD_ENABLED,
    IS_SERIES_DOWNLOAD_ENABLED_FROM_WEB_VIEW,
    LIBRARY_INFO_UPDATE_INTERVAL,
    PARALLEL_DOWNLOAD_BOOK_PAGE_COUNT,
    PIP_BLACK_LIST,
    REMOTE_CONFIG_SETTINGS,
    WEBVIEW_VERSION,
    WEB_VIEW_NAVIGATION_ALLOWED_LIST,
    // Book library and viewer settings, named through PreferenceKeys
    BOOK_DISPLAY_MODE,
    BOOK_VIEW_MODE,
    BOOK_LINE_SPACING,
    BOOK_FONT_SIZE,
    BOOK_PAGE_OPERATION_PRIMARY,
    BOOK_PAGE_OPERATION_SECONDARY,
    THEME,
    LAST_LIBRARY_UPDATE_TIME,
    FIRST_SERVICE_READY,
    // Debug settings (server connection and mocked responses)
    DEBUG_COIN_RECEIPT,
    DEBUG_SUB_RECEIPT,
    DEBUG_RESTORATION_RECEIPT,
    DEBUG_D_POINT,
    DEBUG_D_ACCOUNT,
    DEBUG_USER_INFO,
    DEBUG_SERVER_CONNECT_OPTION,
    DEBUG_SERVER_ADDRESS;

    /** The key under which the value is stored. */
    public String key() {
        return name();
    }

    public String getKey() {
        return name();
    }
}
