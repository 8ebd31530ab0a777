/*
 * A WebView subclass that puts every URL load through a gate: file-scheme URLs are refused and
 * javascript URLs go straight to the WebView. Other URLs outside a remotely configured allow list
 * open in an external browser. Store auth, logout and other pages are handed to login or logout
 * callbacks, and the rest load only after an OCSP certificate check passes. Its WebViewClient and
 * WebChromeClient pass page events to the Client set by setListener and track a load-failure flag,
 * a delayed reveal of the parent view and a delayed history clear. changeMemberType compares a
 * notified member type with the saved one and reports login transitions.
 */
package com.ixvano.android.danimeapp.component;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvano.android.danimeapp.AccessPoint;
import com.ixvano.android.danimeapp.MyApplication;
import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.log.Log;
import com.ixvano.android.danimeapp.presentation.settings.WebViewQualitySetting;
import com.ixvano.android.danimeapp.presentation.store.WebViewUUIDNotification;
import com.ixvano.android.danimeapp.util.MemberTypeUtil;
import com.ixvano.android.danimeapp.util.OcspUtils;
import com.ixvano.android.danimeapp.util.PreferenceHelper;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import unnamed.LoginManager;
import unnamed.NavigationAllowList;
import unnamed.RemoteConfigKeys;

public class CustomStoreWebView extends WebView {

    /**
     * Headers passed to every listener-present load from loadUrlInternal; the map is cleared after
     * each such load, so entries apply to one load only.
     */
    private final Map<String, String> mHeader = new HashMap<>();
    private Client mListener;
    /**
     * Guards checkSSLAndLoadUrl; a call that finds it held returns without loading. It is held
     * only while OcspUtils.check is being called, not until its result arrives.
     */
    private final ReentrantLock mSSLLock = new ReentrantLock();
    /**
     * Dialog returned by Client.onSSLError; while it is showing, every further SSL-checked load is
     * dropped.
     */
    private Dialog mDialog;
    /**
     * Parent hidden by setInvisibleUntilFinishLoading; set back to null once revealed, so the next
     * hide looks up the parent again.
     */
    private ViewGroup mParentView;
    /**
     * Set by clearHistoryWhenFinishLoading and consumed by the next onPageFinished that is not
     * flagged as a redirect.
     */
    private boolean mIsClearingHistoryNeeded = false;
    /**
     * True after a main-frame load error or an SSL error; reset by loadUrlInternal, reload, goBack
     * and goForward.
     */
    private boolean mLoadFailed;

    /**
     * true : Settings画面からログインURLの読み込みを開始した場合
     * false：上記以外の場合
     */
    private boolean mIsLoadFromSettings = false;

    /**
     * Forwards engine events to mListener without null checks, so it is installed only by
     * setListener and swapped out in destroy before the listener is nulled.
     */
    private final WebViewClient mWebViewClient = new WebViewClient() {
        // リダイレクトしたか
        private boolean mIsRedirect = false;

        // Every navigation is cancelled here by returning true, and the Client decides what to
        // load. An http or https target sets mIsRedirect, so an onPageFinished arriving before the
        // next onPageStarted neither reveals the parent nor clears history.
        private boolean shouldOverrideUrlLoadingCommon(String url, Uri uri) {
            if (url.startsWith("http")) {
                mIsRedirect = true;
            }
            mListener.transitionUrlLoading(url, uri);
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldOverrideUrlLoadingCommon(request.getUrl().toString(), request.getUrl());
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            // 画像・CSSファイル読み込み時にも実行される
            mListener.onLoadStart();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // A new page start ends any redirect window opened by shouldOverrideUrlLoadingCommon.
            mIsRedirect = false;
            mListener.onPageStarted(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            WebViewQualitySetting.INSTANCE.setQuality();

            // The reveal and the pending history clear wait for a finish with no redirect flagged,
            // so the user does not see an intermediate page before the redirect target.
            if (!mIsRedirect) {
                setVisibleIfInvisible();
                if (mIsClearingHistoryNeeded) {
                    mIsClearingHistoryNeeded = false;
                    clearHistory();
                }
            }
            mListener.onPageFinished(url);
        }

        @Override
        public void onReceivedError(WebView view,
                                    WebResourceRequest request,
                                    WebResourceError error) {
            int errorCode = error.getErrorCode();
            Log.w("onReceivedError. errorCode=" + errorCode);
            // Failures of sub-resources such as images or scripts do not mark the page failed and
            // are not reported to the Client.
            if (!request.isForMainFrame()) {
                Log.v("isForMainFrame is false, ignore error.");
                return;
            }

            mLoadFailed = true;
            mListener.onReceivedError(errorCode);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.w("onReceivedSslError.");
            mLoadFailed = true;
            // The proceed or cancel decision on the handler is left to the Client.
            mListener.onReceivedSslError(handler, error);
        }
    };

    private final WebChromeClient mWebChromeClient = new WebChromeClient() {
        // ProgressChanged時にコールされる
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            mListener.onProgressChanged(newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            mListener.onReceivedTitle();
        }
    };

    private void sendAdEventPaidMigration() {
        MyApplication.getInstance().getAdvertisementManager().sendEvent("paid_migration", null);
    }

    private void sendAdEventUnpaidMigration() {
        MyApplication.getInstance().getAdvertisementManager().sendEvent("unpaid_migration", null);
    }

    /**
     * Only an INVISIBLE parent is revealed and then forgotten; a parent that is already visible,
     * or GONE, stays cached.
     */
    private void setVisibleIfInvisible() {
        if (mParentView == null) {
            return;
        }
        if (mParentView.getVisibility() == INVISIBLE) {
            mParentView.setVisibility(VISIBLE);
            mParentView = null;
        }
    }

    /**
     * Unlike the layout constructor, this one skips initializeOptions, so JavaScript and DOM
     * storage stay at WebView defaults.
     */
    public CustomStoreWebView(Context context) {
        super(context);
    }

    public CustomStoreWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor preview the settings are not touched.
        if (isInEditMode()) {
            return;
        }

        initializeOptions();
    }

