/*
 * Sets up the app once per process and then acts as a shared hub for the rest of the app. In the
 * main process it starts networking, downloads, deep links, a settings migration, remote config
 * and an activity lifecycle tracker. In any other process it only gives WebView its own data
 * directory and returns. The inner ActivityTracker counts started activities to detect the moves
 * to foreground and background, and on those moves it connects the billing helpers and starts or
 * restarts book update checks. It also records the resumed activity and fires the per-activity
 * observers stored here. clearApplicationData wipes downloads, preferences, cookies, notifications
 * and cached files, but keeps a chosen set of preference values across the wipe.
 */
package com.ixvano.android.danimeapp;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.gms.cast.framework.CastContext;
import com.ixvano.android.danimeapp.activity.IntroductionActivity;
import com.ixvano.android.danimeapp.activity.PlayerActivity;
import com.ixvano.android.danimeapp.cast.CastUtils;
import com.ixvano.android.danimeapp.component.CustomStoreWebView;
import com.ixvano.android.danimeapp.downloads.DownloadNetworkManager;
import com.ixvano.android.danimeapp.downloads.Downloads;
import com.ixvano.android.danimeapp.downloads.download.AnimeDownloadInfoSearcher;
import com.ixvano.android.danimeapp.drm.SoftwarePlayReadyCertificate;
import com.ixvano.android.danimeapp.log.ErrorLogManager;
import com.ixvano.android.danimeapp.log.Log;
import com.ixvano.android.danimeapp.network.Network;
import com.ixvano.android.danimeapp.player.UpdateInfoManager;
import com.ixvano.android.danimeapp.presentation.settings.QualitySettingMenuItem;
import com.ixvano.android.danimeapp.push.APLPushRequestManager;
import com.ixvano.android.danimeapp.push.TokenManager;
import com.ixvano.android.danimeapp.util.ContextUtils;
import com.ixvano.android.danimeapp.util.CookieHelper;
import com.ixvano.android.danimeapp.util.IOUtils;
import com.ixvano.android.danimeapp.util.PreferenceHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import unnamed.FontInstaller;
import unnamed.DeepLinkHandler;
import unnamed.PerformanceMonitor;
import unnamed.WebViewUserAgent;
import unnamed.BookUpdateChecker;
import unnamed.ErrorMessage2;
import unnamed.ErrorReason2;
import unnamed.ErrorCategory3;
import unnamed.ErrorDomain;
import unnamed.SettingsJsonStore;
import unnamed.DcmTrackerManager;
import unnamed.StartupInitializer;
import unnamed.OperatingMode;
import unnamed.PreferenceKey;
import unnamed.BillingHelper;
import unnamed.RemoteConfigManager;
import unnamed.OperatingModeHolder;
import unnamed.PreferenceStore;
import unnamed.MigrationChecker;
import unnamed.MainThreadRunner;

public class MyApplication extends Application {
    /**
     * Notification request codes cycle through 100..199; the stored value 200 is never returned
     * but is turned back into 100.
     */
    private static final int REQUEST_CODE_MIN = 100;
    private static final int REQUEST_CODE_MAX = 200;
    private static final String REQUEST_CODE_NAME = "NotificationRequestCode";

    /**
     * Created in onCreate before the process check, so it exists in secondary processes too.
     */
    private ErrorLogManager mErrorLogManager;
    /**
     * Assigned at the start of onCreate; getInstance returns null before that point.
     */
    private static MyApplication sInstance;
    /**
     * Set to each activity as it resumes; nothing in this class resets it, so it keeps the last
     * resumed activity after that activity pauses or stops.
     */
    private Activity mShowingActivity;
    /**
     * Connected each time the app enters the foreground; addCoinPurchasedPaymentListener ends any
     * previous connection before replacing it.
     */
    private BillingHelper mCoinBillingRequestBoundary;
    private BillingHelper mSubscriptionRequestBoundary;
    /**
     * Created and started in onCreate for the main process only; null in other processes.
     */
    private DeepLinkHandler mAdvertisementManager;
    private RemoteConfigManager mRemoteConfigManager;
    /**
     * While true, onActivityStarted skips all handling of the tracked PlayerActivity.
     */
    public boolean mPlayerActivityIsStopping;
    /**
     * Supplied from outside through setWebView; clearApplicationData clears its web data only when
     * it is set.
     */
    private CustomStoreWebView mWebView;


