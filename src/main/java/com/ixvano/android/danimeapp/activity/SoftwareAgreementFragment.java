/*
 * Shows the application detail page in a WebView, but only after an OCSP certificate check on its
 * URL reports success. onCreateView sets up the WebView (zoom, wide viewport, JavaScript, and a
 * user agent built from the URL) and then calls checkSsl. The check's listener either loads the
 * URL, or logs the failure to analytics and shows an error dialog. During loading,
 * CustomWebViewClient replaces a failed main-frame load with the error description rendered as
 * local HTML. mWebView is assigned in onCreateView, so checkSsl, loadUrl and loadHtml rely on it
 * having run first.
 */
package com.ixvano.android.danimeapp.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.ixvano.android.danimeapp.AccessPoint;
import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.component.DialogWrapper;
import com.ixvano.android.danimeapp.analytics.FADispatcher;
import com.ixvano.android.danimeapp.log.Log;
import com.ixvano.android.danimeapp.util.ContextUtils;
import com.ixvano.android.danimeapp.util.OcspUtils;

import unnamed.ViewInflateKt;

public class SoftwareAgreementFragment extends Fragment {

    /**
     * Assigned in onCreateView. Every loading method writes into it, so it must be non-null before
     * any of them runs.
     */
    private WebView mWebView;

    /**
     * コンストラクタです。
     */
    public SoftwareAgreementFragment() {
    }

    /**
     * SSL 証明書の検証を行い、成功時のみ URL を表示します。
     */
    private void checkSsl() {
        final String url = AccessPoint.getUrl(R.id.url_application_detail);
        OcspUtils.check(getActivity(), url, new OcspUtils.OcspResultListener() {
            @Override
            public void onResult(int ocspCode) {
                // Zero is the only code treated as success. Any other code goes to the dialog, and
                // nothing is loaded.
                if (ocspCode == 0) {
                    loadUrl(url);
                } else {
                    showSSLErrorDialog(ocspCode, url);
                }
            }
        });
    }

    /**
     * HTMLをロードします。
     *
     * @param html ロード対象のHTML
     */
    private void loadHtml(String html) {
        //@formatter:off
        String template ="<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; " +
                "charset=UTF-8\"><meta name=\"viewport\" content=\"width=device-width," +
                "initial-scale=1.0\" /><meta http-equiv=\"Pragma\" content=\"no-cache\">" +
                "<meta http-equiv=\"Cache-Control\" content=\"no-cache\"><title>" +
                "@@ERROR_PAGE@@</title></head><body>" + html + "</body><html>";
        //@formatter:on
        mWebView.loadDataWithBaseURL(null, template, "text/html", "UTF-8", null);
    }

    /**
     * URLをロードします。
     *
     * @param url ロード対象のURL
     */
    private void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    /**
     * SSL エラーを表示する.
     *
     * @param errorCode SSLエラーコード
     * @param url       対象のURL
     */
    private void showSSLErrorDialog(int errorCode, String url) {
        Log.v("ssl error. ocspCode=" + errorCode);
        // Analytics receives the prefixed code string, while the dialog builder receives the raw
        // code.
        String errorCodeString =
                OcspUtils.getErrorCodeWithPrefix(getActivity(), errorCode);
        FADispatcher.Companion.getInstance().logSslError(
                errorCodeString,
                url,
                "WebView");
        AlertDialog.Builder builder = OcspUtils.createSSLErrorDialogBuilder(getActivity(), errorCode, null);
        AlertDialog dialog = builder.create();
        new DialogWrapper(dialog).showDialogOn(getActivity());
    }

    /**
     * 画面の構築を行います。
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = ViewInflateKt.inflateViewAttached(inflater, R.layout.fragment_software_agreement,
                container, false);

        mWebView = view.findViewById(R.id.webview);
        // The client is set before any load, so main-frame errors reach loadHtml.
        final WebViewClient webViewClient = new CustomWebViewClient();
        mWebView.setWebViewClient(webViewClient);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        WebSettings settings = mWebView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setJavaScriptEnabled(true);
        // Fixes text scale at 100 percent, so the system font size setting does not change the
        // page.
        settings.setTextZoom(100);

        final String url = AccessPoint.getUrl(R.id.url_application_detail);
        Log.v("url_application_detail: " + url);

        // The user agent is derived from the same URL that checkSsl loads. It is set before
        // checkSsl, so the first request already carries it.
        String userAgent = ContextUtils.getUserAgent(url);
        settings.setUserAgentString(userAgent);

        // The check finishes through a listener, so the view is returned before the page loads.
        checkSsl();

        return view;
    }

    /**
     * メインフレームの読み込みエラー時にエラー内容を表示する Clientクラスです。
     */
    public class CustomWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            super.onReceivedError(view, request, error);

            Log.v("received error. errorCode=" + error.getErrorCode());
            // Failures of subresources are only logged, and the current page stays as it is.
            if (!request.isForMainFrame()) {
                Log.v("isForMainFrame is false, ignore error.");
                return;
            }

            // Replaces the whole page with the error description, wrapped in a local HTML page
            // that has no base URL.
            loadHtml(error.getDescription().toString());
        }
    }


}
