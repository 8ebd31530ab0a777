/*
 * Presenter for the store web-view screen that turns view requests into work and reports results
 * back to the view. Opening a book runs a chain of steps: guard checks, an async title load, a
 * check for whether the EPUB must be downloaded, an optional download with progress, and finally
 * the viewer is prepared. Anime single and series downloads go through an AnimeDownloadDispatcher,
 * and this presenter receives their results as its listener. It also tracks Cast state, starts
 * coin and subscription purchases, and sends analytics events. Registrations come in pairs:
 * construction with destroy, start with stop, and restart with suspend.
 */
package com.ixvano.android.danimeapp.presentation.store;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixvano.android.danimeapp.MyApplication;
import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.StoreException;
import com.ixvano.android.danimeapp.book.download.SingleEpubBookDownloader;
import com.ixvano.android.danimeapp.book.library.BookLibrary;
import com.ixvano.android.danimeapp.cast.CastUtils;
import com.ixvano.android.danimeapp.cast.CommonSessionListener;
import com.ixvano.android.danimeapp.downloads.AnimeDownloadDispatcher;
import com.ixvano.android.danimeapp.downloads.AnimeDownloadFailureReason;
import com.ixvano.android.danimeapp.downloads.AnimeSeriesDownloadCheckListener;
import com.ixvano.android.danimeapp.downloads.AnimeSeriesDownloadListener;
import com.ixvano.android.danimeapp.downloads.AnimeSingleDownloadListener;
import com.ixvano.android.danimeapp.downloads.DownloadInfoUpdateThread;
import com.ixvano.android.danimeapp.downloads.DownloadableNetworkState;
import com.ixvano.android.danimeapp.downloads.DownloadableState;
import com.ixvano.android.danimeapp.downloads.Downloads;
import com.ixvano.android.danimeapp.downloads.download.AnimeDownloadInfoSearcher;
import com.ixvano.android.danimeapp.downloads.download.AnimeDownloadRequestInfo;
import com.ixvano.android.danimeapp.analytics.FADispatcher;
import com.ixvano.android.danimeapp.analytics.AnalyticsTracker;
import com.ixvano.android.danimeapp.log.Log;
import com.ixvano.android.danimeapp.push.APLPushRequestManager;
import com.ixvano.android.danimeapp.util.MemberTypeUtil;
import com.ixvano.android.danimeapp.util.PreferenceHelper;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

import unnamed.ReadingInfoCache;
import unnamed.DaniMeError;
import unnamed.AnalyticsEvent;
import unnamed.BookUpdateChecker;
import unnamed.ContentCleaner;
import unnamed.BookTitleLoader;
import unnamed.UserInfo;
import unnamed.Cancellable;
import unnamed.CategoryProvider;
import unnamed.BookPurchaser;

/**
 * Acts as its own download listener, purchase delegate and Cancellable, so dispatchers and
 * downloaders report back by calling methods of this instance.
 */