    /**
     * Observers keyed by activity; the list for an activity is fired once and then removed on that
     * activity's next resume.
     */
    private final Map<Activity, List<VisibilityObserver>> mActivityVisibilityObservers = new HashMap<>();
    /**
     * Observers keyed by activity; the list is fired and removed when this activity is the last
     * one stopped before the app goes to the background.
     */
    private final Map<Activity, List<BackgroundObserver>> mActivityBackgroundObservers = new HashMap<>();


    /**
     * Called once, on the next resume of the activity it was registered for.
     */
    public interface VisibilityObserver {
        void onActive();
    }

    /**
     * Called once, when the app goes to the background with the registering activity as the last
     * one stopped.
     */
    public interface BackgroundObserver {
        void onBackground();
    }

    /**
     * Set only through setFirstStoreActivityCreated; nothing here resets it, so it stays true for
     * the life of the process.
     */
    private boolean mFirstStoreActivityCreated = false;

    // リクエストごとに一意な番号を返す
    public static int getNotificationRequestCode() {
        // Reads the next code, default 100. Stored 150 returns 150 and saves 151. Stored 199
        // returns 199 and saves 200. Stored 200 fails the check, saves 101 and returns 100, so the
        // cycle starts again.
        PreferenceHelper helper = new PreferenceHelper(getInstance());
        int req = helper.loadInt(REQUEST_CODE_NAME, REQUEST_CODE_MIN);
        if (REQUEST_CODE_MAX > req) {
            helper.saveSync(REQUEST_CODE_NAME, req + 1);
        } else {
            helper.saveSync(REQUEST_CODE_NAME, REQUEST_CODE_MIN + 1);
            req = REQUEST_CODE_MIN;
        }
        Log.v("requestId = " + String.format(Locale.getDefault(), "%d", req));
        return req;
    }

    /**
     * Synchronized on the class; the value is the instance set in onCreate.
     */
    public static synchronized MyApplication getInstance() {
        return sInstance;
    }

    public static String getPageLaunchUrl(Context context) {
        // Fills the version placeholder with the version name minus its dots, so "3.12.0" becomes
        // "3120".
        return AccessPoint.getUrl(R.id.url_launch).replace("###VERSIONNAME###", ContextUtils.getVersionName(context).replace(".", ""));
    }