    /**
     * Out-of-range types are ignored. Otherwise updateUserInfo runs on every notification, even an
     * unchanged one. Example: saved type is non-login, the notified type is a login type, and
     * mIsLoadFromSettings is false, so after saving, onLoginDetected is called.
     */
    public void changeMemberType(int notifiedType) {
        if (MemberTypeUtil.isOutOfRange(notifiedType)) {
            Log.w("notifiedType(" + notifiedType + ") is out of range, do nothing");
            return;
        }

        int previousType = MemberTypeUtil.getMemberType(getContext());
        Log.v("notifiedType = " + notifiedType + ", previousType = " + previousType);
        mListener.updateUserInfo(notifiedType);

        if (notifiedType == previousType) {
            Log.v("type is not changed, do nothing");
            return;
        }

        // Both migration checks read the saved type, so they must run before saveMemberType below
        // overwrites it.
        if (MemberTypeUtil.isCurrentMemberTypeNoAnimeMemberType(getContext())
                && MemberTypeUtil.isAnimeMemberType(notifiedType)) {
            sendAdEventPaidMigration();
        }

        if (MemberTypeUtil.isCurrentMemberTypeAnimeMemberType(getContext())
                && MemberTypeUtil.isNoAnimeMemberType(notifiedType)) {
            sendAdEventUnpaidMigration();
        }

        // A failure to renew the UUID is only logged, so the new type is still saved.
        if (MemberTypeUtil.isLoginMemberType(previousType)
                && !MemberTypeUtil.isLoginMemberType(notifiedType)) {
            // ログイン → 非ログイン
            try {
                WebViewUUIDNotification.INSTANCE.notifyUUIDWithRecreate();
            } catch (Exception e) {
                Log.e("notifyUUIDWithRecreate is fail.", e);
            }
        }

        MemberTypeUtil.saveMemberType(getContext(), notifiedType);

        // Uses previousType captured before the save, so this transition check is not affected by
        // saveMemberType.
        boolean isPreviousLoginType = MemberTypeUtil.isLoginMemberType(previousType);
        boolean isCurrentLoginType = MemberTypeUtil.isLoginMemberType(notifiedType);
        if (!isPreviousLoginType && isCurrentLoginType) {
            // 非ログイン → ログイン
            if (mIsLoadFromSettings) {
                // Settings画面からLoginしたことが検知できたのでSettings画面を閉じる
                Log.v("login from settings");
                Log.v("set mIsLoadFromSettings false");
                mIsLoadFromSettings = false;
                // Settings画面を終わらせるためにBroadcast送信
                Intent intent = new Intent("com.ixvano.android.intent.action.CLOSE_LOGIN_VIEW");
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            } else {
                Log.v("login from store");
                // STORE画面でログイン完了したことが検知できた
                mListener.onLoginDetected();
            }
        }
    }