public class StorePresenter implements StoreContract.Presenter, Cancellable, StorePresenterPurchaseDelegate,
        AnimeSingleDownloadListener, AnimeSeriesDownloadListener, AnimeSeriesDownloadCheckListener {

    /**
     * Set the first time isDownloadContentsNeedUpdate returns true, so that prompt is offered at
     * most once per presenter instance.
     */
    private boolean mIsDownloadContentsUpdateChecked = false;
    @NonNull
    private final Context mContext;
    @NonNull
    private final StoreContract.ContractView mContractView;
    @NonNull
    private final Activity mActivity;

    /**
     * Replaced with a new instance on each coin, subscribe or restore request; it is only read to
     * tell whether a payment is still running.
     */
    private StorePresenterPurchase storePresenterPurchase;

    /**
     * Reacts to the local broadcast registered in the constructor by loading the "URL" extra in
     * the view; it does nothing when the intent has no extras.
     */
    private final BroadcastReceiver mPreviousUrlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle bundle = intent.getExtras();
            if (bundle != null) {
                mContractView.loadUrl(bundle.getString("URL"));
            }
        }
    };

    /**
     * Null until the async lookup in the constructor succeeds or resetCastContext finds one; every
     * Cast-related method checks for null first.
     */
    private CastContext mCastContext;
    /**
     * Updated only when the state is CONNECTED and a session with a device exists, so the last
     * device id is kept through later states.
     */
    private String mCastDeviceId;
    private int mCastState;
    /**
     * Records every new state but does not notify the view while the state is CONNECTING, so the
     * view only hears about settled states.
     */
    private final CastStateListener mCastStateListener = new CastStateListener() {
        @Override
        public void onCastStateChanged(final int newState) {
            Log.v("onCastStateChanged newState=" + newState);
            setCastState(newState);
            if (newState != CastState.CONNECTING) {
                mContractView.notifyCastAvailability(getDecidedCastDeviceIdByState());
            }
        }
    };
    private final CommonSessionListener mSessionListener = new CommonSessionListener();
    // download contents
    private final AnimeDownloadDispatcher animeDownloadDispatcher;

    /**
     * Guards against opening two books at once. It is set in openContent and cleared on each error
     * path, on cancel, or through clearIsLaunchingViewer.
     */
    private boolean isLaunchingViewer = false;

    /**
     * Uses a Handler on the main looper, so onChange and the badge update run on the UI thread. It
     * is registered in start and unregistered in stop.
     */
    private final ContentObserver mContentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean self) {
            super.onChange(self);
            mContractView.updateDownloadBadge();
        }
    };

    /**
     * Holds the downloader for the book currently being opened; a new one is created for each
     * download call, and cancelCompleted sets it back to null.
     */
    private SingleEpubBookDownloader singleEpubBookDownloader;

    /**
     * Created at most once per presenter; it is never cleared here, so later DB update requests
     * are ignored.
     */
    private DownloadInfoUpdateThread mDownloadInfoUpdateThread;

    /**
     * Only sets up Cast lookup, the broadcast receiver, the dispatcher and the update checker's
     * view. Listeners that depend on the lifecycle are added later, in start and restart.
     */
    public StorePresenter(@NonNull final Context context, @NonNull final StoreContract.ContractView contractView,
            @NonNull final Activity mainActivity) {
        mContext = context;
        mContractView = contractView;
        mActivity = mainActivity;

        // The CastContext arrives asynchronously, so Cast methods called right after construction
        // may still find it null. A failure is only logged.
        CastUtils.generateCastContext(mContext).addOnSuccessListener(castContext ->
            mCastContext = castContext
        ).addOnFailureListener(error ->
            Log.w("cannot generate CastContext, error = " + error)
        );

        // Must be balanced by destroy, which unregisters this same receiver instance.
        LocalBroadcastManager.getInstance(context).registerReceiver(mPreviousUrlReceiver,
                new IntentFilter("CALL_PREVIOUS_URL"));

        // download contents
        animeDownloadDispatcher = new AnimeDownloadDispatcher(context);

        // Points the shared BookUpdateChecker singleton at this view, so later background updates
        // run from start report to it.
        BookUpdateChecker.Companion.getInstance().setView(contractView);

    }

    /**
     * Decides whether the EPUB for contentId must be fetched before the viewer is prepared. Each
     * outcome is a callback: download with progress, go straight to the viewer, or show an error
     * and clear isLaunchingViewer.
     */
    private void download(String contentId, String url) {
        singleEpubBookDownloader = new SingleEpubBookDownloader(contentId);

        // Runs only when a download is needed. The analytics call inside reads the content id from
        // singleEpubBookDownloader, which was assigned just above.
        Function0<Unit> onNeedDownload = () -> {

            sendFAForceBookDownload("EpubBookDownload");

            mContractView.showProgressView();

            Function2<Integer, Integer, Unit> progressCallback = (nowDownloadSize, totalSize) -> {
                // The sizes arrive as boxed Integers, so they are checked for null before being
                // unboxed into updateProgressCircle.
                if(nowDownloadSize != null && totalSize != null) {
                    mContractView.updateProgressCircle(nowDownloadSize, totalSize);
                }
                return Unit.INSTANCE;
            };

            // On success the cancel dialog and progress view are closed before the viewer is
            // prepared. isLaunchingViewer stays true here.
            Function0<Unit> completedCallback = () -> {
                mContractView.hideDownloadCancelDialog();
                mContractView.hideProgressView();

                mContractView.prepareBookActivity(contentId);
                return Unit.INSTANCE;
            };

            // Clears isLaunchingViewer so the user can try to open a book again, and sends an
            // extra analytics event when the error reports a rogue device.
            Function1<DaniMeError, Unit> errorCallback = (daniMeError) -> {
                mContractView.hideDownloadCancelDialog();
                mContractView.hideProgressView();

                mContractView.showBookErrorDialog(daniMeError);
                isLaunchingViewer = false;
                if (daniMeError.isRogueDevice()) {
                    sendFADownloadRootJailbreakDetection(contentId);
                }
                return Unit.INSTANCE;
            };

            singleEpubBookDownloader.start(progressCallback, completedCallback, errorCallback);
            return Unit.INSTANCE;
        };

        // No download is needed, so the viewer is prepared at once without any progress UI.
        Function0<Unit> onNotNeedDownload = () -> {
            mContractView.prepareBookActivity(contentId);
            return Unit.INSTANCE;
        };

        // A no-signal error only shows a toast; any other error gets the full book error dialog.
        // Both paths release the launch guard.
        Function1<DaniMeError, Unit> onError = (daniMeError) -> {
            if (daniMeError.isNoSignal()) {
                mContractView.showToast(daniMeError.getMessage());
            } else {
                mContractView.showBookErrorDialog(daniMeError);
            }
            isLaunchingViewer = false;
            return Unit.INSTANCE;
        };

        // The three callbacks above are passed in this order: needs download, does not need
        // download, error.
        singleEpubBookDownloader.checkNeedDownload(onNeedDownload, onNotNeedDownload, onError);

        // Called right after checkNeedDownload returns rather than from any of its callbacks, so
        // the web view reloads the given URL whatever the check's outcome.
        sendPreviousUrl(url);

    }

    /**
     * APLへの通知設定の送信が必要か判断する。
     * @return Boolean true:API連携する。false:API連携しない。
     */
    private boolean isAPLPushSendNeeded() {
        // Decided entirely by APLPushRequestManager for this context; the method only adds logging
        // around that answer.
        if (APLPushRequestManager.getInstance().isNoticeSettingResendNeeded(mContext)) {
            Log.v("sending agreement state (true) is needed, send agreement state (true)");
            return true;
        } else {
            Log.v("don't need to send to apl, do nothing");
        }

        return false;
    }

    /**
     * 課金処理中かどうかチェックする
     * @return 課金処理中ならtrue、処理中ではないならfalse
     */
    private boolean isPaymentProcessing() {
        // インスタンスが生成されていない場合は課金処理中ではない
        if (storePresenterPurchase != null) {
            return storePresenterPurchase.isPaymentProcessing();
        }
        return false;
    }

    /**
     * APLへの通知設定の再送が必要か判断する。
     * @return Boolean true:API連携する。false:API連携しない。
     */
    private boolean isResendAPLPushSend() {
        // Uses the same manager check as isAPLPushSendNeeded, with a different log message for the
        // "no resend" case.
        if (APLPushRequestManager.getInstance().isNoticeSettingResendNeeded(mContext)) {
            Log.v("sending agreement state (true) is needed, send agreement state (true)");
            return true;
        } else {
            Log.v("don't need to resend to apl, do nothing");
        }

        return false;
    }

    /**
     * Looks up the CastContext again through CastUtils and replaces whatever the async constructor
     * lookup stored. The view is notified at the end on both branches.
     */
    private void resetCastContext() {
        // CastContextを取得しなおす
        mCastContext = CastUtils.getCastContext();

        // CastContextが取得できなかった場合、Cast機能を一旦無効化する
        if (mCastContext != null) {
            // These listener registrations are undone in suspend; restart calls this method again
            // to re-add them.
            mCastContext.addCastStateListener(mCastStateListener);
            mCastContext.getSessionManager().addSessionManagerListener(
                    mSessionListener, CastSession.class);
            // Reads the current state at once, so mCastState and mCastDeviceId are correct without
            // waiting for the next state-change event.
            setCastState(mCastContext.getCastState());
        } else {
            mContractView.hideCastIcon();
            mContractView.hideCastMiniController();
        }

        // キャストの接続状態を最新にする
        mContractView.notifyCastAvailability(getDecidedCastDeviceIdByState());
    }

    /**
     * Builds its event bundle with a fresh AnalyticsTracker's uuid, the content id and the fixed
     * screen name "WebView".
     */
    private void sendFADownloadRootJailbreakDetection(String contentId) {

        AnalyticsTracker analyticsTracker = new AnalyticsTracker();

        Bundle bundle = new Bundle();
        bundle.putString("content_id", contentId);
        bundle.putString("uuid", analyticsTracker.getUuid());
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "WebView");

        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.DOWNLOAD_ROOT_JAILBREAK_DETECTION, bundle);
    }

    /**
     * Does nothing for a null or empty url. Otherwise the web view's history is cleared before
     * loading, so back navigation does not return to earlier pages.
     */
    private void sendPreviousUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Posted to the UI thread because this can run from downloader callbacks whose thread is
        // not fixed here.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                mContractView.clearHistory();
                mContractView.loadUrl(url);
            }
        });
    }

    /**
     * For example, CONNECTED with a session whose device id is "d1" stores "d1". A later
     * NOT_CONNECTED only changes mCastState and leaves "d1" in place.
     */
    private void setCastState(final int castState) {
        mCastState = castState;
        if (mCastContext != null && castState == CastState.CONNECTED) {
            CastSession castSession = mCastContext.getSessionManager().getCurrentCastSession();
            if ((castSession != null) && (castSession.getCastDevice() != null)) {
                mCastDeviceId = castSession.getCastDevice().getDeviceId();
            }
        }

    }
    /**
     * True only when a Cast session exists, it has a remote media client, and that client's player
     * state is above idle (for example playing, paused or buffering).
     */
    @Override
    public boolean canVisibleMiniController() {
        if (mCastContext == null){
            return false;
        }

        CastSession session = mCastContext.getSessionManager().getCurrentCastSession();

        return (session != null) && (
                (session.getRemoteMediaClient() != null)
                        && (session.getRemoteMediaClient().getPlayerState() > MediaStatus.PLAYER_STATE_IDLE)
        );
    }

    /**
     * Hides the progress view and drops the downloader, so a later openContent call creates a
     * fresh one.
     */
    @Override
    public void cancelCompleted(){

        mContractView.hideProgressView();

        singleEpubBookDownloader = null;
    }

    /**
     * The launch guard is cleared even when no downloader exists. The presenter is passed in a
     * WeakReference, so the cancel request does not hold it strongly.
     */
    @Override
    public void cancelReadingDownload() {
        isLaunchingViewer = false;

       if (singleEpubBookDownloader != null) {
            WeakReference weakReference = new WeakReference(this);
            singleEpubBookDownloader.cancel(weakReference);
       }

    }

    /**
     * The dispatcher reports back through the AnimeSeriesDownloadCheckListener methods this class
     * implements.
     */
    @Override
    public void checkCanStartSeriesDownload(String viewerUrl) {
        animeDownloadDispatcher.checkCanStartFromThis(viewerUrl, this);
    }

    @Override
    public void clearIsLaunchingViewer() {
        isLaunchingViewer = false;
    }

    /**
     * Counterpart of the receiver registration in the constructor; it leaves the cast and
     * content-observer registrations to suspend and stop.
     */
    @Override
    public void destroy() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mPreviousUrlReceiver);
    }

    @NonNull
    @Override
    public String getDecidedCastDeviceIdByState() {
        // キャストの状況に応じて、使用するDeviceIdを選定する
        return mCastContext != null
                ? CastUtils.getDecidedCastDeviceIdByState(mCastState, mCastDeviceId)
                : "";  // 空文字返すようにする
    }

    /**
     * Builds a new searcher on every call and returns its list of content ids as is.
     */
    @Override
    public ArrayList<String> getOldContentIdList() {
        AnimeDownloadInfoSearcher animeDownloadInfoSearcher = new AnimeDownloadInfoSearcher();
        return animeDownloadInfoSearcher.getOldContentIdList();
    }

    /**
     * Turns off the progress shown by the purchase methods and by other callers of
     * setProgress(true).
     */
    @Override
    public void hideIndicator() {
        mContractView.setProgress(false);
    }

    /**
     * Reports only whether a CastContext has been obtained, not whether a device is connected.
     */
    @Override
    public boolean isCastAvailable() {
        return this.mCastContext != null;
    }

    /**
     * 前回アプリのダウンロードコンテンツ更新判定
     *
     * @param launchUrl アプリ起動URL
     * @return true:更新が必要、false:更新が不要
     */
    @Override
    public boolean isDownloadContentsNeedUpdate(String launchUrl) {
        // Any state other than DOWNLOADABLE, such as no network, ends the check with false before
        // any flag or preference is touched.
        DownloadableNetworkState downloadableNetworkState = new DownloadableNetworkState();
        if (downloadableNetworkState.getState() != DownloadableState.DOWNLOADABLE) {
            return false;
        }

        // Only the app's page launch URL can trigger the prompt; a null or different URL always
        // gives false.
        if (launchUrl != null && launchUrl.equals(MyApplication.getPageLaunchUrl(mContext))) {
            if (mIsDownloadContentsUpdateChecked) {
                Log.v("already checked");
                return false;
            }
            PreferenceHelper preferenceHelper = new PreferenceHelper(mContext);
            // The key is present once saveNotifiedDownloadInfo has run with any value, so a stored
            // true or false both suppress the prompt.
            if (preferenceHelper.contains("isNotifiedDownloadInfo")) {
                Log.v("already accepted or denied at previous launch");
                return false;
            }
            // For example, the first call with the launch URL and no saved key returns true; a
            // second call on the same presenter returns false through the flag.
            mIsDownloadContentsUpdateChecked = true;
            return true;
        }
        return false;
    }

    /**
     * Skips an empty URL string and otherwise loads it on the UI thread without clearing the
     * history, unlike sendPreviousUrl.
     */
    @Override
    public void loadChangeTypeUrl(@NotNull final URL audienceUrl) {
        final String forwardUrl = audienceUrl.toString();
        if (forwardUrl.isEmpty()) return;
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                mContractView.loadUrl(forwardUrl);
            }
        });
    }

    /**
     * Forwards the navigation values to the shared UserInfo and returns what its update call gives
     * back.
     */
    @Override
    public UserInfo notifyGlobalNavigationInfo(int audienceType, int bookshelfMaxCount, String userStatus){
        return CategoryProvider.Companion.getInstance()
                .getUserInfo().update(audienceType, bookshelfMaxCount, userStatus);
    }
    /**
     * Any exception from the first-boot UUID notification is logged and swallowed, so it never
     * reaches the caller.
     */
    @Override
    public void notifyUUID() {
        try {
            WebViewUUIDNotification.INSTANCE.notifyUUIDFirstBoot();
        } catch (Exception e) {
            Log.e("notifyUUIDFirstBoot failed.", e);
        }
    }

    /**
     * Listener callback that shows the reason's message as a toast and changes no indicator.
     */
    @Override
    public void onFailed(@NotNull AnimeDownloadFailureReason failureReason) {

        mContractView.showToast(failureReason.getMessage());
    }

    /**
     * Series download callback. It hides the inner indicator and shows the same "download started"
     * toast that onStarted uses.
     */
    @Override
    public void onFinished() {

        Log.v("DownloadSeries onFinished");

        mContractView.hideInnerIndicator();
        mContractView.showToast(mContext.getString(R.string.toast_download_start));
    }

    @Override
    public void onNoEpisodes() {

        Log.v("DownloadSeries onNoEpisodes");
        mContractView.hideInnerIndicator();
        mContractView.showToast(mContext.getString(R.string.toast_message_series_downloaded));
    }

    @Override
    public void onRequestNetworkConfirmation(@NotNull String message, @NotNull Runnable advanced) {
        mContractView.showWiFiOnlyDownloadStartDialog(message, advanced);
    }

    @Override
    public void onRequestOverwriteConfirmation(@NotNull AnimeDownloadRequestInfo requestInfo) {
        mContractView.showOverwriteDownloadDialog(requestInfo);
    }

    @Override
    public void onSeriesDownloadCancelled() {

        Log.v("DownloadSeries onSeriesDownloadCancelled");
        mContractView.hideInnerIndicator();
    }

    /**
     * Logs the reason's enum name and shows its message; the inner indicator is hidden as on every
     * other series outcome.
     */
    @Override
    public void onSeriesDownloadFailed(@NotNull AnimeDownloadFailureReason failureReason) {

        Log.w("DownloadSeries failed. " + failureReason.name());
        mContractView.hideInnerIndicator();
        mContractView.showToast(failureReason.getMessage());
    }

    @Override
    public void onSingleDownloadFailed(@NotNull AnimeDownloadFailureReason failureReason) {

        // Converts to a StoreException to get a message resolved with the context, unlike the
        // series failure path, which reads the reason's message directly.
        StoreException storeException = failureReason.toStoreException();
        Log.w("DownloadSingle failed. " + storeException);
        mContractView.showToast(storeException.getMessage(mContext));
    }

    @Override
    public void onStarted() {

        mContractView.showToast(mContext.getString(R.string.toast_download_start));
    }

    @Override
    public void onSucceeded(@NotNull String contentTitle) {
        mContractView.showSeriesDownloadDialog(contentTitle);
    }

    /**
     * Three guards run in order before any work: a launch already in progress, a cached reading
     * error, and a non-login member type. Each returns without setting the launch guard.
     */
    @Override
    public void openContent(String contentId, String url) {

        if (isLaunchingViewer) {
            Log.v("failed open " + contentId + ",  because conflict opening book transaction.");
            return;
        }

        DaniMeError daniMeError = new ReadingInfoCache().checkError();
        if (daniMeError != null) {
            mContractView.showBookErrorDialog(daniMeError);
            return;
        }

        if (!MemberTypeUtil.isCurrentMemberTypeLoginMember(mContext)) {
            Log.v("failed open " + contentId + ", because not login in the app");
            mContractView.showToast(mContext.getString(R.string.toast_message_error_need_login));
            return;
        }
        // Set before the async title load, so taps that arrive while it runs are rejected by the
        // first guard.
        isLaunchingViewer = true;
        mContractView.showLightIndicator();
        BookTitleLoader bookTitleLoader = new BookTitleLoader(contentId);
        // The first lambda handles a successful title load and moves on to download; the second
        // shows the load error and releases the guard.
        bookTitleLoader.loadTitleDataAsync(
                () -> {
                    mContractView.hideIndicator();

                    download(contentId, url);

                    return Unit.INSTANCE;
                },
                (loadError) -> {
                    mContractView.hideIndicator();
                    mContractView.showBookErrorDialog(loadError);
                    isLaunchingViewer = false;
                    return Unit.INSTANCE;
                });
    }

    /**
     * Passes the shared BookLibrary weakly to the purchaser and then tells UserInfo a book was
     * purchased, without waiting for the purchase result.
     */
    @Override
    public void purchaseBook() {
        BookPurchaser bookPurchaser = new BookPurchaser();
        bookPurchaser.purchase(new WeakReference<>(BookLibrary.Companion.getInstance()));
        CategoryProvider.Companion.getInstance().getUserInfo().onPurchaseBook();
    }

    @Override
    /**
     * ChromeCastとの再接続を行い、Cast機能を再度有効にする
     *
     */
    public void reconnectCast() {

        // 前回のキャスト接続を強制的に切断する
        CastContext castContext = CastUtils.getCastContext();
        // Ending the session with true also asks the receiver to stop casting. When no CastContext
        // exists this step is skipped, but the reset still runs.
        if (castContext != null) {
            castContext.getSessionManager().endCurrentSession(true);
        }

        resetCastContext();
    }

    /**
     * コイン購入決済処理
     */
    @Override
    public void purchaseCoin(String extend) {
        // Returns without any UI change while a purchase is running, so a second tap cannot start
        // a parallel payment.
        if (isPaymentProcessing()) return;
        mContractView.setProgress(true);
        // A new purchase object is created for each request, with this presenter as its delegate
        // for errors and results.
        storePresenterPurchase = new StorePresenterPurchase(this);
        storePresenterPurchase.purchaseCoin(extend, mActivity);
    }

    @Override
    public void removeDataDLFile() {
        ContentCleaner contentCleaner = new ContentCleaner() ;
        contentCleaner.clean();
    }

    /**
     * 単一コンテンツのダウンロードを要求する
     */
    @Override
    public void requestDownload(String anchorUrl) {

        animeDownloadDispatcher.downloadSingle(anchorUrl, this);
    }

    /**
     * Uses a listener that saves true for the notified-info preference once the DB update
     * succeeds, which also stops isDownloadContentsNeedUpdate from prompting again.
     */
    @Override
    public void requestDownloadInfo(ArrayList<String> contentIdList) {
        requestDownloadInfo(contentIdList, new DownloadInfoUpdateThread.OnDBUpdateCompleteListener() {
            @Override
            public void onSuccess() {

                saveNotifiedDownloadInfo(true);
            }
        });
    }

    /**
     * ダウンロードコンテンツのDB状態を更新する
     *
     * @param contentIdList 更新対象コンテンツIDのリスト
     * @param listener 完了通知を受けるリスナ
     */
    private void requestDownloadInfo(final ArrayList<String> contentIdList, final DownloadInfoUpdateThread.OnDBUpdateCompleteListener listener) {
        // Only the first call creates and starts a thread; later calls, even with different ids,
        // do nothing.
        if (mDownloadInfoUpdateThread == null) {
            mDownloadInfoUpdateThread = new DownloadInfoUpdateThread(mContext, contentIdList, listener);
            mDownloadInfoUpdateThread.start();
        }
    }

    /**
     * シリーズ一括ダウンロードを要求する
     */
    @Override
    public void requestSeriesDownload(String anchorUrl) {
        // Passes "WebView" as the screen name, matching the value used in this class's analytics
        // bundles.
        animeDownloadDispatcher.downloadSeries(anchorUrl, this, "WebView");
    }

    /**
     * Registers the agreement state as true only when the manager says a resend is needed; the
     * null argument is passed through unchanged.
     */
    @Override
    public void resendRegisterPushAgreementState() {
        if (isResendAPLPushSend()) {
            APLPushRequestManager.getInstance().registerPushAgreementState(mContext, true, null);
        }
    }

    @Override
    public void restart() {
        resetCastContext();
    }

    /**
     * Uses the same processing guard and progress handling as purchaseCoin, but starts a
     * subscription restore instead.
     */
    @Override
    public void restoreSubscribe() {

        if (isPaymentProcessing()) return;
        mContractView.setProgress(true);
        storePresenterPurchase = new StorePresenterPurchase(this);
        storePresenterPurchase.subscribeRestore(mActivity);
    }

    /**
     * Stores the flag under "isNotifiedDownloadInfo"; isDownloadContentsNeedUpdate checks only
     * whether this key exists.
     */
    @Override
    public void saveNotifiedDownloadInfo(boolean isNotified) {
        PreferenceHelper preferenceHelper = new PreferenceHelper(mContext);
        preferenceHelper.save("isNotifiedDownloadInfo", isNotified);
    }

    /**
     * Each footer and header event below sends a bundle with only the "WebView" screen name; the
     * menu event adds the badge state.
     */
    @Override
    public void sendFAClickFooterBook() {

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "WebView");

        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.CLICK_FOOTER_BOOK, bundle);
    }

    @Override
    public void sendFAClickFooterEcSite() {

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "WebView");

        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.CLICK_FOOTER_EC_SITE, bundle);
    }

    @Override
    public void sendFAClickFooterHome() {

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "WebView");

        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.CLICK_FOOTER_HOME, bundle);
    }

    @Override
    public void sendFAClickFooterMenu(String badgeState) {

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "WebView");
        bundle.putString("badge_state", badgeState);

        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.CLICK_FOOTER_MENU, bundle);
    }

    @Override
    public void sendFAClickFooterMyPage() {

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "WebView");

        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.CLICK_FOOTER_MY_PAGE, bundle);
    }

    @Override
    public void sendFAClickHeaderBack() {

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "WebView");

        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.CLICK_HEADER_BACK, bundle);
    }

    @Override
    public void sendFAClickHeaderSearch() {

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "WebView");

        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.CLICK_HEADER_SEARCH, bundle);
    }

    /**
     * Reads the content id from singleEpubBookDownloader, so it needs a downloader to be set, as
     * it is when download calls it.
     */
    @Override
    public void sendFAForceBookDownload(String information) {

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "WebView");
        bundle.putString("epub_book_download_information", information);
        bundle.putString("content_id", singleEpubBookDownloader.getContentId());

        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.FORCE_BOOK_DOWNLOAD, bundle);
    }

    @Override
    public void showPurchaseErrorDialog(@NotNull String title, @NotNull String message) {
        mContractView.showPurchaseErrorDialog(title, message);
    }

    /**
     * The view takes a String, so the URL is converted with toString before being passed on.
     */
    @Override
    public void showRestoreSuccessDialog(@NotNull URL redirectUrl) {
        mContractView.showRestoreSuccessDialog(redirectUrl.toString());
    }

    /**
     * Retries a single download after the user confirms the overwrite prompt raised in
     * onRequestOverwriteConfirmation.
     */
    @Override
    public void requestOverwriteDownload(AnimeDownloadRequestInfo requestInfo) {
        animeDownloadDispatcher.overwriteDownloadSingle(requestInfo, this);
    }

    /**
     * リスナ登録
     */
    @Override
    public void start() {
        // Passing true also reports changes to URIs under Downloads.CONTENT_URI, so changes to any
        // download row refresh the badge.
        mContext.getContentResolver().registerContentObserver(
                Downloads.CONTENT_URI, true, mContentObserver);
        BookUpdateChecker.Companion.getInstance().runBackgroundUpdate();
    }

    /**
     * リスナ登録解除
     */
    @Override
    public void stop() {
        // Unregisters the observer added in start and lets UserInfo react to the stop.
        mContext.getContentResolver().unregisterContentObserver(mContentObserver);

        CategoryProvider.Companion.getInstance().getUserInfo().onStop();
    }

    /**
     * Same guard and progress handling as the other purchase entry points, starting a new
     * subscription through the activity.
     */
    @Override
    public void subscribe() {
        if (isPaymentProcessing()) return;

        mContractView.setProgress(true);
        storePresenterPurchase = new StorePresenterPurchase(this);
        storePresenterPurchase.subscribe(mActivity);
    }

    /**
     * Removes exactly the listeners resetCastContext added; when no CastContext was ever found
     * there is nothing to remove.
     */
    @Override
    public void suspend() {
        if (mCastContext != null) {
            mCastContext.removeCastStateListener(mCastStateListener);
            mCastContext.getSessionManager().removeSessionManagerListener(
                    mSessionListener, CastSession.class);
        }
    }

    /**
     * Same flow as resendRegisterPushAgreementState but decided by isAPLPushSendNeeded, which logs
     * a different message.
     */
    @Override
    public void triggerAPLPushRequest() {
        if (isAPLPushSendNeeded()) {
            APLPushRequestManager.getInstance().registerPushAgreementState(mContext, true, null);
        }
    }

    /**
     * UserInfo is updated before the view refreshes its account info, so the refresh sees the new
     * purchase.
     */
    @Override
    public void updatePurchaseCoin() {
        CategoryProvider.Companion.getInstance().getUserInfo().onPurchaseCoin();
        mContractView.updateAccountInfoFromPurchaseCoin();
    }

    /**
     * Passes the dialog listener and the shared BookLibrary as weak references into UserInfo's
     * login handling.
     */
    @Override
    public void updateUserInfo(final int type, final WeakReference<UserInfo.DeleteDialogListener> weakReference) {
        CategoryProvider.Companion.getInstance().getUserInfo().onLogin(type, weakReference, new WeakReference<>(BookLibrary.Companion.getInstance()));
    }
}
