/*
 * Decides which download badge to show (in progress, failure, unplayed or none) by comparing the
 * current download counts with the counts seen last time. Each status query reads the success and
 * failure counts from AnimeDownloadInfoSearcher, stores them in preferences and in the fields, and
 * raises the persisted show-unplay or show-failure flag when a count grew. getBadgeStatus then
 * reads those flags. The first query on an instance compares against the counts persisted earlier,
 * and later queries compare against the fields. The flags stay set until hideUnplayFailureBadge or
 * reset clears them.
 */
package com.ixvano.android.danimeapp.component;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ixvano.android.danimeapp.downloads.download.AnimeDownloadInfoSearcher;
import com.ixvano.android.danimeapp.util.PreferenceHelper;

import unnamed.DownloadBadgeType;

public class AnimeBadgeManager {

    /**
     * -1 means the counts are not loaded yet; isFirst checks only successCount.
     */
    private int successCount = -1;
    private int failureCount = -1;

    private DownloadBadgeType getAnimeBadgeStatusFromLocal(@NonNull Context context) {

        // On later queries the baselines are the counts stored by this instance's previous query.
        int cSuccessCount = successCount;
        int cFailureCount = failureCount;

        updateUnPlayBadgePreference(context, cSuccessCount);
        updateFailureBadgePreference(context, cFailureCount);

        return getBadgeStatus(context);
    }

    /**
     * 各種バッジ表示するかにかかわららず、各種ダウンロード件数の取得
     */
    private DownloadBadgeType getAnimeBadgeStatusFromPreference(@NonNull Context context) {


        // Baselines come from preferences (0 if never saved), so downloads that finished since the
        // counts were last persisted also raise the flags.
        int cSuccessCount = getDownloadSuccessCount(context);
        successCount = cSuccessCount;
        int cFailureCount = getDownloadFailureCount(context);
        failureCount = cFailureCount;

        updateUnPlayBadgePreference(context, cSuccessCount);
        updateFailureBadgePreference(context, cFailureCount);

        return getBadgeStatus(context);
    }

    private DownloadBadgeType getBadgeStatus(@NonNull Context context) {

        int cDownloadCount = getDownloadCount(context);
        // Running downloads take precedence over both flags, and failure takes precedence over
        // unplayed. With one download running and the failure flag set, the result is PROGRESS.
        if (cDownloadCount > 0){
            return  DownloadBadgeType.PROGRESS;
        }
        Boolean isFailure = isShowFailureBadge(context);
        if (isFailure) {
            return DownloadBadgeType.FAILURE;
        } else {
            Boolean isUnuse = isShowUnplayBadge(context);
            return (isUnuse) ? DownloadBadgeType.UNUSE : DownloadBadgeType.NO_IMAGE;
        }

    }


    public int getDownloadCount(Context context) {
        AnimeDownloadInfoSearcher animeDownloadInfoSearcher = new AnimeDownloadInfoSearcher();
        return animeDownloadInfoSearcher.queryCountRunning();
    }


    /**
     * Clears both flags but keeps the stored counts, so only further growth raises them again.
     */
    public static void hideUnplayFailureBadge(Context context) {
        setShowUnplayBadge(context, false);
        setShowFailureBadge(context, false);
    }

    private static int getDownloadSuccessCount(@NonNull Context context) {
        return new PreferenceHelper(context).loadInt("downloadSuccessCount", 0);
    }

    private static int getDownloadFailureCount(@NonNull Context context) {
        return new PreferenceHelper(context).loadInt("downloadFailureCount", 0);
    }

    /**
     * @return 件数をまだ読み込んでいない場合 true
     */
    private boolean isFirst() {
        return successCount == -1;
    }


    private static Boolean isShowUnplayBadge(@NonNull Context context) {
        return new PreferenceHelper(context).loadBoolean("isShowUnplayBadge", false);
    }

    public static Boolean isShowFailureBadge(@NonNull Context context) {
        return new PreferenceHelper(context).loadBoolean("isShowFailureBadge", false);
    }


    private static void setShowUnplayBadge(@NonNull Context context, Boolean flag) {
        new PreferenceHelper(context).save("isShowUnplayBadge", flag);
    }

    private static void setDownloadSuccessCount(@NonNull Context context, int count) {
        new PreferenceHelper(context).save("downloadSuccessCount", count);
    }

    public static void setShowFailureBadge(@NonNull Context context, Boolean flag) {
        new PreferenceHelper(context).save("isShowFailureBadge", flag);
    }

    private static void setDownloadFailureCount(@NonNull Context context, int count) {
        new PreferenceHelper(context).save("downloadFailureCount", count);
    }


    /**
     * With an old count of 3, a query returning 4 raises the flag. A query returning 2 (fewer
     * successful downloads) leaves the flag untouched but lowers the baseline to 2, so a later
     * count of 3 raises the flag again. This method never clears the flag.
     */
    private void updateUnPlayBadgePreference(@NonNull Context context, int oldSuccessCount) {
        AnimeDownloadInfoSearcher animeDownloadInfoSearcher = new AnimeDownloadInfoSearcher();
        int succeededCount = animeDownloadInfoSearcher.queryCountSuccess();
        setDownloadSuccessCount(context, succeededCount);

        successCount = succeededCount;
        boolean isIncorrementCount = succeededCount > oldSuccessCount;
        if (isIncorrementCount) {
            setShowUnplayBadge(context, true);
        }
    }


    /**
     * Same rule as for successes: the failure flag is raised only on growth and is never cleared
     * here.
     */
    private void updateFailureBadgePreference(@NonNull Context context, int oldCount) {
        AnimeDownloadInfoSearcher animeDownloadInfoSearcher = new AnimeDownloadInfoSearcher();
        int failureCount = animeDownloadInfoSearcher.queryCountFailure();
        setDownloadFailureCount(context, failureCount);

        this.failureCount = failureCount;

        boolean isIncorrementCount = failureCount > oldCount;
        if (isIncorrementCount) {
            setShowFailureBadge(context, true);
        }
    }


    public DownloadBadgeType getAnimeBadgeStatus(@NonNull Context context) {

        // The first query on an instance seeds its baselines from preferences; later queries use
        // the fields.
        if (isFirst()) {
            return getAnimeBadgeStatusFromPreference(context);
        }
        return getAnimeBadgeStatusFromLocal(context);
    }



    /**
     * バッジ表示フラグ、ダウンロード完了数、ダウンロード失敗数を初期化する
     */
    public static void reset(@NonNull Context context) {
        // Only the preferences are reset. An existing instance keeps its fields as baselines, so
        // with a field of 5 after reset, it compares the next count against 5 and not 0.
        PreferenceHelper helper = new PreferenceHelper(context);
        helper.saveSync("isShowUnplayBadge", false);
        helper.saveSync("isShowFailureBadge", false);
        helper.saveSync("downloadSuccessCount", 0);
        helper.saveSync("downloadFailureCount", 0);
    }
}
