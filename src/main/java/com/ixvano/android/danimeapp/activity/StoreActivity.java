/*
 * Hosts the store's web pages in a WebView and connects them to native features. A JavaScript
 * bridge object registered as "dAnimeStoreJk" lets page scripts start playback, downloads, license
 * batches, purchases and mode switches. A CustomStoreWebView.Client object reports page start,
 * finish, errors and login requests back to the activity. Most decisions go to a StorePresenter,
 * which calls back through the view methods here to show dialogs, indicators and badges; work that
 * arrives from page scripts off the UI thread is posted with runOnUiThread or through the
 * main-looper mMenuHandler. The launch URL chosen in onCreate or onNewIntent waits in fields until
 * loadLaunchUrl loads it once, and footer and menu-bar visibility is coordinated between page load
 * events, script requests and keyboard insets.
 */
package com.ixvano.android.danimeapp.activity;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.ixvano.android.danimeapp.AccessPoint;
import com.ixvano.android.danimeapp.MyApplication;
import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.StoreException;
import com.ixvano.android.danimeapp.book.library.BookLibraryActivity;
import com.ixvano.android.danimeapp.book.viewer.BookLoader;
import com.ixvano.android.danimeapp.cast.CastGuidance;
import com.ixvano.android.danimeapp.cast.CastMediaRouter;
import com.ixvano.android.danimeapp.cast.CastUtils;
import com.ixvano.android.danimeapp.component.CustomStoreWebView;
import com.ixvano.android.danimeapp.component.DialogBuilder;
import com.ixvano.android.danimeapp.component.DialogWrapper;
import com.ixvano.android.danimeapp.component.OriginalRippleEffectButton;
import com.ixvano.android.danimeapp.contents.ContentRecord;
import com.ixvano.android.danimeapp.contents.Contents;
import com.ixvano.android.danimeapp.downloads.DownloadNetworkManager;
import com.ixvano.android.danimeapp.downloads.DownloadService;
import com.ixvano.android.danimeapp.downloads.DownloadableNetworkState;
import com.ixvano.android.danimeapp.downloads.DownloadableState;
import com.ixvano.android.danimeapp.downloads.SeriesDownloadLimitCount;
import com.ixvano.android.danimeapp.downloads.download.AnimeDownloadRequestInfo;
import com.ixvano.android.danimeapp.downloads.download.AnimeDownloadServiceExecutor;
import com.ixvano.android.danimeapp.drm.LicenseManager;
import com.ixvano.android.danimeapp.analytics.AnalyticsTracker;
import com.ixvano.android.danimeapp.analytics.FADispatcher;
import com.ixvano.android.danimeapp.log.Log;
import com.ixvano.android.danimeapp.network.Network;
import com.ixvano.android.danimeapp.player.Playlist;
import com.ixvano.android.danimeapp.player.VideoStarter;
import com.ixvano.android.danimeapp.presentation.settings.WebViewQualitySetting;
import com.ixvano.android.danimeapp.presentation.store.StoreContract;
import com.ixvano.android.danimeapp.presentation.store.StorePresenter;
import com.ixvano.android.danimeapp.presentation.store.WebViewUUIDNotification;
import com.ixvano.android.danimeapp.util.ContextUtils;
import com.ixvano.android.danimeapp.util.CookieHelper;
import com.ixvano.android.danimeapp.util.HttpUtils;
import com.ixvano.android.danimeapp.util.JSONObjectEx;
import com.ixvano.android.danimeapp.util.LaunchUtils;
import com.ixvano.android.danimeapp.util.MemberTypeUtil;
import com.ixvano.android.danimeapp.util.MiscUtils;
import com.ixvano.android.danimeapp.util.OcspUtils;
import com.ixvano.android.danimeapp.util.PreferenceHelper;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityCallbacks;
import unnamed.AlertConstants;
import unnamed.AnalyticsEvent;
import unnamed.AnimationSettings;
import unnamed.BadgeHub;
import unnamed.BadgeListener;
import unnamed.ErrorCode2;
import unnamed.BillingErrorStage;
import unnamed.BillingErrorType;
import unnamed.CategoryProvider;
import unnamed.ChangeModeDialog;
import unnamed.CookieParser;
import unnamed.DaniMeError;
import unnamed.ErrorCategory2;
import unnamed.DialogActions;
import unnamed.DialogCallbacks;
import unnamed.DialogFactory;
import unnamed.DownloadBadgeType;
import unnamed.DownloadController;
import unnamed.DownloadControllerFactory;
import unnamed.DrmManager;
import unnamed.ErrorCategory;
import unnamed.ErrorDomain;
import unnamed.ErrorInfo;
import unnamed.ErrorMessage;
import unnamed.ErrorReason;
import unnamed.GlobalNavigationController;
import unnamed.GlobalNavigationNotifier;
import unnamed.IndicatorFactory;
import unnamed.InsetsApplier;
import unnamed.LoadingIndicator;
import unnamed.LoginManager;
import unnamed.ModeCapabilityChecker;
import unnamed.OperatingModeHolder;
import unnamed.PurchaseResultSender;
import unnamed.ReviewPrompter;
import unnamed.SafeModeSwitcher;
import unnamed.SearchUrlResolver;
import unnamed.SessionTracker;
import unnamed.UserInfo;
import unnamed.ViewInflateKt;
import unnamed.WebViewUserAgent;
import unnamed.WindowInsetsConfig;

/**
 * ストア画面のactivityクラス
 */
public class StoreActivity extends LoginResultReceiveActivity implements StoreContract.ContractView, ActivityCallbacks, DialogCallbacks, UserInfo.DeleteDialogListener, DownloadController.DownloadListener, BadgeListener, LoginIndicatorDisplay {
    /**
     * Full-window loading indicator shared by showIndicator and showLightIndicator. A non-null
     * value means one is on screen, so a further show call only logs until hideIndicator hides it
     * and sets the field back to null.
     */
    private LoadingIndicator mIndicatorView;
    /**
     * WebView内に表示するインジケータ
     */
    private LoadingIndicator mInnerIndicatorView;

    /**
     * ダウンロードプログレスダイアログ
     */
    private DownloadController progressCircleView;
    /**
     * Network load error dialog built by showError. It is dismissed and nulled when a later page
     * finishes without a load failure, and again in onDestroy.
     */
    private AlertDialog mNetworkErrorDialog;
    /**
     * SSL error dialog created from onReceivedSslError; showSslError(false, ...) dismisses it
     * after a page finishes without a load failure.
     */
    private AlertDialog mSslErrorDialog;
    private AlertDialog mWebViewVersionErrorDialog;
    /**
     * Shared slot for general dialogs: StoreException dialogs, book errors, purchase errors, the
     * series download prompt and the delete confirmation. Several show methods return early while
     * it is showing, which keeps those to one at a time.
     */
    private AlertDialog mDialog;
    private AlertDialog mCancelDialog;
    /**
     * Login-required dialog, kept so showAuthDialog can skip building a second one while this one
     * is still showing.
     */
    private AlertDialog mAuthErrorDialog;

    private CastMediaRouter mCastMediaRouter;

    /**
     * Options menu captured in onCreateOptionsMenu. It is null before then, so hideCastIcon and
     * showCastMenu check it before touching the cast menu item.
     */
    private Menu mMenu;
    /**
     * Cast guidance attached to the cast menu item. showCastMenu creates it once, onStart starts
     * it, onStop stops it, and hideCastIcon stops and drops it so a later showCastMenu can build a
     * new one.
     */
    private CastGuidance mCastGuidance;

    /**
     * Cast mini controller view, inflated lazily in onResume only when Play Services can be used.
     * It stays null otherwise, which showFooter and hideFooter check.
     */
    private View mMiniController;

    private CustomStoreWebView mWebView;
    private ProgressBar mProgressBar;

    private StoreContract.Presenter mPresenter;

    /**
     * Turns the current page URL into the search page URL when the header search item is tapped.
     */
    private SearchUrlResolver mSearchTransitionUrl;

    /**
     * Set by launches whose "from" extra is "launch", by clearHistory, and by transitions onto or
     * off the TV terminal page. The next onPageFinished clears the WebView history and resets it,
     * so history is cleared only after the new page has finished loading.
     */
    private boolean mRequestClearHistory;
    /**
     * True while the page in view came from the TV terminal player entry. onPageFinished uses the
     * move off that page to request one more history clear.
     */
    private boolean mIsDcmTVLaunch;

    /**
     * Intent extra that makes onLaunch return at once. showDeleteBookDataDialog sets it when
     * bringing this activity to the front, so the page already loaded is not replaced.
     */
    static private final String EXTRA_IS_LAUNCH_PROCESS_CANCELLED = "isLaunchProcessCancelled";

    private AlertDialog mWiFiOnlyDownloadStartDialog;

    private LoginManager mLoginManager;

    private LinearLayout mFooter;

    /**
     * Records whether the footer was last hidden for the keyboard. It starts true so the first
     * showFooter animates the footer in; showFooter sets it false and hideFooter sets it true, so
     * repeated inset callbacks animate only on a change of state.
     */
    private boolean mIsKeyboardOn = true;

    private final int REQUEST_CODE_AGREEMENT = 0;

    /**
     * Hide-menu state last applied for the page. While it is true the insets listener leaves the
     * footer and mini controller alone.
     */
    private boolean mHideMenuMode;

    /**
     * hideMenuフラグをreserve
     *
     * <li> pageStartedからpageFinishedの間にhideMenuByIFが呼ばれるとその値を保持する
     * <li> pageFinishedのタイミングでhideMenuModeはreserveに従う
     */
    private boolean mHideMenuReserved;

    /**
     * pageStartedからpageFinishedのフラグ
     *
     * <li> pageStartedでtrue
     * <li> pageFinishedでfalse
     */
    private boolean mPageStartedToFinishedForHideMenu;

    /**
     * Every hide-menu state change is posted to this main-looper handler. Script calls arrive on a
     * WebView background thread, so posting here applies them in order with the page start and
     * finish events.
     */
    private final Handler mMenuHandler = new Handler(Looper.getMainLooper());

    /**
     * Launch URL and headers waiting to be loaded. onLaunch sets them and loadLaunchUrl nulls them
     * after issuing the load, so the same URL is not loaded twice.
     */
    private String mLaunchUrl;
    private Map<String, String> mLaunchHeaders;

    /**
     * Error codes whose load error dialog is on screen. While a code is in this list, a repeated
     * error with that code opens no second dialog; the dialog's dismiss listener removes the code
     * again.
     */
    private final List<Integer> mErrList = new ArrayList<>();

    /**
     * Content IDs the presenter reports as needing an update.
     * checkShowDownloadContentsUpdateDialog fills the list, and the update dialog's OK button
     * reads it.
     */
    private ArrayList<String> mOldContentIdList;

    private GlobalNavigationController mGlobalNavigation;

    /**
     * Weak reference to this activity handed to the presenter on each user info update, so that
     * path does not hold a strong reference to the activity.
     */
    private final WeakReference<UserInfo.DeleteDialogListener> mDAccountInfoUpdateDelegate = new WeakReference<>(this);

    private static final String TAG_CHANGE_MODE = "TAG_CHANGE_MODE";

    public class JavaKicker {
        /**
         * These locks act as busy flags: a call that finds its lock already held returns at once
         * without doing anything.
         */
        private final ReentrantLock mStmLock = new ReentrantLock();
        private final ReentrantLock mLclLock = new ReentrantLock();
        private final ReentrantLock mChangeMemberLock = new ReentrantLock();

