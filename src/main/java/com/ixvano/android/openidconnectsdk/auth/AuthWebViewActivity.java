/*
 * Shows the authorization page in an embedded WebView and watches its navigations for the end of
 * the flow. processAuthUrl decides each intercepted URL: one beginning with redirectUri, or any
 * non-https URL, is handed to RedirectActivity as intent data instead of being loaded, the latter
 * rewritten to redirectUri with error=invalid_scheme. redirectUri is the state the lifecycle must
 * keep: it comes from the intent on first start, and onSaveInstanceState stores it beside the
 * WebView history so onCreate can restore both after recreation. Back steps through page history
 * before closing; the close icon and any SSL error close at once.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.webkit.WebViewAssetLoader;

import unnamed.AppLogger;
import unnamed.BrowserUtils;
import com.ixvano.android.danimeapp.R;

/**
 * 認証処理を行うWebViewActivity
 *
 */
public class AuthWebViewActivity extends Activity {
    public WebView webView;
    /**
     * Prefix that marks the end of the flow; processAuthUrl compares intercepted URLs against it,
     * so onCreate finishes rather than load or restore a page while it is empty.
     */
    public String redirectUri;
    /**
     * Key shared by the launching intent extra and the saved-state bundle.
     */
    private static final String ARG_REDIRECT_URI = "redirectUri";

    @SuppressWarnings("deprecation")
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From Android 13 back gestures arrive through OnBackInvokedDispatcher; the callback sends
        // them to onBackPressed so history is walked the same way on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    new OnBackInvokedCallback() {
                        @Override
                        public void onBackInvoked() {
                            onBackPressed();
                        }
                    });
        }

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                )
        );
        // Keeps the WebView out from under the status and navigation bars.
        linearLayout.setFitsSystemWindows(true);
        setContentView(linearLayout);

        // Construction failures are caught; without a WebView nothing below can run, so the
        // activity just logs and closes.
        try {
            webView = new WebView(this);
        } catch (Exception e) {
            AppLogger.info("Failed to create WebView");
            finish();
            return;
        }

        WebViewClient webViewClient;
        // On Android 11 and later requests also pass through a WebViewAssetLoader; if it cannot be
        // built the activity closes rather than run without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WebViewAssetLoader assetLoader;
            try {
                assetLoader = BrowserUtils.createAssetLoader(this);
            } catch (Throwable th) {
                AppLogger.info("Failed to create WebViewAssetLoader");
                finish();
                return;
            }

            webViewClient = new WebViewClient() {
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    // A null result from the loader lets the WebView fetch the request normally,
                    // as the WebViewClient contract defines.
                    return assetLoader.shouldInterceptRequest(request.getUrl());
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // True tells the WebView not to load the URL, because processAuthUrl has
                    // already started RedirectActivity for it.
                    if (processAuthUrl(request.getUrl().toString())) {
                        return true;
                    }

                    return super.shouldOverrideUrlLoading(view, request);
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // An SSL error ends the whole flow instead of showing the page.
                    AppLogger.debug("onReceivedSslError");
                    finish();
                }
            };
        } else {
            // Before Android 11 the same redirect handling is used without asset interception.
            webViewClient = new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    if (processAuthUrl(request.getUrl().toString())) {
                        return true;
                    }
                    return super.shouldOverrideUrlLoading(view, request);
                }


                @SuppressWarnings("deprecation")
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return super.shouldOverrideUrlLoading(view, url);
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    AppLogger.debug("onReceivedSslError");
                    finish();
                }
            };
        }
        webView.setWebViewClient(webViewClient);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);
        linearLayout.addView(webView);

        // The up button is shown as a close icon; pressing it arrives in onOptionsItemSelected as
        // android.R.id.home.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_dac_close_24dp);

        {
            //クッキーを許可する
            CookieManager.getInstance().setAcceptCookie(true);
            //JavaScriptを有効にする

            final WebSettings settings = webView.getSettings();
            // file://スキームからファイルへのアクセスを行わないようにする
            settings.setAllowFileAccessFromFileURLs(false);
            // Pages loaded from file URLs may not reach other file or web origins.
            settings.setAllowUniversalAccessFromFileURLs(false);
            // File and content URIs are blocked outright, while JavaScript is enabled for the auth
            // pages.
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setJavaScriptEnabled(true);
        }

        final Intent callerIntent = getIntent();
        if (callerIntent == null) {
            finish();
            return;
        }

        // When the caller asks, the default user agent gets a space and lemino_tv appended, giving
        // "<default agent> lemino_tv".
        if (callerIntent.getBooleanExtra("isSetUserAgent", false)) {
            final WebSettings settings = webView.getSettings();
            settings.setUserAgentString(settings.getUserAgentString() + " lemino_tv");
        }

        if (savedInstanceState == null) {
            // Fresh start only: true also deletes cached disk files, so the login page is fetched
            // anew rather than from an earlier session.
            webView.clearCache(true);

            final String requestUri = callerIntent.getStringExtra("requestUri");
            redirectUri = callerIntent.getStringExtra(ARG_REDIRECT_URI);

            // A missing or empty requestUri or redirectUri closes the activity before anything
            // loads.
            if (TextUtils.isEmpty(requestUri) || TextUtils.isEmpty(redirectUri)) {
                AppLogger.debug("empty parameters");
                finish();
                return;
            }

            webView.loadUrl(requestUri);

            // hideActionBar is read from the intent on both paths, so the bar stays hidden after
            // recreation as well.
            final boolean hideActionBar = callerIntent.getBooleanExtra("hideActionBar", false);
            if (hideActionBar) {
                actionBar.hide();
            }

        } else {
            // webViewの復元
            redirectUri = savedInstanceState.getString(ARG_REDIRECT_URI);

            // A saved state without redirectUri could not recognise the end of the flow, so the
            // activity closes.
            if (TextUtils.isEmpty(redirectUri)) {
                AppLogger.debug("Failed to restore parameters");
                finish();
                return;
            }

            // Restores the back/forward list saved by onSaveInstanceState instead of reloading
            // requestUri.
            webView.restoreState(savedInstanceState);

            if (callerIntent.getBooleanExtra("hideActionBar", false)) {
                actionBar.hide();
            }
        }

    }

    public final boolean processAuthUrl(String url) {
        // An empty URL is left to the WebView.
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        Uri uri = Uri.parse(url);

        if (url.startsWith(redirectUri)) {
            AppLogger.debug("auth response detected");

            Intent webViewsIntent = new Intent(this, RedirectActivity.class);
            webViewsIntent.setData(uri);
            startActivity(webViewsIntent);
            return true;
        }

        String scheme = uri.getScheme();
        if (!scheme.equals("https")) {
            AppLogger.debug("invalid_scheme");

            Intent webViewsIntent = new Intent(this, RedirectActivity.class);
            // The error rides on redirectUri, so RedirectActivity receives it through the same
            // path as a normal redirect.
            webViewsIntent.setData(
                    Uri.parse(redirectUri).buildUpon()
                            .appendQueryParameter("error", "invalid_scheme").build()
            );
            startActivity(webViewsIntent);
            return true;
        }

        return false;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        // Back first steps through WebView history; only at the first page does it close the
        // activity.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    /**
     * 認証画面の閉じるアイコンを選択したときの処理
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both the WebView history and redirectUri are saved; onCreate refuses to restore without
        // the latter.
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
        outState.putString(ARG_REDIRECT_URI, redirectUri);
    }
}