    /**
     * Convenience overload that always includes disk files.
     */
    public void clearCache() {
        super.clearCache(true);
    }

    /**
     * ページロードが終わったのを見てhistoryをクリアする
     */
    public void clearHistoryWhenFinishLoading() {
        mIsClearingHistoryNeeded = true;
    }

    public void clearWebData() {
        clearCache(true);
        clearFormData();
        clearHistory();
        clearMatches();
        clearSslPreferences();
    }

    /**
     * mListener is nulled, and the custom clients call it unchecked, so they are replaced with a
     * plain WebViewClient and no chrome client first.
     */
    @Override
    public void destroy() {
        setWebChromeClient(null);
        setWebViewClient(new WebViewClient());
        mListener = null;
        super.destroy();
    }

    @Override
    public void goBack() {
        mLoadFailed = false;
        super.goBack();
    }

    @Override
    public void goForward() {
        mLoadFailed = false;
        super.goForward();
    }

    private void initializeOptions() {
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
    }

    public boolean isLoadFailed() {
        return mLoadFailed;
    }

    /**
     * Marks the load as coming from settings, so that a later non-login to login change broadcasts
     * a close of the login view instead of calling onLoginDetected.
     */
    public void loadLoginUrl() {
        Log.v("set mIsLoadFromSettings true");
        mIsLoadFromSettings = true;
        loadUrlInternal(AccessPoint.getUrl(R.id.url_login));
    }

    @Override
    public void loadUrl(@NonNull String url) {
        loadUrlInternal(url);
    }

    /**
     * Malformed URLs make new URL throw, and a failed startActivity throws too; both are logged
     * and the load is dropped. Allowed URLs then go through login and logout routing before the
     * SSL check.
     */
    @Override
    public void loadUrl(@NonNull String url, @NonNull Map<String, String> additionalHttpHeaders) {
        try {
            // 許可リストにないURLは外部ブラウザで開く
            String targetHost = new URL(url).getHost();
            String targetPath = new URL(url).getPath();
            // The allow list is read from remote config and parsed again on every call.
            String navigationAllowedList = RemoteConfigKeys.Companion.getInstance().getWebViewNavigationAllowedList();
            if (!new NavigationAllowList(navigationAllowedList).isAllowed(targetHost, targetPath)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
                return;
            }
        } catch (Exception e) {
            Log.w("openWebBrowser failed. " + e);
            return;
        }

        PreferenceHelper helper = new PreferenceHelper(getContext());
        // Substring matching lets these URLs match even with query strings or fragments.
        boolean isAuthUrl = url.contains("https://store.example/store/auth");
        boolean isLogoutUrl = url.contains("https://store.example/store/logout");
        boolean isOtherUrl = url.contains("https://store.example/store/other");
        boolean isLogin = LoginManager.isLoggedIn(getContext());

        // Grouped as (auth and logged out) or other, so an other-page URL asks for login even when
        // already logged in; reset tells the Client which case applies.
        if (isAuthUrl && !isLogin || isOtherUrl) {
            mListener.onRequestLogin(url, isOtherUrl, additionalHttpHeaders);
            return;
        }

        if (isLogoutUrl && isLogin) {
            mListener.onRequestLogout(url, additionalHttpHeaders);
            return;
        }

        checkSSLAndLoadUrl(url, additionalHttpHeaders);
    }

    /**
     * Lets the Client continue a load after handling login or logout, skipping the allow list and
     * the auth routing.
     */
    public void loadUrlAfterSSLCheck(@NonNull String url, Map<String,String> additionalHttpHeaders) {
        checkSSLAndLoadUrl(url, additionalHttpHeaders);
    }

    public void notifySettingsLoginClosed() {
        Log.v("set mIsLoadFromSettings false");
        mIsLoadFromSettings = false;
    }

    @Override
    public void reload() {
        mLoadFailed = false;
        super.reload();
    }

    /**
     * The view must already be attached to a ViewGroup. The parent is revealed by the next
     * onPageFinished that is not a redirect.
     */
    public void setInvisibleUntilFinishLoading() {
        if (mParentView == null) {
            mParentView = (ViewGroup) getParent();
        }
        mParentView.setVisibility(INVISIBLE);
    }

