package unnamed;

import com.ixvano.android.danimeapp.MyApplication;
import com.ixvano.android.danimeapp.util.PreferenceHelper;

/**
 * The "My contents" state sent with the download-list analytics events, read from the preferences
 * that the list screens save: the tab shown and each list's sort order.
 */
public final class DownloadAnalytics2 {
    private DownloadAnalytics2() {
    }

    private static PreferenceHelper helper() {
        return new PreferenceHelper(MyApplication.getInstance());
    }

    private static boolean isSeriesShown() {
        return helper().loadInt("downloadContentsPageShowingType", 0) == 1;
    }

    private static String sortName(String key) {
        return helper().loadInt(key, 0) == 1 ? "title" : "date";
    }

    public static String getDisplayType() {
        return isSeriesShown() ? "series" : "episode";
    }

    public static String getContentsSortOrder() {
        return sortName("downloadContentsListSortMethod");
    }

    public static String getSeriesSortOrder() {
        return sortName("downloadSeriesListSortMethod");
    }

    public static String getSortOrder() {
        return isSeriesShown() ? getSeriesSortOrder() : getContentsSortOrder();
    }

    /** The screen always opens from the app's own menus and footers. */
    public static String getVia() {
        return "App";
    }
}