        /**
         * 通常モードへの切替ダイアログを表示する.
         */
        @JavascriptInterface
        public void changeNormalMode() {
            // In reserved mode the user is asked to confirm switching to normal mode, and only the
            // positive button switches. Otherwise an information dialog is shown. Both cases use
            // the TAG_CHANGE_MODE fragment tag.
            StoreActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ChangeModeDialog dialog;
                    if (OperatingModeHolder.Companion.isModeReserved()) {
                        dialog = DialogFactory.INSTANCE.createConfirmNormalModeDialog();
                        dialog.setConfirmListener(new DialogActions.ConfirmListener() {

                            @Override
                            public void onPositiveSelected() {
                                SafeModeSwitcher.INSTANCE.switchToNormalMode();
                            }

                            @Override
                            public void onNegativeSelected() {
                                Log.v("dialog was canceled");
                            }
                        });
                    } else {
                        dialog = DialogFactory.INSTANCE.createNormalModeInfoDialog();
                    }
                    dialog.show(StoreActivity.this.getSupportFragmentManager(), TAG_CHANGE_MODE);
                }
            });
        }

        /**
         * セーフモードへの切替ダイアログを表示する.
         */
        @JavascriptInterface
        public void changeSafeMode() {
            // Mirrors changeNormalMode with the condition inverted: outside reserved mode a
            // confirm dialog is shown. The analytics value encodes capability and answer: capable
            // and accept sends "1", capable and decline "2", not capable and accept "3", not
            // capable and decline "4". Only accepting calls switchToSafeMode.
            StoreActivity.this.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        ChangeModeDialog dialog;
                        if (!OperatingModeHolder.Companion.isModeReserved()) {
                            dialog = DialogFactory.INSTANCE.createConfirmSafeModeDialog();
                            dialog.setConfirmListener(new DialogActions.ConfirmListener() {

                                @Override
                                public void onPositiveSelected() {
                                    if (ModeCapabilityChecker.INSTANCE.isCapable()) {
                                        StoreActivity.this.sendFAChangeModeToSafeHelp("1");
                                    } else {
                                        StoreActivity.this.sendFAChangeModeToSafeHelp("3");
                                    }
                                    SafeModeSwitcher.INSTANCE.switchToSafeMode();
                                }

                                @Override
                                public void onNegativeSelected() {
                                    if (ModeCapabilityChecker.INSTANCE.isCapable()) {
                                        StoreActivity.this.sendFAChangeModeToSafeHelp("2");
                                    } else {
                                        StoreActivity.this.sendFAChangeModeToSafeHelp("4");
                                    }
                                }
                            });
                        } else {
                            dialog = DialogFactory.INSTANCE.createSafeModeInfoDialog();
                        }
                        dialog.show(StoreActivity.this.getSupportFragmentManager(), TAG_CHANGE_MODE);
                    }
                });
        }

        @JavascriptInterface
        public void saveCookie() {
            Log.v("saveCookie.");
            CookieHelper.saveCookie();
        }

        @JavascriptInterface
        public void hideMenuBar(boolean hide) {
            Log.v("hideMenuBar. hide=" + hide);
            // Hands the request to hideMenuByIF. That method applies it now, or holds it until the
            // current page load finishes.
            StoreActivity.this.hideMenuByIF(hide);
        }

        @JavascriptInterface
        public void changeMemberType4Status(int type) {
            // reentrant保証。二重呼び出し抑制
            if (mChangeMemberLock.isLocked()) {
                return;
            }
            // The lock is held while the member type update runs on this thread, so a second call
            // that arrives during the update returns without changing anything.
            try {
                mChangeMemberLock.lock();

                Log.v("changeMemberType. type=" + type);
                if (StoreActivity.this.mWebView != null) {
                    // 会員種別更新
                    StoreActivity.this.mWebView.changeMemberType(type);
                }
            } finally {
                mChangeMemberLock.unlock();
            }
        }

        @JavascriptInterface
        public void launchDownloader(String contentId) {
            StoreActivity.this.mPresenter.requestDownload(contentId);
        }

        @JavascriptInterface
        public void launchStmPlayer(final String encodedJson) {
            // reentrant保証。二重呼び出し抑制
            if (mStmLock.isLocked()) {
                return;
            }
            // The lock is held only while the Runnable is posted. streamImpl runs later on the UI
            // thread, after the unlock in finally.
            try {
                mStmLock.lock();
                StoreActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        streamImpl(encodedJson);
                    }
                });
            } finally {
                mStmLock.unlock();
            }
        }

        @JavascriptInterface
        public void launchLclPlayer(final String contentId) {
            // reentrant保証。二重呼び出し抑制
            if (mLclLock.isLocked()) {
                return;
            }
            // As in launchStmPlayer, the lock covers only the posting step; playLocalImpl runs
            // later on the UI thread.
            try {
                mLclLock.lock();
                StoreActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        playLocalImpl(contentId);
                    }
                });
            } finally {
                mLclLock.unlock();
            }
        }

        @JavascriptInterface
        public void launchLibrary() {
            // Only login members are checked. Their store cookie must carry
            // certificate_session_id; without it an error dialog is shown and the library is not
            // opened. Other member types go straight to tappedLibrary.
            if (MemberTypeUtil.isCurrentMemberTypeLoginMember(MyApplication.getInstance())) {
                // ログイン会員の場合のみチェック
                String cookie = CookieHelper.getCookie("https://videoshop.example");
                CookieParser parser = new CookieParser(cookie);
                String certificateSessionId = parser.getValue("certificate_session_id");
                if (certificateSessionId == null) {
                    Log.e("Invalid CertificateSessionId");
                    // うまくcertificateSessionIdが取れていないので警告だす
                    StoreActivity.this.showInvalidCertificateSessionIdErrorDialog();
                    return;
                }
            }
            StoreActivity.this.tappedLibrary();
        }

        /**
         * 複数コンテンツのライセンスを一括取得する.
         * @param contentIds コンテンツIDをカンマ区切りで並べたもの
         */
        @JavascriptInterface
        public void batchLicense(String contentIds) {
            // Synchronized on this JavaKicker instance, so concurrent script calls check and start
            // the batch one at a time. LicenseManager's running flag also rejects a new batch
            // while one is already in progress.
            synchronized (this) {

                if (LicenseManager.getInstance(StoreActivity.this).isRunningBatchLicense()) {
                    // 実行中なので処理を終了
                    Log.v("batchLicense is already running.");
                    return;
                }

                // An empty or null ID string shows the bulk license failure message as a toast and
                // starts nothing.
                if (TextUtils.isEmpty(contentIds)) {
                    Log.w("batchLicense contentIds is empty.");
                    ErrorMessage errorMessage = new ErrorMessage(
                        ErrorDomain.DownloadError,
                        ErrorCategory.LicenseError,
                        ErrorReason.BulkLicenseAcquisitionFailure,
                        R.string.toast_batch_failure);
                    StoreActivity.this.showToast(errorMessage.buildMessage());
                    return;
                }
                Log.v("batchLicense. contentIds=" + contentIds);

                // ライセンスを一括取得
                LicenseManager.getInstance(StoreActivity.this).executeBatch(Arrays.asList(contentIds.split(",")));
                // 一括ライセンス取得をログに記録
                AnalyticsTracker.INSTANCE.logBatchLicense("WebView");

                // The downloaded contents screen opens right after executeBatch returns and the
                // batch is logged. A value such as "a,b,c" is split into three IDs.
                Intent intent = new Intent(StoreActivity.this, MyContentsActivity.class);
                StoreActivity.this.startActivity(intent);
                Log.v("batchLicense success.");
            }
        }

        @JavascriptInterface
        public void notifyPurchaseBook() {
            StoreActivity.this.mPresenter.purchaseBook();
        }


        @JavascriptInterface
        public void purchaseCoin(String encodedJson) {
            // The argument is URL-encoded JSON. A missing or empty coin_id, and any decode or
            // parse exception, produce the same ErrorInfo, which is sent to analytics and shown as
            // a purchase error dialog titled with its built code.
            try {
                String jsonStr = URLDecoder.decode(encodedJson, "UTF-8");
                Log.v("purchaseCoin decoded json=" + jsonStr);
                JSONObjectEx json = new JSONObjectEx(jsonStr);
                String coinId = json.optString("coin_id");
                if (coinId.isEmpty()) {
                    ErrorInfo errorInfo = new ErrorInfo(BillingErrorType.BillingError, BillingErrorStage.CoinPrepareError, ErrorCode2.CoinPurchaseRequestError, R.string.dialog_message_error_coin_error);
                    StoreActivity.this.sendBillingError(errorInfo);
                    StoreActivity.this.showPurchaseErrorDialog(errorInfo.getMessage(), errorInfo.buildCode());
                    return;
                }

                StoreActivity.this.mPresenter.purchaseCoin(coinId);
            } catch (Exception e) {
                Log.w("purchaseCoin failed. " + e);
                ErrorInfo errorInfo = new ErrorInfo(BillingErrorType.BillingError, BillingErrorStage.CoinPrepareError, ErrorCode2.CoinPurchaseRequestError, R.string.dialog_message_error_coin_error);
                StoreActivity.this.sendBillingError(errorInfo);
                StoreActivity.this.showPurchaseErrorDialog(errorInfo.getMessage(), errorInfo.buildCode());
            }
        }

        @JavascriptInterface
        public void openWebBrowser(String encodedUri) {
            // In lock task mode the external browser is not launched. Otherwise the URL is decoded
            // and opened with an ACTION_VIEW intent in a new task, and any failure is only logged.
            if (MyApplication.isInLockTaskMode(StoreActivity.this)) {
                return;
            }
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(URLDecoder.decode(encodedUri, "UTF-8")));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                StoreActivity.this.startActivity(intent);
            } catch (Exception e) {
                Log.w("openWebBrowser failed. " + e);
            }
        }

        @JavascriptInterface
        public String isCastAvailable() {
            // Returns the cast device ID chosen by the presenter straight to the calling script.
            String deviceId = StoreActivity.this.mPresenter.getDecidedCastDeviceIdByState();
            Log.v("isCastAvailable. deviceId=" + deviceId);
            return deviceId;
        }

        /**
         * ダミーのプッシュ登録/解除機能.
         * <p/>
         * 常に空文字を返す
         *
         * @return {@code pushId}と{@code oldPushId}を空文字としたJSON文字列
         */
        @JavascriptInterface
        public String isPushAvailable() {
            Log.w("isPushAvailable is unsupported, substitute empty string for JSON values");

            JSONObject object = new JSONObject();
            try {
                String pushId = "";
                String oldPushId = "";

                Log.v("isPushAvailable. NEW=" + pushId + ", OLD=" + oldPushId);

                object.put("pushId", pushId);
                object.put("oldPushId", oldPushId);
            } catch (JSONException e) {
                Log.w("isPushAvailable failed. " + e);
            }

            return object.toString();
        }

        @JavascriptInterface
        public void notifyGlobalNavigationInfo(String encodedJson) {
            try {
                // Reads dpoint, coin and dAccountID from the decoded JSON, lets the presenter
                // build a UserInfo from them, and posts it to the global navigation menu. Any
                // failure is only logged and leaves the menu as it was.
                String jsonStr = URLDecoder.decode(encodedJson, "UTF-8");
                Log.v("notifyGlobalNavigationInfo. decoded json=" + jsonStr);
                JSONObjectEx json = new JSONObjectEx(jsonStr);

                int dPoint = json.optIntEx("dpoint");
                int eCoin = json.optIntEx("coin");
                String accountId = json.optString("dAccountID");

                UserInfo userInfo = StoreActivity.this.mPresenter.notifyGlobalNavigationInfo(dPoint, eCoin, accountId);

                StoreActivity.this.mGlobalNavigation.postAccountInfoUpdate(userInfo);

            } catch (Exception e) {
                Log.w("notifyGlobalNavigationInfo failed. " + e);
            }
        }

        @JavascriptInterface
        public void restoreSubscribe() {
            StoreActivity.this.mPresenter.restoreSubscribe();
        }

        @JavascriptInterface
        public void subscribe() {
            StoreActivity.this.mPresenter.subscribe();
        }

        @JavascriptInterface
        public void launchDocumentViewer(String encodedJson) {
            try {
                // An empty contentId shows StoreException(100), and a decode or parse failure
                // shows StoreException(101). When previousWebViewUrl is absent or JSON null, the
                // page is flagged for reload, and onViewerClosed consumes that flag on return from
                // the viewer.
                String jsonStr = URLDecoder.decode(encodedJson, "UTF-8");
                Log.v("launchDocumentViewer. decoded json=" + jsonStr);
                JSONObjectEx json = new JSONObjectEx(jsonStr);

                String contentId = json.optString("contentId");
                String webViewUrl = json.optString("previousWebViewUrl");
                if (contentId.isEmpty()) {
                    StoreActivity.this.showDialog(new StoreException(100));
                    return;
                }
                if (json.isNull("previousWebViewUrl")) {
                    StoreActivity.this.shouldReloadAfterBookReadEnd = true;
                }
                StoreActivity.this.mPresenter.openContent(contentId, webViewUrl);
            } catch (Exception e) {
                Log.w("launchDocumentViewer failed. " + e);
                StoreActivity.this.showDialog(new StoreException(101));
            }
        }

        @JavascriptInterface
        public void launchSeriesDownloader(String contentId) {
            Log.v("launchSeriesDownloader is called from webView");
            // Only forwards the content ID; the checks on whether a series download may start run
            // in the presenter.
            StoreActivity.this.mPresenter.checkCanStartSeriesDownload(contentId);
        }

        private void streamImpl(String encodedJson) {
            // A decode failure is shown as StoreException(101), and a StoreException thrown by
            // VideoStarter.openVideo is shown as it is. No other exception type is caught here.
            try {
                String jsonStr = URLDecoder.decode(encodedJson, "UTF-8");
                Log.v("launchStmPlayer. decoded json=" + jsonStr);

                new VideoStarter(StoreActivity.this).openVideo(jsonStr);
                Log.v("launchStmPlayer success.");
            } catch (UnsupportedEncodingException e) {
                Log.w("launchStmPlayer failed. " + e);
                StoreActivity.this.showDialog(new StoreException(101));
            } catch (StoreException e) {
                Log.w("launchStmPlayer failed. " + e);
                StoreActivity.this.showDialog(e);
            }
        }

        /**
         * 動画ローカル再生を開始する.
         * @param contentId コンテンツID
         */
        private void playLocalImpl(String contentId) {
            // Validation failures are thrown as StoreException and shown as a dialog by the catch
            // below: an empty ID gives code 101 and an ID with no stored record gives code 4.
            try {
                if (TextUtils.isEmpty(contentId)) {
                    throw new StoreException(101, "contentId is none.", "1");
                }
                Log.v("launchLclPlayer. contentId=" + contentId);

                ContentRecord rec = Contents.findByContentId(StoreActivity.this, contentId);
                if (rec == null) {
                    throw new StoreException(4);
                }

                Intent i = new Intent(StoreActivity.this, PlayerActivity.class);
                i.putExtra("local_play", true);
                i.putExtra("via", "WebView");
                new AnalyticsTracker().trackVia("WebView");

                Playlist list = new Playlist();

                // Points the record's data source at the local MPD file path for this content
                // before the record goes into the playlist extra.
                rec.mDataSourceUrl = ContextUtils.getMpdFilePath(StoreActivity.this, rec.getContentId()).getAbsolutePath();

                list.setContent(rec);
                i.putExtra("playlist", list);
                StoreActivity.this.startActivity(i);
                Log.v("launchLclPlayer success.");
            } catch (StoreException e) {
                Log.w("launchLclPlayer failed. " + e);
                StoreActivity.this.showDialog(e);
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        mCastMediaRouter = new CastMediaRouter(this);
        final MyApplication appl = MyApplication.getInstance();

        String from = intent.getStringExtra("from");
        // A launch from recents without a "from" extra restarts through LaunchActivity and
        // finishes before any views are set up, so nothing below runs.
        if (from == null && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) > 0) {
            // 履歴から起動された場合はLaunchActivityから起動しなおす
            startActivity(new Intent(this, LaunchActivity.class));
            finish();
            return;
        }

        setLegacyContentView(R.layout.activity_store);

        final Toolbar toolbar = findViewById(R.id.store_toolbar);
        setSupportActionBar(toolbar);

        // The presenter is created before the WebView client and JavaScript bridge are attached,
        // because both call into mPresenter.
        mPresenter = new StorePresenter(this, this, this);

        showActionBarArrow();
        if (getSupportActionBar() != null) {
            showActionBarArrow();
        }

        mFooter = findViewById(R.id.button_footer);
        mWebView = findViewById(R.id.webView);
        mWebView.setListener(mCustomWebViewClient);

        // The same WebView is registered with several singletons and with the application object.
        // This happens before onLaunch issues the first load.
        WebViewQualitySetting.INSTANCE.setWebView(mWebView);
        WebViewUUIDNotification.INSTANCE.setWebView(mWebView);
        GlobalNavigationNotifier.INSTANCE.setWebView(mWebView);
        PurchaseResultSender.INSTANCE.setWebView(mWebView);
        appl.setWebView(mWebView);

        // Registered before onLaunch loads the first URL, so scripts on that page can reach
        // dAnimeStoreJk.
        mWebView.addJavascriptInterface(new JavaKicker(), "dAnimeStoreJk");

        CookieHelper.setAcceptThirdPartyCookies(mWebView);

        // Set UA after setAccept***
        final WebSettings settings = mWebView.getSettings();
        // The user agent depends on the URL. Here it is set for the launch URL before loading;
        // loadUrl and the client's onLoadUrl set it again for later URLs.
        final String url = getLaunchUrl(intent);
        settings.setUserAgentString(ContextUtils.getUserAgent(url));
        // Fixes text zoom at 100 percent, so the system font scale does not resize page text.
        settings.setTextZoom(100);

        mProgressBar = findViewById(R.id.progressBar);

        // Listens for local "CALL_TOP_URL" broadcasts, which load their TOP_URL extra; onDestroy
        // unregisters the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mTopUrlReceiver, new IntentFilter("CALL_TOP_URL"));

        onLaunch(getIntent(), false);

        mLoginManager = new LoginManager();
        mSearchTransitionUrl = new SearchUrlResolver();

        CastUtils.showPlayServicesErrorDialog(this);

        //　ダウンロードの開始
        if (DownloadService.canStartDownload()) {
            // The download service starts only when DownloadService.canStartDownload allows it.
            new AnimeDownloadServiceExecutor().execute(getApplicationContext(), new Intent(this, DownloadService.class));
        }

        // ダウンロードの再開
        DownloadableState state = new DownloadableNetworkState().getState();
        // When downloads are not currently allowed but a restart on network change is pending, the
        // shared network manager, if present, is asked to restart downloads once the network
        // changes.
        if (state != DownloadableState.DOWNLOADABLE && DownloadService.needRestartDownloadByNetworkChange()) {
            // ダウンロード可能な状態ではないが、ネットワーク変更時にダウンロードの再開が必要な場合は、リクエストを発行
            DownloadNetworkManager networkManager = DownloadNetworkManager.Companion.getShared();
            if (networkManager != null) networkManager.restartDownloadWhenNetworkChanges();
        }
        
        // リップルエフェクトの初期化
        setUpRippleEffect();

        // A session starts only on a fresh creation; recreation from a saved state keeps the
        // session already running.
        if (savedInstanceState == null) {
            // 再生成時はセッションを開始しない
            SessionTracker.startSession();
        }

        ViewGroup containerView = findViewById(R.id.popup_menu_view);
        mGlobalNavigation = GlobalNavigationController.Companion.create(containerView, this);
        mGlobalNavigation.registerEventListener(this);
        
        BadgeHub.Companion.getInstance().addListener(this);

        // Back handling runs in this order: it is ignored while a download is in progress; an open
        // popup menu is closed; otherwise the WebView steps back in its history; with no history
        // left the activity finishes unless the app is in lock task mode.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (progressCircleView != null && progressCircleView.isDownloading()) {
                    Log.v("Unable to move while downloading.");
                    return;
                }

                // メニュー表示中は閉じるのみ行う
                ViewGroup popUpMenuView = findViewById(R.id.popup_menu_view);
                if (popUpMenuView.getVisibility() == View.VISIBLE) {
                    hideOptionMenu();
                } else {
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                    } else {
                        if (!MyApplication.isInLockTaskMode(StoreActivity.this)) {
                            finish();
                        }
                    }
                }
            }
        });

        // If the WebView user agent could not be obtained earlier, an error dialog is shown once
        // setup is done.
        if (WebViewUserAgent.INSTANCE.getWebViewFailed()) {
            showWebViewVersionErrorDialog();
        }
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    /**
     * Turns a launch or new intent into the pending launch URL and headers, then loads it.
     * Cancelled launches stop first, and launches from history stop before any URL is read. A
     * "launch" source requests a history clear, and a null URL stops before loadLaunchUrl.
     */
    private void onLaunch(Intent intent, boolean isNew) {
        if (intent.getBooleanExtra(EXTRA_IS_LAUNCH_PROCESS_CANCELLED, false)) {
            return;
        }

        // アプリレビュー状態処理
        final String canStoreReviewFlag = intent.getStringExtra("canStoreReviewFlag");
        // Only a value that Boolean.parseBoolean reads as true opens the review prompt and logs
        // it. Any other value skips the prompt, but when called from onNewIntent the flag's
        // presence still ends the handling here, so the current page is kept.
        if (canStoreReviewFlag != null) {
            if (Boolean.parseBoolean(canStoreReviewFlag)) {
                new ReviewPrompter().requestReview();
                sendFAAppReview();
            }
            // onNewIntentからの呼び出しの場合はここで終了
            if (isNew) return;
        }

        // 履歴から起動された場合
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) > 0) {
            Log.w("onLaunch failed. perform form history.");
            return;
        }

        if ("launch".equals(intent.getStringExtra("from"))) {
            // launchからの起動時は履歴をクリアする
            mRequestClearHistory = true;
        }

        mLaunchUrl = getLaunchUrl(intent);

        if (mLaunchUrl == null) {
            Log.w("onLaunch failed. url is null.");
            return;
        }

        mLaunchHeaders = getExtraHeader(intent);

        loadLaunchUrl();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        onLaunch(intent, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Suspends the presenter and closes the popup menu and the in-WebView indicator, so
        // neither is still open when the user returns.
        mPresenter.suspend();
        hideOptionMenu();
        hideInnerIndicator();
    }

    /**
     * オプションメニューを表示する.
     */
    private void showOptionMenu() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup containerView = findViewById(R.id.popup_menu_view);
                mGlobalNavigation.showMenu(containerView);
            }
        });
    }

    /**
     * オプションメニューを非表示する.
     */
    private void hideOptionMenu() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup containerView = findViewById(R.id.popup_menu_view);
                mGlobalNavigation.hideMenu(containerView);
            }
        });
    }

    /**
     * Schemes are matched by prefix, so "http" already admits "https" and any scheme that begins
     * with those letters. A null Uri or an empty scheme is rejected, and transitionUrlLoading
     * hands rejected URLs to an implicit intent instead of the WebView.
     */
    private boolean isAllowScheme(Uri intentData) {
        if (intentData == null) {
            return false;
        }

        final String scheme = intentData.getScheme();

        if (TextUtils.isEmpty(scheme)) {
            return false;
        }

        // 前方一致で許可するスキームか確認
        return scheme.startsWith("http") || scheme.startsWith("https") || scheme.startsWith("danimestore");
    }

    /**
     * キャストアイコン非表示
     *
     */
    @Override
    public void hideCastIcon() {
        // Hides the cast button, then stops and drops the guidance, so a later showCastMenu can
        // build a fresh one.
        if (mMenu != null) {
            mMenu.findItem(R.id.media_route_menu_item).setVisible(false);
        }
        if (mCastGuidance != null) {
            mCastGuidance.stop();
            mCastGuidance = null;
        }
    }

    @Override
    public void hideCastMiniController() {
        if (mMiniController != null) {
            mMiniController.setVisibility(View.GONE);
        }
    }

    /**
     * キャストメニュー表示
     */
    private void showCastMenu() {
        // The cast button is set up only when the presenter reports cast available and the menu
        // exists. The guidance is created and shown only on the first successful setup, and any
        // setup exception is logged with the menu left as it is.
        if (mPresenter.isCastAvailable() && mMenu != null) {
            try {
                MenuItem item = CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), mMenu, R.id.media_route_menu_item);
                if (mCastGuidance == null) {
                    mCastGuidance = new CastGuidance(this, item);
                    mCastGuidance.show();
                }
            } catch (Exception e) {
                Log.w("failed.", e);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.onResume();
        }
        mPresenter.restart();

        final ViewGroup layoutMiniController = findViewById(R.id.layout_mini_controller);
        // The mini controller layout is inflated once per activity instance, and only when Play
        // Services can be used.
        if (CastUtils.canUsePlayServices(this) && mMiniController == null) {
            ViewInflateKt.inflate(getLayoutInflater(), R.layout.parts_minicontroller, layoutMiniController);
            mMiniController = findViewById(R.id.castMiniController);
        }

        // FAログ
        sendFAScreenView();

        // A new DrmManager's releaseDrm runs on every resume of the store screen.
        new DrmManager().releaseDrm();
    }

    @Override
    public void onStart() {
        super.onStart();
        mCastMediaRouter.onStart();
        // Clears the background flag that prepareBookActivity checks before opening the viewer;
        // onStop sets it again.
        isBackground = false;
        if (mWebView != null) {
            mWebView.onResume();
        }
        if (mCastGuidance != null) {
            mCastGuidance.start();
        }
        // On every start the presenter is started, the badge refreshed and the push agreement
        // state resent, and the presenter's viewer-launching flag is cleared.
        mPresenter.start();
        updateDownloadBadge();
        mPresenter.resendRegisterPushAgreementState();

        SessionTracker sessionTracker = new SessionTracker();
        sessionTracker.resume();

        mPresenter.clearIsLaunchingViewer();
    }

    @Override
    public void onStop() {
        // Mirrors onStart: stops the cast router, pauses the WebView and cast guidance, and stops
        // the presenter.
        mCastMediaRouter.onStop();
        super.onStop();
        isBackground = true;
        if (mWebView != null) {
            mWebView.onPause();
        }
        if (mCastGuidance != null) {
            mCastGuidance.stop();
        }
        mPresenter.stop();

    }

    @Override
    public void onDestroy() {
        // Listeners and the receiver are removed, any reading download is cancelled before the
        // presenter is destroyed, and every retained dialog is dismissed and nulled on the UI
        // thread.
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mTopUrlReceiver);
        if (mGlobalNavigation != null) {
            mGlobalNavigation.unregisterEventListener();
        }
        BadgeHub.Companion.getInstance().removeListener(this);
        if (mPresenter != null) {
            mPresenter.cancelReadingDownload();
        }
        if (mPresenter != null) {
            mPresenter.destroy();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mNetworkErrorDialog != null) {
                    mNetworkErrorDialog.dismiss();
                    mNetworkErrorDialog = null;
                }
                if (mSslErrorDialog != null) {
                    mSslErrorDialog.dismiss();
                    mSslErrorDialog = null;
                }
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }
                if (mCancelDialog != null) {
                    mCancelDialog.dismiss();
                    mCancelDialog = null;
                }
                if (mAuthErrorDialog != null) {
                    mAuthErrorDialog.dismiss();
                    mAuthErrorDialog = null;
                }
                if (mWebViewVersionErrorDialog != null) {
                    mWebViewVersionErrorDialog.dismiss();
                    mWebViewVersionErrorDialog = null;
                }
                if (mWiFiOnlyDownloadStartDialog != null) {
                    mWiFiOnlyDownloadStartDialog.dismiss();
                    mWiFiOnlyDownloadStartDialog = null;
                }
            }
        });
    }

    /**
     * ウインドウから離れるときに呼び出される.
     */
    @Override
    public void onDetachedFromWindow() {

        // The WebView is destroyed only when the activity is finishing; a detach during recreation
        // leaves it in place.
        if (isFinishing()) {
            if (mWebView != null) {
                mWebView.destroy();
                mWebView = null;
            }
        }

        super.onDetachedFromWindow();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is stored in mMenu before the cast button and download badge are set up,
        // because showCastMenu needs the menu to exist.
        getMenuInflater().inflate(R.menu.popup_menu_main, menu);
        mMenu = menu;
        showCastMenu();
        updateDownloadBadge();
        return true;
    }

    /**
     * オプションアイテム押下
     *
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The popup menu closes first for any item. Search loads the URL resolved from the current
        // page and consumes the event; home logs analytics and goes through the back dispatcher,
        // so it follows the same rules as the back key.
        hideOptionMenu();
        int id = item.getItemId();

        if (id == R.id.menu_search) {
            mPresenter.sendFAClickHeaderSearch();
            loadUrl(mSearchTransitionUrl.resolveSearchUrl(mWebView.getUrl()));
            return true;
        }
        if (id == android.R.id.home) {
            mPresenter.sendFAClickHeaderBack();
            getOnBackPressedDispatcher().onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Extraのヘッダ解析
     *
     * @param intent
     * @return HTTPリクエストヘッダ
     */
    private Map<String, String> getExtraHeader(Intent intent) {
        // Returns an empty map when the intent has no "extra_header_contentids" value. Otherwise
        // the map has one entry that carries that value in the x-danime-renewright-contents
        // header.
        Map<String, String> extraHeader = new HashMap<String, String>();
        String ext_contentIds = intent.getStringExtra("extra_header_contentids");
        if (!TextUtils.isEmpty(ext_contentIds)) {
            extraHeader.put("x-danime-renewright-contents", ext_contentIds);
        }
        return extraHeader;
    }

    /**
     * Takes the URL from the "url" extra, else from the intent data, and falls back to the page
     * launch URL when neither exists. A danimestore URI is first converted by extractLaunchUrl.
     * The result is used only if LaunchUtils.isAllowDomain accepts it; otherwise the page launch
     * URL is returned.
     */
    private String getLaunchUrl(Intent intent) {
        final String from = intent.getStringExtra("url");
        final String pageLaunchUrl = MyApplication.getPageLaunchUrl(this);

        String intentStUri = from;
        if (intentStUri == null) {
            final Uri intentData = intent.getData();
            if (intentData != null) {
                intentStUri = intentData.toString();
            }
        }

        if (intentStUri == null) {
            return pageLaunchUrl;
        }

        Uri uriStUri = Uri.parse(intentStUri);
        if (uriStUri.getScheme() != null) {
            if (uriStUri.getScheme().equals("danimestore")) {
                intentStUri = extractLaunchUrl(uriStUri);
            }
        } else {
            Log.v("uriStUri.getScheme() is null");
        }

        if (LaunchUtils.isAllowDomain(intentStUri)) {
            return intentStUri;
        } else {
            return pageLaunchUrl;
        }
    }

    /**
     * danimestoreスキームのUriから起動URLを抽出する.
     *
     * @param uriStUri 対象のUri
     * @return 起動URL
     */
    private String extractLaunchUrl(Uri uriStUri) {
        // Host "openPlayerView" builds the TV terminal URL with contentId as its partId parameter
        // and marks a TV launch. For any other host the "url" query value is taken and every other
        // query parameter is passed to HttpUtils.appendQueryToUrl; for example, parameters url, a
        // and b give the url value with a and b added. Without a url parameter the result is null.
        final String host = uriStUri.getHost();
        String ret = null;
        final String contentId = uriStUri.getQueryParameter("contentId");
        if ("openPlayerView".equals(host)) {
            final Uri storeUri = Uri.parse(AccessPoint.getUrl(R.id.url_dcmTvTerminal));
            final Uri.Builder urlBuilder = storeUri.buildUpon();
            urlBuilder.appendQueryParameter("partId", contentId);
            mIsDcmTVLaunch = true;
            ret = urlBuilder.build().toString();
        } else {
            ret = uriStUri.getQueryParameter("url");
            if (!TextUtils.isEmpty(ret)) {
                // url以外のパラメータを付与
                Set<String> paramKeys = uriStUri.getQueryParameterNames();
                Map<String, String> extraParam = new HashMap<String, String>();
                for (String key : paramKeys) {
                    if (!"url".equals(key)) {
                        extraParam.put(key, uriStUri.getQueryParameter(key));
                    }
                }
                ret = HttpUtils.appendQueryToUrl(ret, extraParam);
            }
        }
        return ret;
    }

    /**
     * TV端末再生画面のURLかを判定
     *
     * @param url 判定対象のURL
     * @return TV端末再生画面ならtrue
     */
    private boolean isDcmTVLaunchUrl(String url) {
        // A containment check, so a URL that holds the TV terminal URL plus extra query parameters
        // also counts.
        return url.contains(AccessPoint.getUrl(R.id.url_dcmTvTerminal));
    }

    /**
     * エピソード詳細画面のURLかどうかを判定する.
     *
     * @param url 判定対象のURL
     * @return 詳細画面のURLならtrue
     */
    private boolean isAnimeContentDetailUrl(String url) {
        // Also a containment check against the episode detail URL, so detail pages with any query
        // parameters match.
        return url.contains(AccessPoint.getUrl(R.id.url_episode_detail));
    }

    /**
     * 本棚画面へ遷移
     *
     */
    @Override
    public void tappedLibrary() {
        startActivity(new Intent(this, BookLibraryActivity.class));
        hideOptionMenu();
    }

    /**
     * ダウンロード画面へ遷移
     *
     */
    @Override
    public void tappedDownload() {
        startActivity(new Intent(this, MyContentsActivity.class));
        hideOptionMenu();
    }

    /**
     * キャンペーンページへのURLリクエスト
     *
     */
    @Override
    public void tappedCampaign() {
        // This and the following tapped* handlers load a fixed AccessPoint URL straight into the
        // WebView, without the per-URL user agent update and extra header that loadUrl applies,
        // then close the popup menu.
        mWebView.loadUrl(AccessPoint.getUrl(R.id.url_campaign));
        hideOptionMenu();
    }

    /**
     * ログインページへのURLリクエスト
     *
     */
    @Override
    public void tappedLogin() {
        mWebView.loadUrl(AccessPoint.getUrl(R.id.url_login));
        hideOptionMenu();
    }

    /**
     * ログインアラート描画
     */
    private void showAuthDialog() {
        // ログインアラートを二重に表示させないため
        if (mAuthErrorDialog != null && mAuthErrorDialog.isShowing()) {
            return;
        }

        if (isFinishing()) {
            return;
        }

        if (!isFinishing()) {
            // The dialog is built for and shown on the activity in front, which may be a login
            // overlay rather than this one. The full-window indicator is then hidden so it does
            // not cover the dialog.
            Activity showingActivity = MyApplication.getInstance().getShowingActivity();
            mAuthErrorDialog = mLoginManager.createAuthErrorDialog(showingActivity);
            new DialogWrapper(mAuthErrorDialog).showDialogOn(showingActivity);
            hideIndicator();
        }
    }

    /**
     * 新規会員登録ページへのURLリクエスト
     *
     */
    @Override
    public void tappedNewMember() {
        mWebView.loadUrl(AccessPoint.getUrl(R.id.url_new_member));
        hideOptionMenu();
    }

    /**
     * インフォメーションページへのURLリクエスト
     *
     */
    @Override
    public void tappedInformation() {
        mWebView.loadUrl(AccessPoint.getUrl(R.id.url_danimestore_info));
        hideOptionMenu();
    }

    /**
     * チュートリアルページへのURLリクエスト
     *
     */
    @Override
    public void tappedTutorial() {
        mWebView.loadUrl(AccessPoint.getUrl(R.id.url_tutorial));
        hideOptionMenu();
    }

    /**
     * FAQページへのURLリクエスト
     *
     */
    @Override
    public void tappedFAQ() {
        mWebView.loadUrl(AccessPoint.getUrl(R.id.url_faq));
        hideOptionMenu();
    }

    /**
     * リクエストページへのURLリクエスト
     *
     */
    @Override
    public void tappedRequest() {
        mWebView.loadUrl(AccessPoint.getUrl(R.id.url_req));
        hideOptionMenu();
    }

    /**
     * ユーザー設定ページへのURLリクエスト
     *
     */
    @Override
    public void tappedUserSetting() {
        mWebView.loadUrl(AccessPoint.getUrl(R.id.url_usersetting));
        hideOptionMenu();
    }

    /**
     * ポイント・コイン管理ページへのURLリクエスト
     */
    @Override
    public void tappedPointAndCoin() {
        mWebView.loadUrl(AccessPoint.getUrl(R.id.url_coin_manage));
        hideOptionMenu();
    }

    /**
     * ログアウト処理
     */
    @Override
    public void tappedLogout() {
        mWebView.loadUrl(AccessPoint.getUrl(R.id.url_logout));
        hideOptionMenu();
    }

    /**
     * 他の方法でのログインページへのURLリクエスト
     */
    @Override
    public void tappedOtherLogin() {
        mWebView.loadUrl(AccessPoint.getUrl(R.id.url_other_login));
        hideOptionMenu();
    }

    /**
     * リロード
     */
    @Override
    public void tappedReload() {
        // Reloads the current page in place, keeping its history, then closes the popup menu.
        mWebView.reload();
        hideOptionMenu();
    }

    /**
     * アプリケーション情報画面へ遷移
     *
     */
    @Override
    public void tappedApplicationInfo() {
        startActivity(new Intent(this, ApplicationInfoActivity.class));
        hideOptionMenu();
    }

    /**
     * アプリケーション設定
     *
     */
    @Override
    public void tappedApplicationSetting() {
        startActivity(new Intent(this, SettingsActivity.class));
        hideOptionMenu();
    }

    @Override
    public void showIndicator() {
        // The decor view is read on the calling thread, while the check and creation run on the UI
        // thread. If an indicator is already shown, the call only logs.
        final ViewGroup decorView = (ViewGroup) this.getWindow()
                .getDecorView();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mIndicatorView != null) {
                    Log.w("indicator has been already shown");
                    return;
                }
                mIndicatorView = IndicatorFactory.create(
                        StoreActivity.this, decorView);
                mIndicatorView.show();
            }
        });
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // The popup menu is closed before the configuration change is handled.
        hideOptionMenu();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void hideIndicator() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mIndicatorView == null) {
                    Log.w("indicator has been already hidden");
                    return;
                }

                mIndicatorView.hide();
                mIndicatorView = null;
            }
        });
    }

    @Override
    public void showProgressView() {
        final ViewGroup decorView = (ViewGroup) this.getWindow().getDecorView();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each call creates a new download controller and registers this activity as its
                // listener, so a cancel from the user comes back through onLoadCanceled.
                progressCircleView = new DownloadControllerFactory().create(StoreActivity.this, decorView);
                progressCircleView.setListener(StoreActivity.this);
                progressCircleView.show();
            }
        });
    }

    @Override
    public void updateProgressCircle(final int current, final int max) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Forwards current and max to the controller created by showProgressView, on the
                // UI thread.
                progressCircleView.updateProgress(current,max);
            }
        });
    }

    @Override
    public void hideProgressView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressCircleView != null) {
                    progressCircleView.hide();
                }
            }
        });
    }

    @Override
    public void onLoadCanceled() {
        // A cancel request opens a confirmation dialog instead of stopping the download at once.
        showDownloadCancelDialog();
    }

    /**
     * ダウンロードキャンセル確認ダイアログを表示する.
     */
    private void showDownloadCancelDialog() {
        if (isFinishing()) {
            Log.i("activity is finishing, do nothing");
            return;
        }
        // OK logs a forced download cancel and cancels the reading download through the presenter;
        // Cancel only dismisses. Back and outside touches cannot dismiss the dialog, because it is
        // not cancelable.
        mCancelDialog = new DialogBuilder(this)
                .setMessage(R.string.dialog_message_download_cancel)
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mPresenter.sendFAForceBookDownload("EpubBookDownloadCancel");
                        mPresenter.cancelReadingDownload();
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hideDownloadCancelDialog();
                    }
                })
                .create();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new DialogWrapper(mCancelDialog).showDialogOn(StoreActivity.this);
            }
        });
    }

    @Override
    public void hideDownloadCancelDialog() {
        // The null check runs on the calling thread, while dismissal and clearing the field run on
        // the UI thread.
        if (mCancelDialog != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCancelDialog.dismiss();
                    mCancelDialog = null;
                }
            });
        }
    }

    @Override
    public void showDialog(final StoreException e) {
        AlertDialog.Builder builder = null;
        // Dropped while another general dialog is showing or the activity is finishing. The dialog
        // content comes from the exception's own builder; creation and display run on the UI
        // thread.
        if (mDialog != null && mDialog.isShowing()) {
            return;
        }
        if (isFinishing()) {
            return;
        }
        builder = e.getBuilder(this);
        final AlertDialog.Builder b = builder;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDialog = b.create();
                new DialogWrapper(mDialog).showDialogOn( StoreActivity.this );
            }
        });
    }

    @Override
    public void showOverwriteDownloadDialog(final AnimeDownloadRequestInfo requestInfo) {
        // The listener is passed into StoreException(6, listener), so confirming that dialog
        // requests the overwrite download for the same request info.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mPresenter.requestOverwriteDownload(requestInfo);
            }
        };
        showDialog(new StoreException(6, listener));
    }

    @Override
    public void clearHistory() {
        mRequestClearHistory = true;
    }

    @Override
    public void prepareBookActivity(String contentId) {
        // In the background the viewer is not opened and only the presenter's launching flag is
        // cleared. Otherwise a light indicator covers the load; success and failure both clear the
        // flag and hide the indicator first. Success then starts the viewer, with a fade unless
        // animations are disabled, and failure shows the book error dialog.
        runOnUiThread(() -> {
            if (isBackground) {
                mPresenter.clearIsLaunchingViewer();
                return;
            }
            showLightIndicator();
            BookLoader bl = new BookLoader(contentId);
            bl.load(this, intent -> {
                onViewerLaunched();
                hideIndicator();
                if (AnimationSettings.Companion.getInstance().isAnimationDisabled()) {
                    startActivity(intent);
                } else {
                    startActivity(intent, ActivityOptions.makeCustomAnimation(this, R.anim.fade_in_enter, R.anim.fade_out_exit).toBundle());
                }
                return Unit.INSTANCE;
            }, tErr -> {
                onViewerLaunched();
                hideIndicator();
                showBookErrorDialog(tErr);
                return Unit.INSTANCE;
            }, this);
        });
    }

    @Override
    public void showBookErrorDialog(final DaniMeError error) {
        if (mDialog != null && mDialog.isShowing()) {
            return;
        }
        if (isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An expired session stores member type 0 before the dialog is built. If the error
                // returns no builder, nothing is shown.
                if (error.isSessionExpired()) {
                    MemberTypeUtil.saveMemberType(MyApplication.getInstance(), 0);
                }
                AlertDialog.Builder builder = error.createDialog(StoreActivity.this, null);
                if (builder != null) {
                    mDialog = builder.create();
                    new DialogWrapper(mDialog).showDialogOn(StoreActivity.this);
                }
            }
        });
    }

    /**
     * 証明書セッションIDが不正な場合のエラーダイアログを表示する.
     */
    public void showInvalidCertificateSessionIdErrorDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            return;
        }
        if (isFinishing()) {
            return;
        }
        // Builds a cookie error with the empty certificate session reason and shows its error code
        // as the title and its message as the body.
        DaniMeError error = new DaniMeError(ErrorCategory2.ServerError, ErrorCategory.CookieError,
                ErrorReason.EmptyCertificateSessionId,
                new ErrorMessage(R.string.dialog_message_error_invalid_certificate_session_id, null));
        final String errorMessage = error.getMessage();
        final String errorCode = error.getErrorCode();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new DialogBuilder(StoreActivity.this)
                        .setTitle(errorCode)
                        .setMessage(errorMessage)
                        .setPositiveButton(R.string.button_ok, null);
                if (builder != null) {
                    mDialog = builder.create();
                    new DialogWrapper(mDialog).showDialogOn(StoreActivity.this);
                }
            }
        });
    }

    @Override
    public void showLightIndicator() {
        final ViewGroup decorView = (ViewGroup) this.getWindow()
                .getDecorView();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shares mIndicatorView with showIndicator, so either kind blocks the other until
                // hideIndicator runs.
                if (mIndicatorView != null) {
                    Log.w("indicator has been already shown");
                    return;
                }
                mIndicatorView = IndicatorFactory.createLight(StoreActivity.this, decorView);
                mIndicatorView.show();
            }
        });
    }

    @Override
    public void showInnerIndicator() {
        // Attached to the WebView frame layout and kept in its own field, so it can be shown
        // alongside the full-window indicator. onPageStarted and onPause hide it.
        final ViewGroup decorView = findViewById(R.id.webview_frame_layout);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mInnerIndicatorView != null) {
                    Log.w("indicator has been already shown");
                    return;
                }
                mInnerIndicatorView = IndicatorFactory.create(
                        StoreActivity.this, decorView);
                mInnerIndicatorView.show();
            }
        });
    }

    @Override
    public void hideInnerIndicator() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mInnerIndicatorView == null) {
                    Log.w("indicator has been already hidden");
                    return;
                }

                mInnerIndicatorView.hide();
                mInnerIndicatorView = null;
            }
        });
    }

    @Override
    public boolean isTopStoreView() {
        return MyApplication.getInstance().isShowing(this);
    }

    @Override
    public void setProgress(boolean visible) {
        // Does nothing before the bar is found or while finishing. Hiding always goes ahead, but
        // showing is skipped while login is in progress; for example, onProgressChanged(40) during
        // login leaves the bar as it is, while onProgressChanged(100) hides it.
        if (mProgressBar == null) {
            return;
        }
        if (isFinishing()) {
            return;
        }
        if (visible && mLoginManager.isLoginInProgress()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    @Override
    public void showWiFiOnlyDownloadStartDialog(final String contentId, @NotNull final Runnable onCallback) {
        // Dropped while this dialog is already showing. The callback runs only after OK, once the
        // acceptance is logged; there is no cancel button, and outside touches do not dismiss the
        // dialog.
        if (mWiFiOnlyDownloadStartDialog != null && mWiFiOnlyDownloadStartDialog.isShowing()) {
            return;
        }

        if (isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWiFiOnlyDownloadStartDialog = new DialogBuilder(StoreActivity.this)
                        .setTitle(R.string.dialog_title_confirm)
                        .setMessage(R.string.dialog_message_confirm_download_allowed_only_wifi)
                        .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                            new AnalyticsTracker().logWifiDownloadConfirm(contentId);
                            onCallback.run();
                        })
                        .create();

                mWiFiOnlyDownloadStartDialog.setCanceledOnTouchOutside(false);
                new DialogWrapper(mWiFiOnlyDownloadStartDialog).showDialogOn(StoreActivity.this);
            }
        });
    }

    @Override
    public void showSeriesDownloadDialog(final String contentId) {
        // The message includes the current series download limit. On OK, if Wi-Fi is required, the
        // Wi-Fi confirmation comes first and the series download is requested from its callback;
        // otherwise the inner indicator is shown and the request sent at once. Acceptance is
        // logged on OK, before any Wi-Fi confirmation.
        final String title = getString(R.string.dialog_title_webview_series_download);
        final String message = getString(R.string.dialog_message_webview_series_download,
                String.valueOf(SeriesDownloadLimitCount.INSTANCE.get()));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDialog = new DialogBuilder(StoreActivity.this)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (new DownloadableNetworkState().getState() == DownloadableState.NEED_CONNECTED_TO_WIFI) {
                                    // Wi-Fi接続が必要な場合は確認後に一括ダウンロードを要求
                                    showWiFiOnlyDownloadStartDialog(contentId, () -> {
                                        showInnerIndicator();
                                        mPresenter.requestSeriesDownload(contentId);
                                    });
                                } else {
                                    showInnerIndicator();
                                    mPresenter.requestSeriesDownload(contentId);
                                }
                                new AnalyticsTracker().logSeriesDownloadAccept(contentId, "WebView");
                            }
                        })
                        .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new AnalyticsTracker().logSeriesDownloadCancel(contentId, "WebView");
                            }
                        })
                        .create();
                new DialogWrapper(mDialog).showDialogOn(StoreActivity.this);
            }
        });
    }

    @Override
    public void showPurchaseErrorDialog(@NotNull final String errorMessage, @NotNull final String errorCode) {
        if (mDialog != null && mDialog.isShowing()) {
            return;
        }
        if (isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Titled with the error code and showing the message text; OK only closes it.
                AlertDialog.Builder builder = new DialogBuilder(StoreActivity.this)
                        .setTitle(errorCode)
                        .setMessage(errorMessage)
                        .setPositiveButton(R.string.button_ok, null);
                if (builder != null) {
                    mDialog = builder.create();
                    new DialogWrapper(mDialog).showDialogOn(StoreActivity.this);
                }
            }
        });
    }

    @Override
    public void showRestoreSuccessDialog(final String forwardUrl) {
        // The dialog is not cancelable, so Close is the only way out, and it loads forwardUrl
        // through loadUrl, which ignores an empty URL.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogBuilder builder = new DialogBuilder(StoreActivity.this);
                builder.setTitle(R.string.dialog_message_purchase_restore_success_title)
                        .setMessage(R.string.dialog_message_purchase_restore_success_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.button_close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                loadUrl(forwardUrl);
                            }
                        });
                if (!isFinishing()) {
                    mDialog = builder.create();
                    new DialogWrapper(mDialog).showDialogOn(StoreActivity.this);
                }
            }
        });
    }

    @Override
    public void loadUrl(String url) {
        // Null or empty URLs are ignored. On every load the user agent is set for the target URL
        // and the extra header is rebuilt from the activity's current intent.
        if (TextUtils.isEmpty(url)) {
            Log.v("loadUrl failed. url is none.");
            return;
        }
        final String ua = ContextUtils.getUserAgent(url);
        mWebView.getSettings().setUserAgentString(ua);
        Map<String, String> extraHeader = getExtraHeader(getIntent());
        mWebView.loadUrl(url, extraHeader);
    }

    @Override
    public void notifyCastAvailability(String deviceId) {
        if (mWebView != null && mPresenter.isCastAvailable()) {
            // The script checks that dAnimeStoreJk exists and has a castAvailable function before
            // calling it with the device ID, so a page without that function takes no action.
            mWebView.loadUrl("javascript:(function (jk){jk && typeof jk.castAvailable === 'function' && jk.castAvailable('"
                    + deviceId + "')})(window.dAnimeStoreJk);");
            Log.v("castAvailable. deviceId=" + deviceId);
        }
    }


    /**
     * 起動URLを読み込む.
     */
    @Override
    public void loadLaunchUrl() {
        // ダウンロード済みコンテンツのアップデートが必要な場合はダイアログを表示
        if (checkShowDownloadContentsUpdateDialog()) {
            showDownloadContentsUpdateDialog();
        }
        // The update check above reads mLaunchUrl, so it must run before the URL is cleared here.
        // After the load the pending URL and headers are nulled, so later calls do nothing until
        // onLaunch sets a new URL.
        if (mWebView != null && mLaunchUrl != null) {
            mWebView.loadUrl(mLaunchUrl, mLaunchHeaders);
            mLaunchUrl = null;
            mLaunchHeaders = null;
        }
    }

    /**
     * ダウンロード済みコンテンツに対してアップデートがあるかチェック
     *
     * @return true - アップデート確認ダイアログを表示する, false - 表示しない
     */
    private boolean checkShowDownloadContentsUpdateDialog() {
        // The presenter decides from the pending launch URL whether an update check applies. The
        // returned list is stored in mOldContentIdList for the dialog's OK button, and the method
        // returns true only when that list is non-empty.
        if (mPresenter == null) {
            // mPresenterが初期化されていなければreturn
            return false;
        }

        // 起動URLでアップデートの必要がある場合のみ通過
        if (!mPresenter.isDownloadContentsNeedUpdate(mLaunchUrl)) {
            return false;
        }

        // アップデート対象コンテンツが存在するかチェック
        mOldContentIdList = mPresenter.getOldContentIdList();

        return mOldContentIdList != null && !mOldContentIdList.isEmpty();

    }

    /**
     * ダウンロード済みコンテンツのアップデートAlertDialog生成
     */
    private void showDownloadContentsUpdateDialog() {
        // The dialog is built and shown on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // ダウンロード済みコンテンツのアップデートダイアログ生成
                setDownloadContentsUpdateDialogBuilder(new DialogBuilder(StoreActivity.this));
            }
        });

    }

    /**
     * ダウンロード済みコンテンツのアップデートAlert生成
     * @param builder DialogBuilder
     */
    private void setDownloadContentsUpdateDialogBuilder(DialogBuilder builder) {
        // OK logs acceptance and requests download info for the stored IDs when the list is
        // non-empty. Cancel logs denial and has the presenter save the notified state as true.
        builder.setTitle(R.string.dialog_title_confirm);
        builder.setMessage(R.string.dialog_message_download_contents_update);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendFAAcceptUpdateDownloadContents();

                if (mOldContentIdList != null && !mOldContentIdList.isEmpty()) {
                    mPresenter.requestDownloadInfo(mOldContentIdList);
                }
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendFADenyUpdateDownloadContents();
                if (mPresenter != null) {
                    mPresenter.saveNotifiedDownloadInfo(true);
                }
            }
        });
        if (!isFinishing()) {
            new DialogWrapper(builder.create()).showDialogOn( StoreActivity.this );
        }
    }

    /**
     * Viewerからの復帰通知メソッド
     * @param launchUrl 未指定の場合は必要に応じてリロード、URLを指定した場合はそのURLへジャンプする
     */
    @Override
    public void onViewerClosed(@Nullable String launchUrl) {
        // A given URL is loaded. Otherwise the page reloads only if launchDocumentViewer flagged
        // it, and the flag is reset in every case so the next return from the viewer starts clean.
        if (launchUrl != null) {
            mWebView.loadUrl(launchUrl);
        } else if (shouldReloadAfterBookReadEnd) {
            mWebView.reload();
        }
        shouldReloadAfterBookReadEnd = false;
    }

    /**
     * バックグラウンドにあるかどうか
     */
    private Boolean isBackground = false;

    public void onViewerLaunched() {
        // Clears the presenter's viewer-launching flag; prepareBookActivity calls this on both the
        // success and failure paths.
        mPresenter.clearIsLaunchingViewer();
    }

    /**
     * Bookからの復帰でウェブのリロード処理を行うかどうかのフラグ
     */
    private Boolean shouldReloadAfterBookReadEnd = false;

    /**
     * WebViewのイベントを受け取る通知メソッド.
     * <p>
     * WebViewクライアントは、本メソッドを通してアクティビティイベントを通知する。
     * </p>
     */
    private final CustomStoreWebView.Client mCustomWebViewClient = new CustomStoreWebView.Client() {

        @Override
        public void onLoadStart() {
            // Refreshes the action bar title and back arrow from the WebView state as a load
            // begins.
            showActionBarArrow();
        }

        @Override
        public void updateUserInfo(int retryLimit) {
            // Passes the retry limit and the weak reference to this activity to the presenter's
            // user info update.
            mPresenter.updateUserInfo(retryLimit, mDAccountInfoUpdateDelegate);
        }

        @Override
        public void transitionUrlLoading(String newUrl, Uri parseUri) {
            // Allowed schemes load in this WebView; a danimestore URI is first converted to its
            // target URL by extractLaunchUrl. Any other scheme, such as tel or mailto, is handed
            // to MyApplication.openImplicitIntent.
            if (isAllowScheme(parseUri)) {
                if ("danimestore".equals(parseUri.getScheme())) {
                    newUrl = extractLaunchUrl(parseUri);
                }
                Log.v("shouldOverrideUrlLoading. url=[" + newUrl + "]");
                loadUrl(newUrl);
            } else {
                MyApplication.openImplicitIntent(StoreActivity.this, newUrl);
            }
        }

        @Override
        public void onLoadUrl(String url) {
            // Sets the user agent for a URL the WebView is about to load, so each URL gets its own
            // value.
            final String ua = ContextUtils.getUserAgent(url);
            mWebView.getSettings().setUserAgentString(ua);
        }

        @Override
        public void onPageFinished(String newUrl) {
            Log.v("onPageFinished. new=[" + newUrl + "], old=[" + mWebView.getUrl() + "], title=" + mWebView.getTitle());
            if (getSupportActionBar() != null) {
                showActionBarArrow();
            }
            // Reaching the TV terminal page marks a TV launch and requests a history clear. The
            // next finished page that is not that page requests another clear and resets the mark,
            // so the back key cannot return to the TV page.
            if (isDcmTVLaunchUrl(newUrl)) {
                mIsDcmTVLaunch = true;
                mRequestClearHistory = true;
            }

            if (mIsDcmTVLaunch && !isDcmTVLaunchUrl(newUrl)) {
                // TV端末再生画面から離れた
                mRequestClearHistory = true;
                mIsDcmTVLaunch = false;
            }

            // WebView上でのエピソード詳細画面の一括DLボタン表示
            if (AnimationSettings.Companion.getInstance().isSeriesDownloadAvailable() && isAnimeContentDetailUrl(newUrl)) {
                // Posted to the main looper. The script clones the element with id
                // downloadQuality, gives the clone the id seriesDownload and a new label, and
                // replaces its click handling with a call to launchSeriesDownloader using the
                // page's partId query value. The clone is inserted after the original only if no
                // seriesDownload element exists yet, so repeated page finishes add no duplicates.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl("javascript:var org = document.getElementById(\"downloadQuality\");var clone = org.cloneNode(true);clone.id = \"seriesDownload\";clone.querySelector(\"a span\").textContent = \"エピソード一括ダウンロード\";clone.querySelector(\"a\").onclick = null;clone.querySelector(\"a\").addEventListener(\"click\", function (e) {  var contentId = new URLSearchParams(window.location.search).get(\"partId\");  dAnimeStoreJk.launchSeriesDownloader(contentId);});if (!document.getElementById(\"seriesDownload\")) {  org.parentNode.insertBefore(clone, org.nextSibling);}");
                        Log.v("一括ダウンロードボタン配置javascript 実行");
                    }
                });
            }

            // WebViewの履歴クリア
            if (mRequestClearHistory) {
                // Run after the page has finished, so the page just loaded becomes the only
                // history entry.
                mWebView.clearHistory();
                mRequestClearHistory = false;
            }
            // Error dialogs are closed and the WebView shown only when this load did not fail; a
            // failed load keeps its dialog up.
            if (!mWebView.isLoadFailed()) {
                // Errorでなければエラーダイアログを消す
                showError(false, 0);
                showSslError(false, null, null, null);
            }
            // Then the progress bar is hidden, any reserved hide-menu state applied, the auth
            // dialog shown if required, the UUID sent to the page, and the viewer-launching flag
            // cleared.
            setProgress(false);
            setHideMenuSettingsOnPageFinished();
            if (mLoginManager.isAuthRequired()) {
                showAuthDialog();
            }
            mPresenter.notifyUUID();

            // ビューア起動中フラグを解除
            mPresenter.clearIsLaunchingViewer();
        }

        @Override
        public void onPageStarted(String url) {
            // The hide-menu reservation opens first, so hideMenuBar calls made while this page
            // loads are held until onPageFinished. Cookies are saved and the inner indicator
            // hidden at every page start.
            setHideMenuSettingsOnPageStarted();
            Log.v("onPageStarted. url=[" + url + "]");
            // 読み込み開始時にCookieを保存し、インジケータを消す
            CookieHelper.saveCookie();
            hideInnerIndicator();
        }

        @Override
        public void onReceivedTitle() {
            if (getSupportActionBar() != null) {
                showActionBarArrow();
            }
        }

        @Override
        public void onReceivedError(int errorCode) {
            Log.w("onReceivedError. errorCode=" + errorCode);
            // Shows the network error dialog for this code; showError suppresses repeats of a code
            // whose dialog is still showing.
            showError(true, errorCode);
        }

        @Override
        public void onReceivedSslError(SslErrorHandler handler, SslError error) {
            Log.w("onReceivedSslError.");

            // The message includes the primary SSL error code. The URL is cut to 100 characters
            // for logging, so a 150-character URL is logged as its first 100. The dialog's Close
            // button cancels the handler.
            final String errorMessage = getString(R.string.ssl_error_code_load,
                    String.valueOf(error.getPrimaryError()));
            String url = error.getUrl();
            if (url != null && url.length() > 100) {
                url = url.substring(0, 100);
            }
            // FAログ
            FADispatcher.Companion.getInstance().logSslError(errorMessage, url, "WebView");
            showSslError(true, mWebView, handler, errorMessage);
        }

        @Override
        public Dialog onSSLError(int errorCode, String url) {
            // The progress bar is hidden and the error logged. The dialog is shown on the login
            // overlay if one is in front, and is returned to the caller; its button closes the
            // overlay.
            setProgress(false);
            // FAログ
            final String errorMessage = OcspUtils.getErrorCodeWithPrefix(StoreActivity.this, errorCode);
            FADispatcher.Companion.getInstance().logSslError(errorMessage, url, "WebView");
            Dialog dialog = OcspUtils.createSSLErrorDialogBuilder(
                    getDialogShowActivity(), errorCode, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            closeLoginActivity();
                        }

                    }).create();
            showDialogOnStoreOrLogin(dialog);
            return dialog;
        }

        /**
         * ログインリクエスト.
         */
        @Override
        public void onRequestLogin(@NonNull final String requestUrl, final boolean neverReferer, final Map<String, String> referer) {
            // Login runs only when the front activity is both a LoginResultReceiveActivity and a
            // LoginIndicatorDisplay and is not finishing; the indicator is shown on that activity.
            // On success the final URL loads with the referer headers; on cancel the indicator is
            // hidden, a CANCEL_LOGIN_VIEW broadcast is sent, and the top page loads in this
            // WebView.
            final Activity activity = MyApplication.getInstance().getShowingActivity();

            // LoginResultReceiveActivityでなければログイン処理に入らない
            if (!(activity instanceof LoginResultReceiveActivity)) {
                return;
            }

            if (!(activity instanceof LoginIndicatorDisplay)) {
                return;
            }

            if (activity.isFinishing()) {
                // 終了中なら処理しない
                return;
            }

            final LoginIndicatorDisplay indicatorDisplay = (LoginIndicatorDisplay) activity;
            indicatorDisplay.showIndicator();
            mLoginManager.login(requestUrl, neverReferer, (LoginResultReceiveActivity) activity,
                    finalUrl -> handleLoginResult(indicatorDisplay, referer, finalUrl),
                    () -> {
                        indicatorDisplay.hideIndicator();
                        final String url = AccessPoint.getTopUrl();
                        Intent intent = new Intent("com.ixvano.android.intent.action.CANCEL_LOGIN_VIEW");
                        LocalBroadcastManager.getInstance(StoreActivity.this).sendBroadcast(intent);
                        mWebView.loadUrl(url);
                        return Unit.INSTANCE;
                    });
        }

        @Override
        public void onRequestLogout(@NonNull final String requestUrl, final Map<String, String> referer) {
            // The indicator covers the logout. Afterwards the request URL loads through the
            // SSL-checked path with the referer headers, and the WebView cache is cleared.
            showIndicator();
            mLoginManager.logout(() -> {
                hideIndicator();
                mWebView.loadUrlAfterSSLCheck(requestUrl, referer);
                mWebView.clearCache();
                return Unit.INSTANCE;
            });
        }

        /**
         * ログイン後の共通処理.
         *
         * @param indicatorDisplay インジケータを表示している画面
         * @param headers 読み込み時のヘッダ
         * @param finalUrl ログイン後に読み込むURL
         * @return Unit
         */
        private Unit handleLoginResult(final LoginIndicatorDisplay indicatorDisplay, final Map<String, String> headers, final String finalUrl) {
            // Hides the indicator on the activity that showed it, then loads the post-login URL
            // with the given headers in this activity's WebView.
            indicatorDisplay.hideIndicator();
            mWebView.loadUrl(finalUrl, headers);
            return Unit.INSTANCE;
        }


        @Override
        public void onLoginDetected() {
            // ログイン検出→Push登録状態の送信へ
            Log.v("user logined, attempt to send push agreement state to apl");
            // A detected login makes the presenter send the push agreement state.
            mPresenter.triggerAPLPushRequest();
        }

        @Override
        public void onProgressChanged(int newProgress) {
            // A value of 100 hides the progress bar and any other value asks to show it, subject
            // to the checks in setProgress.
            setProgress(!(newProgress == 100));
        }
    };

    private final BroadcastReceiver mTopUrlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without extras are ignored. A missing TOP_URL gives null, which loadUrl
            // ignores.
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return;
            }
            String url = bundle.getString("TOP_URL");
            loadUrl(url);

        }
    };

    /**
     * While a code is listed in mErrList, a repeated error with that code opens no second dialog,
     * and the WebView stays invisible behind the first one. Reload reloads the page, Close closes
     * any login overlay, and dismissal removes the code from the list. With visible false the
     * dialog is dismissed and the WebView shown again.
     */
    private void showError(boolean visible, final int errorCode) {

        if (visible) {
            if (!mErrList.contains(errorCode)) {
                ErrorMessage errorMessage = new ErrorMessage(ErrorDomain.WebView, ErrorCategory.PageLoadFailure, ErrorReason.NetworkError, R.string.dialog_message_error_load);
                // The message is the built error text followed by the code in parentheses with an
                // E prefix, after the code passes through MiscUtils.absIntToLong.
                final String errorMsg = errorMessage.buildMessage() + "(E" + MiscUtils.absIntToLong(errorCode) + ")";

                final AlertDialog.Builder builder = new DialogBuilder(getDialogShowActivity())
                        .setTitle(R.string.dialog_title_error_load)
                        .setMessage(errorMsg)
                        .setPositiveButton(R.string.button_reload, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mWebView.reload();
                            }
                        })
                        .setNegativeButton(R.string.button_close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                closeLoginActivity();
                            }
                        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                mErrList.remove(mErrList.indexOf(errorCode));
                                Log.v("mErrList.remove errorCode=" + errorCode);
                            }
                        });

                mNetworkErrorDialog = builder.create();
                showDialogOnStoreOrLogin(mNetworkErrorDialog);

                mErrList.add(errorCode);
                Log.v("mErrList.add errorCode=" + errorCode);
                mWebView.setVisibility(View.INVISIBLE);
            }
        } else {
            if (mNetworkErrorDialog != null) {
                mNetworkErrorDialog.dismiss();
                mNetworkErrorDialog = null;
            }
            mWebView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * WebViewVersionの取得に失敗した場合のDialogの表示.
     */
    private void showWebViewVersionErrorDialog() {
        // Dropped while this dialog is already showing or the activity is finishing. The message
        // is the built system error text followed by "(U0)".
        if (mWebViewVersionErrorDialog != null && mWebViewVersionErrorDialog.isShowing()) return;
        if (isFinishing()) return;
        ErrorMessage errorMessage = new ErrorMessage(ErrorDomain.WebView, ErrorCategory.EnvironmentError, ErrorReason.UserAgentError, R.string.dialog_message_system_error);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new DialogBuilder(StoreActivity.this)
                    .setTitle(R.string.error_title_user_agent_error)
                    .setMessage(errorMessage.buildMessage() + "(U0)")
                    .setPositiveButton(R.string.button_ok, null);

                if (builder != null) {
                    mWebViewVersionErrorDialog = builder.create();
                    new DialogWrapper(mWebViewVersionErrorDialog).showDialogOn(StoreActivity.this);
                }
            }
        });
    }

    private void showSslError(boolean visible, final WebView view, final SslErrorHandler handler, final String errorCodeResponse) {

        AlertDialog.Builder builder = null;
        // The dialog is built only when both the view and the handler are supplied. Close cancels
        // the handler, steps the WebView back and closes any login overlay. Any other call
        // dismisses and clears an existing SSL dialog.
        if (visible && view != null && handler != null) {
            ErrorMessage errorMessage = new ErrorMessage(ErrorDomain.SslError, ErrorCategory.OsSslCheckError, ErrorReason.SslRevocationErrorToast, R.string.dialog_message_ssl_error_load);
            final String errorMsg = errorMessage.buildMessage() + "(" + errorCodeResponse + ")";

            builder = new DialogBuilder(getDialogShowActivity())
                    .setTitle(R.string.dialog_title_ssl_error_load)
                    .setMessage(errorMsg)
                    .setNegativeButton(R.string.button_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                            view.goBack();
                            closeLoginActivity();
                        }
                    });

            mSslErrorDialog = builder.create();
            showDialogOnStoreOrLogin(mSslErrorDialog);
        } else {
            if (mSslErrorDialog != null) {
                mSslErrorDialog.dismiss();
                mSslErrorDialog = null;
            }
        }
    }

    /**
     * Opens the page-load window: later hideMenuByIF calls are reserved instead of applied, and
     * any earlier reservation is dropped.
     */
    private void setHideMenuSettingsOnPageStarted() {
        mMenuHandler.post(new Runnable() {
            @Override
            public void run() {
                mPageStartedToFinishedForHideMenu = true;
                mHideMenuReserved = false;
            }
        });
    }

    /**
     * Applies the reservation made during the load and closes the window. For example, if a page
     * starts, a script calls hideMenuBar(true) and the page then finishes, the menu bar hides at
     * this point; with no script call it is shown.
     */
    private void setHideMenuSettingsOnPageFinished() {
        mMenuHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPageStartedToFinishedForHideMenu) {
                    mHideMenuMode = mHideMenuReserved;
                    hideMenu(mHideMenuReserved);
                }
                mHideMenuReserved = false;
                mPageStartedToFinishedForHideMenu = false;
            }
        });
    }

    /**
     * Outside a page load the request is applied at once; during one it only replaces the
     * reservation, so the last call before onPageFinished wins.
     */
    private void hideMenuByIF(final boolean hide) {
        mMenuHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.v("hideMenuByIF. reserve=" + mPageStartedToFinishedForHideMenu + ", hide=" + hide);
                if (mPageStartedToFinishedForHideMenu) {
                    mHideMenuReserved = hide;
                } else {
                    mHideMenuMode = hide;
                    hideMenu(hide);
                }
            }
        });
    }

    /**
     * Hiding hides the action bar and slides the footer out when it is visible. Showing shows the
     * action bar, but the footer comes back only when the keyboard is hidden or the app is in
     * multi-window mode.
     */
    private void hideMenu(final boolean hide) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (hide) {
                    // 非表示
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().hide();
                    }
                    if (mFooter.getVisibility() == View.VISIBLE) {
                        final Animation anim = AnimationUtils.loadAnimation(StoreActivity.this, R.anim.slide_footer_out_fast);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation anim) {
                                mFooter.clearAnimation();
                            }
                        });
                        mFooter.startAnimation(anim);
                    }
                    mFooter.setVisibility(View.GONE);
                } else {
                    // 表示
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().show();
                    }
                    // キーボード非表示またはマルチウィンドウ時のみフッターを表示
                    if (mWebView != null) {
                        boolean isImeVisible = new WindowInsetsCompat(ViewCompat.getRootWindowInsets(mWebView)).isVisible(WindowInsetsCompat.Type.ime());
                        if (!isImeVisible || isInMultiWindowMode()) {
                            mFooter.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
    }

    @NotNull
    @Override
    public InsetsApplier createInsetsListener() {
        // Wraps the base listener. When the page has not hidden the menu, keyboard visibility
        // toggles the footer, except in multi-window mode, where it stays shown. The insets are
        // then passed to the base listener unchanged.
        InsetsApplier baseInsetsListener = super.createInsetsListener();
        return new InsetsApplier() {
            @NotNull
            @Override
            public WindowInsetsCompat onApply(@NotNull View view, @NotNull WindowInsetsCompat windowInsetsCompat, @NotNull WindowInsetsConfig windowInsetsConfig) {
                if (!mHideMenuMode) {
                    boolean isImeVisible = windowInsetsCompat.isVisible(WindowInsetsCompat.Type.ime());
                    if (!isImeVisible || isInMultiWindowMode()) {
                        showFooter();
                    } else {
                        hideFooter();
                    }
                }
                return baseInsetsListener.onApply(view, windowInsetsCompat, windowInsetsConfig);
            }
        };
    }

    @Override
    public void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uses the application context and a long duration, and runs on the UI thread
                // whatever thread calls it.
                Toast.makeText(MyApplication.getInstance(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void onClickMenu(View view) {

        // If the popup menu was open it is closed first, and scrollFlag becomes false so the
        // footer menu button only closes the menu rather than reopening it. The other buttons log
        // their event and load their fixed URL in either case.
        boolean scrollFlag = true;
        //　メニュー表示中なら閉じる
        ViewGroup containerView = findViewById(R.id.popup_menu_view);
        if (containerView.getVisibility() == View.VISIBLE) {
            hideOptionMenu();
            scrollFlag = false;
        }

        switch (view.getId()) {
            case R.id.button_top:
                mPresenter.sendFAClickFooterHome();
                mWebView.loadUrl(AccessPoint.getTopUrl());
                break;
            case R.id.button_my_page:
                mPresenter.sendFAClickFooterMyPage();
                mWebView.loadUrl(AccessPoint.getMyPageUrl());
                break;
            case R.id.button_book:
                mPresenter.sendFAClickFooterBook();
                mWebView.loadUrl(AccessPoint.getUrl(R.id.url_comic));
                break;
            case R.id.button_goods:
                mPresenter.sendFAClickFooterEcSite();
                final String ecUrl = AccessPoint.getEcSiteUrl();
                mWebView.loadUrl(ecUrl);
                break;
            case R.id.button_footer_menu:
                String state = getFADownloadBadgeState();
                mPresenter.sendFAClickFooterMenu(state);
                if (scrollFlag) {
                    toggleOptionMenu();
                }
                break;
        }
    }

    /**
     * フッターボタンのリップルエフェクトとクリック処理を設定する.
     */
    private void setUpRippleEffect() {
        // Wires each footer button to its ripple view and to onClickMenu; the buttons depend on
        // this call in onCreate to respond to taps.
        OriginalRippleEffectButton topButton = findViewById(R.id.button_top);
        topButton.setUpRippleEffect(findViewById(R.id.button_top_ripple_effect));
        topButton.setOnClickListener(this::onClickMenu);
        OriginalRippleEffectButton myPageButton = findViewById(R.id.button_my_page);
        myPageButton.setUpRippleEffect(findViewById(R.id.button_my_page_ripple_effect));
        myPageButton.setOnClickListener(this::onClickMenu);
        OriginalRippleEffectButton bookButton = findViewById(R.id.button_book);
        bookButton.setUpRippleEffect(findViewById(R.id.button_book_ripple_effect));
        bookButton.setOnClickListener(this::onClickMenu);
        OriginalRippleEffectButton goodsButton = findViewById(R.id.button_goods);
        goodsButton.setUpRippleEffect(findViewById(R.id.button_goods_ripple_effect));
        goodsButton.setOnClickListener(this::onClickMenu);
        OriginalRippleEffectButton footerMenuButton = findViewById(R.id.button_footer_menu);
        footerMenuButton.setUpRippleEffect(findViewById(R.id.button_footer_menu_ripple_effect));
        footerMenuButton.setOnClickListener(this::onClickMenu);
    }

    private void showFooter() {
        // The footer slides in only when it was hidden for the keyboard. The mini controller is
        // shown only when cast is available and the presenter allows it, animated under the same
        // condition; otherwise its animation is cleared.
        if (mIsKeyboardOn && mFooter.getVisibility() == View.GONE) {
            final Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_footer_in_fast);
            mFooter.startAnimation(anim);
            mFooter.setVisibility(View.VISIBLE);
        }

        if (mPresenter.isCastAvailable() && mMiniController != null) {
            try {
                if (mPresenter.canVisibleMiniController()) {
                    if (mIsKeyboardOn) {
                        final Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_minicontroller_in_fast);
                        mMiniController.startAnimation(anim);
                    }
                    mMiniController.setVisibility(View.VISIBLE);
                } else {
                    mMiniController.clearAnimation();
                }
            } catch (Exception e) {
                Log.w("failed.", e);
            }
        }
        mIsKeyboardOn = false;
    }

    private void hideFooter() {
        // Hides the footer and a visible mini controller without animation, and records that they
        // were hidden for the keyboard.
        if (mFooter.getVisibility() == View.VISIBLE) {
            mFooter.setVisibility(View.GONE);
        }

        if (mMiniController != null && mMiniController.getVisibility() == View.VISIBLE) {
            mMiniController.setVisibility(View.GONE);
        }

        mIsKeyboardOn = true;
    }

    /**
     * オプションメニューの表示を切り替える.
     */
    private void toggleOptionMenu() {
        // Opening the menu also refreshes its account data: from the current page URL when there
        // is one, otherwise from the login state and the cached UserInfo.
        ViewGroup containerView = findViewById(R.id.popup_menu_view);
        if (containerView.getVisibility() == View.VISIBLE) {
            hideOptionMenu();
        } else {
            showOptionMenu();
            final String urlString = mWebView.getUrl();
            if (urlString != null) {
                mGlobalNavigation.postLoadAccountForUrl(urlString);
            } else {
                mGlobalNavigation.postLoginStateUpdate();
                final UserInfo userInfo = CategoryProvider.Companion.getInstance().getUserInfo();
                mGlobalNavigation.postAccountInfoUpdate(userInfo);
            }
        }
    }

    /**
     * フッターのダウンロードボタンバッジを更新.
     * <ul>
     *     <li>実行中/待機中: 件数表示(99件超は「99+」、1桁は前後にスペースを追加)</li>
     *     <li>失敗: 失敗バッジ</li>
     *     <li>未再生: 未再生バッジ</li>
     * </ul>
     */
    private void updateDownloadBarButtonBadge(final DownloadBadgeType badgeType, final String updated) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The local GONE is in fact View.INVISIBLE, so hidden badges keep their layout
                // space.
                final int GONE = View.INVISIBLE;
                View btn_item = mFooter.findViewById(R.id.button_footer);
                // PROGRESS shows only the count text, FAILURE shows only the failure badge, UNUSE
                // shows only the unplayed badge, and any other type hides all three.
                if (badgeType == DownloadBadgeType.PROGRESS) {
                    btn_item.findViewById(R.id.badge_footer_download_unplay).setVisibility(GONE);
                    btn_item.findViewById(R.id.badge_footer_download_failure).setVisibility(GONE);
                    btn_item.findViewById(R.id.badge_footer_download_count).setVisibility(View.VISIBLE);
                    ((TextView) btn_item.findViewById(R.id.badge_footer_download_count)).setText(updated);
                } else {
                    btn_item.findViewById(R.id.badge_footer_download_count).setVisibility(GONE);
                    if (badgeType == DownloadBadgeType.FAILURE) {
                        btn_item.findViewById(R.id.badge_footer_download_unplay).setVisibility(GONE);
                        btn_item.findViewById(R.id.badge_footer_download_failure).setVisibility(View.VISIBLE);
                    } else {
                        btn_item.findViewById(R.id.badge_footer_download_failure).setVisibility(GONE);
                        if (badgeType == DownloadBadgeType.UNUSE) {
                            btn_item.findViewById(R.id.badge_footer_download_unplay).setVisibility(View.VISIBLE);
                        } else {
                            // 何もない状態
                            btn_item.findViewById(R.id.badge_footer_download_unplay).setVisibility(GONE);
                        }
                    }
                }
            }
        });
    }

    /**
     * フッターメニューのダウンロードバッジ状態をFA用の値で返す.
     */
    @NotNull
    private String getFADownloadBadgeState() {
        // The count badge wins, then failure, then unplayed: a visible count gives "2" even if
        // another badge is visible, failure gives "3", unplayed gives "1", and none gives "0".
        int BADGE_STATUS_OFF = 0;
        int BADGE_STATUS_UNPLAY = 1;
        int BADGE_STATUS_DOWNLOADING = 2;
        int BADGE_STATUS_FAILURE = 3;

        int badgeState = BADGE_STATUS_OFF;

        final View countView = findViewById(R.id.badge_footer_download_count);
        final View playView = findViewById(R.id.badge_footer_download_unplay);
        final View failureView = findViewById(R.id.badge_footer_download_failure);

        // 数字が表示されているか
        if (countView.getVisibility() == View.VISIBLE) {
            badgeState = BADGE_STATUS_DOWNLOADING;
        } else if (failureView.getVisibility() == View.VISIBLE) {
            badgeState = BADGE_STATUS_FAILURE;
        } else if (playView.getVisibility() == View.VISIBLE) {
            // 未再生表示があるか
            badgeState = BADGE_STATUS_UNPLAY;
        }
        return String.valueOf(badgeState);
    }

    @Override
    public void updateAccountInfoFromPurchaseCoin() {
        // Asks the global navigation menu to fetch account info again after a coin purchase.
        mGlobalNavigation.requestAccountInfo();
    }

    @Override
    public void updateDownloadBadge() {
        Log.v("updateDownloadBadge");
        BadgeHub.Companion badgeHub = BadgeHub.Companion;
        DownloadBadgeType badgeType = badgeHub.getInstance().getBadgeType();
        int count = badgeHub.getInstance().getTotalCount();
        String updated = "";
        // For example, a count of 150 shows "99+", 42 shows "42", and 5 shows " 5 " with padding
        // spaces.
        if (count > 99) {
            updated = "99+";
        } else {
            // 1桁の場合は前後にスペースを付与
            int digit = Integer.valueOf(count).toString().length();
            updated = Integer.valueOf(count).toString();
            if (digit == 1) {
                updated = " " + count + " ";
            }
        }
        updateDownloadBarButtonBadge(badgeType, updated);
    }

    @Override
    public void updateTotalBadge() {
        // Total badge updates go to the same download badge refresh.
        updateDownloadBadge();
    }

    @Override
    public void showDeleteBookDataDialog() {
        // Brings this activity to the front with the cancel extra, so onNewIntent leaves the
        // current page alone, and then shows the delete confirmation. OK makes the presenter
        // remove the downloaded data file, and Cancel only closes.
        Intent intent = new Intent(this, StoreActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra(EXTRA_IS_LAUNCH_PROCESS_CANCELLED, true);
        startActivity(intent);
        //次にダイアログを表示する
        mDialog = new DialogBuilder(this)
                .setTitle(R.string.dialog_title_confirm)
                .setMessage(R.string.dialog_message_delete_book_data)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mPresenter.removeDataDLFile();
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
        new DialogWrapper(mDialog).showDialogOn(this);
    }

    private void showActionBarArrow() {
        // The title is the page title, or empty when there is none. A back arrow is shown only
        // when the WebView can go back.
        String title = (mWebView != null && mWebView.getTitle() != null) ? mWebView.getTitle() : "";
        if (mWebView != null && mWebView.canGoBack()) {
            ContextUtils.showActionBarArrow(this, title);
        } else {
            ContextUtils.showActionBarNoIcon(this, title);
        }
    }

    private void closeLoginActivity() {
        // Only an activity whose exact class is OverlayLoginActivity is finished; any other front
        // activity is left open.
        Activity activity = MyApplication.getInstance().getShowingActivity();
        if (activity.getClass().equals(OverlayLoginActivity.class)) {
            Log.v("showing OverlayLoginActivity, close");
            activity.finish();
        }
    }

    private Activity getDialogShowActivity() {
        // Returns the login overlay when it is in front and not finishing, otherwise this
        // activity, so error dialogs appear over whichever screen the user is looking at.
        Activity activity = MyApplication.getInstance().getShowingActivity();
        if (activity.getClass().equals(OverlayLoginActivity.class) && !activity.isFinishing()) {
            Log.v("showing OverlayLoginActivity, return its instance");
            return activity;
        }
        Log.v("not showing SettingsNotificationLoginActivity, return this");
        return this;
    }

    private void showDialogOnStoreOrLogin(Dialog dialog) {
        // Cancelling the dialog also closes any login overlay.
        Activity activity = getDialogShowActivity();

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                closeLoginActivity();
            }
        });

        new DialogWrapper(dialog).showDialogOn( activity );
    }


    private void sendFADenyUpdateDownloadContents() {
        // Logs the network type and screen name when the user declines updating downloaded
        // contents.
        Bundle bundle = new Bundle();
        bundle.putString("network_access_info", Network.getInstance().getNetworkTypeString());
        bundle.putString("screen_name", "WebView");
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.DENY_UPDATE_DOWNLOAD_CONTENTS,
                bundle);
    }

    private void sendFAAcceptUpdateDownloadContents() {
        // Same fields as the decline event, logged when the user accepts the update.
        Bundle bundle = new Bundle();
        bundle.putString("network_access_info", Network.getInstance().getNetworkTypeString());
        bundle.putString("screen_name", "WebView");
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.ACCEPT_UPDATE_DOWNLOAD_CONTENTS,
                bundle);
    }

    private void sendFAAppReview() {
        Bundle bundle = new Bundle();
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.APP_REVIEW, bundle);
    }

    /**
     * FAログ出力（セーフヘルプに切り替え）.
     */
    private void sendFAChangeModeToSafeHelp(String safemodetype_and_result) {
        Bundle bundle = new Bundle();
        bundle.putString("safemodetype_and_result", safemodetype_and_result);
        bundle.putString("screen_name", "WebView");
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.CHANGE_TO_SAFE_HELP, bundle);
    }

    /**
     * FA画面遷移
     */
    private void sendFAScreenView() {
        final PreferenceHelper pref = new PreferenceHelper(this);

        Bundle bundle = new Bundle();
        bundle.putString("screen_name", "WebView");
        bundle.putString("screen_class", "StoreActivity");
        // is_app_reviewed is "1" when the stored isReviewed preference is true and "0" otherwise,
        // including when it was never saved.
        bundle.putString("is_app_reviewed", pref.loadBoolean("isReviewed", false) ? "1" : "0");
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.SCREEN_VIEW, bundle);
    }

    /**
     * 購入エラーのFA出力.
     */
    private void sendBillingError(ErrorInfo errorInfo) {
        // Logs a billing alert carrying the ErrorInfo's built code.
        FADispatcher.Companion.AlertErrorLogBuilder builder = new FADispatcher.Companion.AlertErrorLogBuilder(AlertConstants.ALERT_ERROR_BILLING, errorInfo.buildCode());
        FADispatcher.Companion.getInstance().logAlertError(builder.build());
    }
}
