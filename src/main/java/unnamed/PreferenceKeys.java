package unnamed;

/**
 * The preference keys of the book library, viewer and debug settings, under the names their
 * callers use. The series list's current display mode is the library's display mode, and the
 * volume list's view mode is the library's view mode.
 */
public final class PreferenceKeys {

    public static final PreferenceKeys instance = new PreferenceKeys();
    public static final PreferenceKeys root = instance;

    public static final PreferenceKey displayMode = PreferenceKey.BOOK_DISPLAY_MODE;
    public static final PreferenceKey volumeViewMode = PreferenceKey.BOOK_VIEW_MODE;
    public static final PreferenceKey lineSpacing = PreferenceKey.BOOK_LINE_SPACING;
    public static final PreferenceKey FIRST_SERVICE_READY = PreferenceKey.FIRST_SERVICE_READY;

    private PreferenceKeys() {
    }

    public static PreferenceKey displayMode() { return displayMode; }
    public static PreferenceKey current() { return displayMode; }
    public static PreferenceKey viewMode() { return volumeViewMode; }
    public static PreferenceKey getLastLibraryUpdateTime() { return PreferenceKey.LAST_LIBRARY_UPDATE_TIME; }

    public PreferenceKey themeKey() { return PreferenceKey.THEME; }

    public PreferenceKey coinReceipt() { return PreferenceKey.DEBUG_COIN_RECEIPT; }
    public PreferenceKey subReceipt() { return PreferenceKey.DEBUG_SUB_RECEIPT; }
    public PreferenceKey restorationReceipt() { return PreferenceKey.DEBUG_RESTORATION_RECEIPT; }
    public PreferenceKey dPoint() { return PreferenceKey.DEBUG_D_POINT; }
    public PreferenceKey dAccount() { return PreferenceKey.DEBUG_D_ACCOUNT; }
    public PreferenceKey userInfo() { return PreferenceKey.DEBUG_USER_INFO; }
    public PreferenceKey serverConnectOption() { return PreferenceKey.DEBUG_SERVER_CONNECT_OPTION; }
    public PreferenceKey serverAddress() { return PreferenceKey.DEBUG_SERVER_ADDRESS; }
}