    /**
     * Installs the custom clients only here, so page events are not forwarded before a listener is
     * set.
     */
    public void setListener(Client listener) {
        mListener = listener;
        setWebChromeClient(mWebChromeClient);
        setWebViewClient(mWebViewClient);
    }

    /**
     * ReentrantLock.isLocked is true even when the current thread holds the lock, so a nested call
     * made from inside OcspUtils.check returns at once.
     */
    private void checkSSLAndLoadUrl(final String url,
                                    final Map<String, String> additionalHttpHeaders) {
        if (mSSLLock.isLocked()) {
            return;
        }

        try {
            mSSLLock.lock();

            if (mDialog != null && mDialog.isShowing()) {
                return;
            }

            OcspUtils.check(getContext(), url, new OcspUtils.OcspResultListener() {
                @Override
                public void onResult(int ocspCode) {
                    // Assumes the context is an Activity; results that arrive after it starts
                    // finishing are dropped.
                    if (((Activity) getContext()).isFinishing()) {
                        return;
                    }

                    // Code 0 means the check passed. The super call skips this class's loadUrl
                    // overrides, so the URL is not routed through the allow list and SSL check
                    // again.
                    if (ocspCode == 0) {
                        Log.v("ssl check OK, call WebView.loadUrl. url = ["
                                + url
                                + "]");
                        if (additionalHttpHeaders == null) {
                            CustomStoreWebView.super.loadUrl(url);
                        } else {
                            CustomStoreWebView.super.loadUrl(url, additionalHttpHeaders);
                        }
                    } else {
                        Log.w("ssl error. ocspCode=" + ocspCode);
                        if (mListener != null) {
                            // Stored so further loads are blocked while the error dialog shows.
                            mDialog = mListener.onSSLError(ocspCode, url);
                        }
                    }
                }
            });
        } finally {
            mSSLLock.unlock();
        }
    }

    /**
     * Example: "javascript:f()" has scheme javascript, so it skips onLoadUrl and loads directly
     * with mHeader. "/path" has a null scheme, so it calls onLoadUrl and then the two-arg loadUrl,
     * where new URL throws and the load is dropped. With no listener, the allow list and login
     * routing are skipped and the URL goes directly to the SSL check.
     */
    private void loadUrlInternal(String url) {
        Log.v("loadUrl : " + url);

        String scheme = Uri.parse(url).getScheme();
        // Because startsWith is used, any scheme beginning with "file" is refused.
        if (scheme != null && scheme.startsWith("file")) {
            Log.w("bad scheme : " + scheme);
            return;
        }

        boolean isJavascriptUrl = scheme != null && scheme.startsWith("javascript");

        mLoadFailed = false;

        if (mListener != null) {
            // The same as checking !isJavascriptUrl alone, since a null scheme is never a
            // javascript URL.
            if (scheme == null || !isJavascriptUrl) {
                mListener.onLoadUrl(url);
            }
            if (isJavascriptUrl) {
                Log.v("call WebView.loadUrl. javascript url = [" + url + "]");
                super.loadUrl(url, mHeader);
            } else {
                CustomStoreWebView.this.loadUrl(url, mHeader);
            }
            mHeader.clear();
        } else {
            checkSSLAndLoadUrl(url, null);
        }
    }

    /**
     * Store相対WebViewクライアントインターフェイス
     */
    public interface Client {
        void onLoadUrl(String urlString);

        void transitionUrlLoading(final String url, final Uri uri);

        // onload と同じタイミングで呼ばれる(画像・CSSファイル含む)
        void onLoadStart();

        void onPageStarted(final String url);
        // loadUrl,goBack/Forward,JsによるlocationChangedすべてでコールされる

        void onPageFinished(final String url);

        void onReceivedTitle();

        void onProgressChanged(int newProgress);

        void onReceivedError(int errorCode);

        void onReceivedSslError(SslErrorHandler handler, SslError error);

        /**
         * The returned dialog is kept and blocks SSL-checked loads while it is showing; it may be
         * null.
         */
        Dialog onSSLError(int ocspCode, String url);

        /**
         * reset is true when the URL is the store's other page rather than its auth page.
         */
        void onRequestLogin(@NonNull String urlString, boolean reset, Map<String, String> additionalHttpHeaders);

        void onLoginDetected();

        void onRequestLogout(@NonNull String urlString, Map<String, String> additionalHttpHeaders);

        /**
         * Called for every in-range notification, whether or not the type changed.
         */
        void updateUserInfo(int memberType);

    }
}