    public static void openImplicitIntent(Context context, String url) {
        // When screen pinning is on, nothing is opened; isInLockTaskMode has already queued the
        // toast that explains why.
        if (isInLockTaskMode(context)) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK is needed because the caller may pass a non-activity context such as the
            // application.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            Log.w("failed.", e);
        }
    }

    /**
     * Exits by starting ExitActivity, named by its class string, with NEW_TASK and CLEAR_TASK so
     * the current task's activities are cleared. Does nothing if no activity has resumed yet.
     */
    public static void finishApplication() {
        Context showingActivity = getInstance().getShowingActivity();
        if (showingActivity == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(showingActivity, "com.ixvano.android.danimeapp.activity.ExitActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        showingActivity.startActivity(intent);
    }

    public void addVisibilityObserver(Activity activity, VisibilityObserver observer) {
        // Appends to the existing list, so the same observer can be added twice and will then be
        // called twice.
        if (mActivityVisibilityObservers.containsKey(activity)) {
            mActivityVisibilityObservers.get(activity).add(observer);
        } else {
            List<VisibilityObserver> visibilityObservers = new ArrayList<>();
            visibilityObservers.add(observer);
            mActivityVisibilityObservers.put(activity, visibilityObservers);
        }
    }

    public void addBackgroundObserver(Activity activity, BackgroundObserver observer) {
        // A key mapped to a null list is kept as it is, and the observer is dropped.
        if (mActivityBackgroundObservers.containsKey(activity)) {
            List<BackgroundObserver> backgroundObservers = mActivityBackgroundObservers.get(activity);
            if (backgroundObservers != null) {
                backgroundObservers.add(observer);
            }
        } else {
            List<BackgroundObserver> backgroundObservers = new ArrayList<>();
            backgroundObservers.add(observer);
            mActivityBackgroundObservers.put(activity, backgroundObservers);
        }
    }

    public void removeBackgroundObserver(Activity activity) {
        // Removes every background observer registered for this activity, not just one.
        mActivityBackgroundObservers.remove(activity);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before the process check so getInstance works in every process, including the
        // secondary ones that return early.
        sInstance = this;

        mErrorLogManager = new ErrorLogManager(this);

        String procName;
        final String packageName = this.getPackageName();
        // Application.getProcessName exists from API 28; older versions scan the running processes
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            procName = Application.getProcessName();
        } else {
            procName = this.getProcName();
        }

        // Any process whose name differs from the package name skips all of the main
        // initialisation below.
        if (!procName.equals(packageName)) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // From API 28 each process that uses WebView needs its own data directory, and the
                // suffix must be set before any WebView is created in that process.
                WebView.setDataDirectorySuffix(procName);
                Log.v("currentProcessName : " + procName);
                Log.v("another process is running");
                return;
            }

            Log.v("another process is running");
            return;
        }

        // Everything from here runs only in the main process.
        setUncaughtExceptionHandler();
        AccessPoint.init();
        FontInstaller.Companion.installFonts(this);
        Network.createInstance(this);
        DownloadNetworkManager.Companion.createInstance();
        QualitySettingMenuItem.Companion.initialize();

        mAdvertisementManager = new DeepLinkHandler(this);
        // The one-link setup runs before start().
        mAdvertisementManager.initOneLink();
        mAdvertisementManager.start();

        MigrationChecker migrationChecker = new MigrationChecker();
        // On a CLEAN or UPDATE result the stored settings keys are removed before the migration is
        // marked complete; other results leave them alone.
        switch (migrationChecker.check()) {
            case CLEAN:
            case UPDATE:
                new SettingsJsonStore().removeSettingsKeys();
                migrationChecker.complete();
                break;
            default:
                break;
        }
        // Loads settings after any migration cleanup, so a fresh install or an update reads from
        // an emptied store.
        new SettingsJsonStore().loadSettings();
        mRemoteConfigManager = RemoteConfigManager.Companion.getInstance();
        mRemoteConfigManager.fetchConfig();
        // Each remote config update writes the settings out again through a new SettingsJsonStore.
        mRemoteConfigManager.setListener(() -> new SettingsJsonStore().exportSettings());
        mRemoteConfigManager.registerUpdateListener();
        new DcmTrackerManager(this).reportInstanceId();

        // The file scan and deletion run on a separate thread so they do not block app start-up.
        new Thread(() -> {
            if (ContextUtils.ismvFileExists(this)) {
                ContextUtils.deleteAllIsmvFiles(this);
            }
        }).start();

        AnimeDownloadInfoSearcher searcher = new AnimeDownloadInfoSearcher();
        // When the download database is reported inconsistent, every row under
        // Downloads.CONTENT_URI is deleted.
        if (searcher.isDiscrepantDB()) {
            Log.v("delete download db and notification. limit over download queues.");
            getContentResolver().delete(Downloads.CONTENT_URI, null, null);
        }

        // The tracker must be registered here so it sees the first activity's onActivityStarted
        // and the foreground setup runs.
        registerActivityLifecycleCallbacks(new ActivityTracker());
        WebViewUserAgent.INSTANCE.detectWebViewVersion(this);

        // The certificate is installed only when the operating mode is reserved.
        if (OperatingModeHolder.Companion.isModeReserved()) {
            SoftwarePlayReadyCertificate.INSTANCE.install(this);
        }

        if (APLPushRequestManager.getInstance().isTokenResendNeeded(this)) {
            // The new token is passed to the push manager asynchronously in a callback.
            TokenManager.getRegistrationId(this, aplToken -> APLPushRequestManager.getInstance().updateRegistrationId(this, aplToken));
        }

        StartupInitializer.initialize();
    }

    public void addCoinPurchasedPaymentListener() {
        // Ends and drops any current coin helper first, so only one connection is open at a time.
        removeCoinPurchasedPaymentListener();
        mCoinBillingRequestBoundary = new BillingHelper(null, "", "inapp", false, null, null);
        mCoinBillingRequestBoundary.startConnection();
    }

    public void removeCoinPurchasedPaymentListener() {
        if (mCoinBillingRequestBoundary != null) {
            mCoinBillingRequestBoundary.endConnection();
            mCoinBillingRequestBoundary = null;
        }
    }

    private void addSubscriptionPurchasedPaymentListener() {
        // Same replace-then-connect order as the coin listener, using the "subs" product type.
        removeSubscriptionPurchasedPaymentListener();
        mSubscriptionRequestBoundary = new BillingHelper(null, "", "subs", false, null, null);
        mSubscriptionRequestBoundary.startConnection();
    }

    private void removeSubscriptionPurchasedPaymentListener() {
        if (mSubscriptionRequestBoundary != null) {
            mSubscriptionRequestBoundary.endConnection();
            mSubscriptionRequestBoundary = null;
        }
    }

    /**
     * Returns the name of the running process whose pid matches this one. It returns an empty
     * string if none matches, and onCreate then treats that as a non-main process.
     */
    public String getProcName() {
        int pid = android.os.Process.myPid();
        String procName = "";
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                procName = processInfo.processName;
            }
        }
        return procName;
    }

    private void setUncaughtExceptionHandler() {

        // The previous handler is captured before the new one is installed so that crashes are
        // still passed on to it.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            public volatile boolean handled = false;

            // The finally block hands every crash to the previous handler when one exists; with
            // none, the exception stops here.
            public void uncaughtException(Thread thread, Throwable ex) {
                try {
                    if (!this.handled) {
                        this.handled = true;
                    }
                } finally {
                    if (defaultHandler != null) {
                        defaultHandler.uncaughtException(thread, ex);
                    }
                }
            }
        });
    }

    public static boolean isInLockTaskMode(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);

        // Only LOCK_TASK_MODE_PINNED, which is user screen pinning, counts; LOCK_TASK_MODE_LOCKED
        // returns false.
        boolean isLockTaskMode = activityManager != null && activityManager.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_PINNED;

        if (isLockTaskMode) {
            // The toast is posted to the main thread so this check can be called from any thread;
            // it uses the application instance as its context.
            MainThreadRunner.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // 画面ピンニングONエラーを出力
                    ErrorMessage2 errorMessage = new ErrorMessage2(ErrorDomain.AppSettings, ErrorCategory3.UserDataResetFailure, ErrorReason2.ScreenPinningOn, R.string.toast_lock_task);
                    Toast.makeText(getInstance(), errorMessage.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }

        return isLockTaskMode;
    }

    public ErrorLogManager getErrorLogManager() {
        return mErrorLogManager;
    }

    public Activity getShowingActivity() {
        return mShowingActivity;
    }

    public void clearApplicationData() {
        // DATA削除
        getContentResolver().delete(Downloads.CONTENT_URI, null, null);

        PreferenceHelper helper = new PreferenceHelper(this);
        // The values below are read before clearAll so they can be written back afterwards;
        // defaults such as null, -1 and Long.MIN_VALUE mark a value as absent.
        String tid = helper.loadString("tid");
        int operatingMode = helper.loadInt("operating_mode", OperatingMode.NORMAL.value());
        boolean isBlacklistRead = helper.loadBoolean("blacklist_isread", false);
        int agreedNotificationPermissionVersion = helper.loadInt("agreedNotificationPermissionVersion", -1);
        boolean isReviewed = helper.loadBoolean("isReviewed", false);
        String playbackErrorDate = helper.loadString("playbackErrorDate", null);
        long lastBuildVersion = helper.loadLong("lastBuildVersion", Long.MIN_VALUE);
        boolean isProvisioningRevoked = helper.loadBoolean("isProvisioningRevoked", false);
        boolean isThumbnailFileNameChecked = helper.loadBoolean("isThumbnailFileNameChecked", false);

        PreferenceStore preferenceStore = new PreferenceStore();
        // Store values come back as boxed types, and null means the key was never set; those keys
        // stay absent after the wipe.
        String jsonSettings = preferenceStore.getString(PreferenceKey.REMOTE_CONFIG_SETTINGS);
        Boolean isRecentlyReadSortMethodEnabled = preferenceStore.getBoolean(PreferenceKey.IS_RECENTLY_READ_SORT_METHOD_ENABLED); // 消去前の設定は保存する
        Boolean isSeriesDownloadEnabledFromWebView = preferenceStore.getBoolean(PreferenceKey.IS_SERIES_DOWNLOAD_ENABLED_FROM_WEB_VIEW); // 消去前の設定は保存する
        Boolean isSeriesDownloadEnabled = preferenceStore.getBoolean(PreferenceKey.IS_SERIES_DOWNLOAD_ENABLED); // 消去前の設定は保存する
        Boolean isAppReviewEnaled = preferenceStore.getBoolean(PreferenceKey.IS_APP_REVIEW_ENABLED); // 消去前の設定は保存する
        Boolean isBookViewerTransitionAnimationDisabled = preferenceStore.getBoolean(PreferenceKey.IS_BOOK_VIEWER_TRANSITION_ANIMATION_DISABLED); // 消去前の設定は保存する
        Boolean isBookReservationEnabled = preferenceStore.getBoolean(PreferenceKey.IS_BOOK_RESERVATION_ENABLED); // 消去前の設定は保存する
        String errorWording = preferenceStore.getString(PreferenceKey.ERROR_WORDING_JSON); // 消去前の設定は保存する
        String webViewNavigationAllowedList = preferenceStore.getString(PreferenceKey.WEB_VIEW_NAVIGATION_ALLOWED_LIST); // 消去前の設定は保存する
        Integer countActivationTime = preferenceStore.getInt(PreferenceKey.ACTIVATION_TIME_APP_REVIEW);// 消去前の設定は保存する
        String blackList = preferenceStore.getString(PreferenceKey.PIP_BLACK_LIST); // 消去前の設定は保存する
        Integer bookCount = preferenceStore.getInt(PreferenceKey.PARALLEL_DOWNLOAD_BOOK_PAGE_COUNT); // 消去前の設定は保存する
        Integer libraryIntervalDate = preferenceStore.getInt(PreferenceKey.LIBRARY_INFO_UPDATE_INTERVAL); // 消去前の設定は保存する
        Integer libraryApiVersion = preferenceStore.getInt(PreferenceKey.APPLIED_LIBRARY_ALL_API_VERSION); // 消去前の設定は保存する

        helper.clearAll();
        if (tid != null) {
            helper.save("tid", tid);
        }
        // operating_mode is always written back, synchronously, with NORMAL when it was never set.
        helper.saveSync("operating_mode", operatingMode);
        if (isBlacklistRead) {
            helper.save("blacklist_isread", true);
        }
        // Only version 2 survives the wipe. A stored 1 or -1 is dropped, so that agreement is
        // effectively reset.
        if (agreedNotificationPermissionVersion == 2) {
            helper.save("agreedNotificationPermissionVersion", agreedNotificationPermissionVersion);
        }
        if (isReviewed) {
            helper.save("isReviewed", true);
        }
        if (playbackErrorDate != null) {
            helper.save("playbackErrorDate", playbackErrorDate);
        }
        // Long.MIN_VALUE is the "never stored" sentinel, so a missing value is not written back as
        // a real version.
        if (lastBuildVersion != Long.MIN_VALUE) {
            helper.save("lastBuildVersion", lastBuildVersion);
        }
        if (isProvisioningRevoked) {
            helper.save("isProvisioningRevoked", true);
        }
        if (isThumbnailFileNameChecked) {
            helper.save("isThumbnailFileNameChecked", true);
        }
        if (jsonSettings != null) {
            preferenceStore.putString(PreferenceKey.REMOTE_CONFIG_SETTINGS, jsonSettings);
        }
        if (isBookViewerTransitionAnimationDisabled != null) {
            preferenceStore.putBoolean(PreferenceKey.IS_BOOK_VIEWER_TRANSITION_ANIMATION_DISABLED, isBookViewerTransitionAnimationDisabled);
        }
        if (isSeriesDownloadEnabledFromWebView != null) {
            preferenceStore.putBoolean(PreferenceKey.IS_SERIES_DOWNLOAD_ENABLED_FROM_WEB_VIEW, isSeriesDownloadEnabledFromWebView);
        }
        if (isSeriesDownloadEnabled != null) {
            preferenceStore.putBoolean(PreferenceKey.IS_SERIES_DOWNLOAD_ENABLED, isSeriesDownloadEnabled);
        }
        if (isRecentlyReadSortMethodEnabled != null) {
            preferenceStore.putBoolean(PreferenceKey.IS_RECENTLY_READ_SORT_METHOD_ENABLED, isRecentlyReadSortMethodEnabled);
        }
        if (isAppReviewEnaled != null) {
            preferenceStore.putBoolean(PreferenceKey.IS_APP_REVIEW_ENABLED, isAppReviewEnaled);
        }
        if (isBookReservationEnabled != null) {
            preferenceStore.putBoolean(PreferenceKey.IS_BOOK_RESERVATION_ENABLED, isBookReservationEnabled);
        }
        if (errorWording != null) {
            preferenceStore.putString(PreferenceKey.ERROR_WORDING_JSON, errorWording);
        }
        if (webViewNavigationAllowedList != null) {
            preferenceStore.putString(PreferenceKey.WEB_VIEW_NAVIGATION_ALLOWED_LIST, webViewNavigationAllowedList);
        }
        if (countActivationTime != null) {
            preferenceStore.putInt(PreferenceKey.ACTIVATION_TIME_APP_REVIEW, countActivationTime);
        }
        if (blackList != null) {
            preferenceStore.putString(PreferenceKey.PIP_BLACK_LIST, blackList);
        }
        if (bookCount != null) {
            preferenceStore.putInt(PreferenceKey.PARALLEL_DOWNLOAD_BOOK_PAGE_COUNT, bookCount);
        }
        if (libraryIntervalDate != null) {
            preferenceStore.putInt(PreferenceKey.LIBRARY_INFO_UPDATE_INTERVAL, libraryIntervalDate);
        }
        if (libraryApiVersion != null) {
            preferenceStore.putInt(PreferenceKey.APPLIED_LIBRARY_ALL_API_VERSION, libraryApiVersion);
        }

        // CASTセッションの終了
        CastContext castContext = CastUtils.getCastContext();
        if (castContext != null) {
            // Passing true also stops playback on the cast receiver, not just the local session.
            castContext.getSessionManager().endCurrentSession(true);
        }

        // Cookie、WebView内のキャッシュを削除
        CookieHelper.removeAllCookies();
        if (mWebView != null) {
            // Web data is cleared only on a WebView handed over through setWebView.
            mWebView.clearWebData();
        }

        // エラーログ、Notification、ストアcache削除
        mErrorLogManager.removeFiles();
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
        // Removes the app_pv directory under the app's storage path.
        IOUtils.deleteDir(new File(ContextUtils.getAppPath(this, "app_pv")));

        UpdateInfoManager.clearInstance();
    }

    /**
     * Counts started activities to detect the moves to foreground and background, and keeps at
     * most one PlayerActivity reference so it can be finished or brought forward when other
     * screens appear.
     */
    public class ActivityTracker implements ActivityLifecycleCallbacks {

        /**
         * Goes up in onActivityStarted and down in onActivityStopped; 0 to 1 means foreground, and
         * 1 to 0 means background.
         */
        public int startedActivityCount = 0;
        /**
         * The last PlayerActivity created; cleared when it is destroyed or finished by this
         * tracker.
         */
        public PlayerActivity playerActivity;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            Log.v(activity.getClass().getName() + " was created");

            // A newly created PlayerActivity replaces the reference. Creating any other activity
            // except IntroductionActivity finishes the current player first.
            if (activity instanceof PlayerActivity) {
                playerActivity = (PlayerActivity) activity;
            } else if (playerActivity != null && !(activity instanceof IntroductionActivity)) {
                // PlayerActivity以外のActivityが生成された場合は以降の処理より前に
                // playerActivityをfinishする。
                playerActivity.finishActivity();
                playerActivity = null;
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Log.v(activity.getClass().getName() + " was started");

            startedActivityCount += 1;
            // On entering the foreground the subscription helper connects, then the coin helper,
            // then book updates are checked. Each add call ends the previous connection before
            // opening a new one.
            if (startedActivityCount == 1) {
                Log.v("application entered foreground");
                addSubscriptionPurchasedPaymentListener();
                addCoinPurchasedPaymentListener();
                notifyForeground();
            }
            // Skipped while the player is marked as stopping. Otherwise another activity starting
            // either finishes a player in picture-in-picture mode or switches to the player's
            // task.
            if (playerActivity != null && !mPlayerActivityIsStopping) {
                if (playerActivity.playerIsInPictureInPictureMode()) {
                    if (activity instanceof PlayerActivity) {
                        // 自分のplayerActivityが開始するときはなにもしない
                    } else {
                        // 他のActivityが開始する場合はplayerActivityを終了する
                        playerActivity.finishActivity();
                        playerActivity = null;
                    }
                } else {
                    if (activity instanceof PlayerActivity) {
                        // 自分のplayerActivityが開始するときはなにもしない
                    } else {
                        // 他のActivityが開始する場合はplayerActivityのタスクに遷移する。
                        playerActivity.navigateToPlayerTask();
                    }
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Log.v(activity.getClass().getName() + " was resumed");

            // The resumed activity becomes the showing one, which getShowingActivity, isShowing
            // and finishApplication depend on.
            mShowingActivity = activity;

            if (mActivityVisibilityObservers.containsKey(activity)) {
                List<VisibilityObserver> visibilityObservers = mActivityVisibilityObservers.get(activity);
                for (VisibilityObserver observer : visibilityObservers) {
                    observer.onActive();
                }
                // The list is removed after firing, so each registered observer is called at most
                // once.
                mActivityVisibilityObservers.remove(activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Log.v(activity.getClass().getName() + " was paused");
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Log.v(activity.getClass().getName() + " was stopped");

            // Background observers fire only for the activity that stopped last; for example, with
            // A and B started, stopping A then B fires B's observers only.
            startedActivityCount -= 1;
            if (startedActivityCount == 0) {
                Log.v("application entered background");
                dispatchBackgroundObservers(activity);
                notifyBackground();
                // Book update checking restarts its interval, and background performance traces
                // are cancelled.
                PerformanceMonitor.INSTANCE.cancelBackgroundTraces();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            Log.v(activity.getClass().getName() + " save instance state");
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.v(activity.getClass().getName() + " was destroyed");
            // Clearing the reference stops later starts and creates from finishing or navigating
            // to a destroyed player.
            if (activity instanceof PlayerActivity) {
                playerActivity = null;
            }
            // Visibility observers for a destroyed activity are dropped without being called.
            if (mActivityVisibilityObservers.containsKey(activity)) {
                mActivityVisibilityObservers.remove(activity);
            }
        }

        /**
         * Calls every observer for the activity and then removes the entry, so a later background
         * move will not call them again.
         */
        public final void dispatchBackgroundObservers(Activity activity) {
            if (mActivityBackgroundObservers.containsKey(activity)) {
                List<BackgroundObserver> observers = mActivityBackgroundObservers.get(activity);
                if (observers != null) {
                    for (BackgroundObserver observer : observers) {
                        observer.onBackground();
                    }
                }
                mActivityBackgroundObservers.remove(activity);
            }
        }
    }

    private void notifyBackground() {
        // Called when the started count falls to zero.
        BookUpdateChecker.Companion.getInstance().restartInterval();
    }

    private void notifyForeground() {
        // Called when the started count rises from zero to one.
        BookUpdateChecker.Companion.getInstance().checkUpdateNeeded();
    }

    public DeepLinkHandler getAdvertisementManager() {
        return mAdvertisementManager;
    }

    public RemoteConfigManager getRemoteConfigManager() {
        return mRemoteConfigManager;
    }

    public CustomStoreWebView getWebView() {
        return mWebView;
    }

    public void setWebView(CustomStoreWebView webView) {
        mWebView = webView;
    }

    /**
     * The flag is one-way: this class offers no method to reset it.
     */
    public void setFirstStoreActivityCreated() {
        mFirstStoreActivityCreated = true;
    }

    public boolean isFirstStoreActivityCreated() {
        return mFirstStoreActivityCreated;
    }

    /**
     * 引数のActivityが最前面に表示されているならtrue
     *
     * @param activity 表示確認をしたいActivity（onResume以降のライフサイクルが呼ばれているもの）
     * @return true:最前面に表示されている
     */
    public boolean isShowing(Activity activity) {
        // Compares object identity against the last resumed activity, so this stays true after
        // that activity pauses, until another activity resumes.
        if (mShowingActivity == activity) {
            return true;
        } else {
            return false;
        }
    }
}
