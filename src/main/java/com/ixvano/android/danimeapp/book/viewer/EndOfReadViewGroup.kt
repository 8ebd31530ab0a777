/*
 * End-of-read screen that shows a WebView page once reading finishes, plus error, retry and
 * no-data dialogs. bindReadEnd stores weak references to the read-end information and the
 * listener. Depending on that information's state it then waits, shows a retry dialog for a
 * last-page error, or loads the content into the WebView. Retrying re-enters through reloadReadEnd
 * and handleLastPage, which also shows a no-data dialog when the content is empty. Strings
 * delivered to accept are parsed into a transition target for the listener, or else lead to a
 * parameter error dialog. The four dialog methods share one dialog field, so at most one of their
 * dialogs is shown at a time.
 */
package com.ixvano.android.danimeapp.book.viewer

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import androidx.core.view.WindowInsetsCompat
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.component.DialogBuilder
import com.ixvano.android.danimeapp.component.DialogWrapper
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.util.ContextUtils
import java.lang.ref.WeakReference
import unnamed.DaniMeError
import unnamed.EndOfReadTransitionInfo
import unnamed.ErrorCategory
import unnamed.ErrorCategory2
import unnamed.ErrorReason
import unnamed.JsBridge
import unnamed.MainThreadRunner
import unnamed.ProgressFactory
import unnamed.ProgressHandle
import unnamed.ReadEndInformation
import unnamed.ReadEndListener
import unnamed.StringConsumer

/**
 * Implements StringConsumer so that it can receive strings in accept; it also pads itself by the
 * window insets.
 */
class EndOfReadViewGroup
    : RelativeLayout, StringConsumer {
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // do nothing.
    }

    private var webView: WebView? = null
    // Last dialog created by any of the four dialog methods; each one checks it so that a second
    // dialog never stacks on a visible one.
    private var dialog: AlertDialog? = null
    // Weak references, so this view does not keep the information or the listener alive; once
    // either is collected, every get() returns null and that step is skipped without notice.
    private var readEndInfoRef: WeakReference<ReadEndInformation>? = null
    private var listenerRef: WeakReference<ReadEndListener>? = null
    // Non-null only while a WebView page is loading; showProgress and hideProgress keep at most
    // one handle.
    private var progressHandle: ProgressHandle? = null

    // Runs on the main thread, and the references are replaced on every call, so the latest
    // binding wins.
    fun bindReadEnd(readEndInformation: ReadEndInformation, listener: ReadEndListener) {
        MainThreadRunner.execute {
            readEndInfoRef = WeakReference(readEndInformation)
            listenerRef = WeakReference(listener)
            setFocusOut()
            // Pending information returns here with nothing shown; in this class only
            // reloadReadEnd later runs handleLastPage.
            if (readEndInfoRef?.get()?.isPending() == true) {
                return@execute
            } else if (readEndInfoRef?.get()?.isLastPageError() == true) {
                val error = DaniMeError(
                    ErrorCategory2.BookReadingError,
                    ErrorCategory.ViewerEndOfReadViewError,
                    ErrorReason.ViewerGetLastPageFailed,
                    R.string.dialog_message_error_viewer_error_has_occurred)
                listenerRef?.get()?.reportError(error)
                showRetryDialog(error)
            } else {
                // Null or empty content is ignored here without a dialog, unlike handleLastPage,
                // which shows the no-data dialog for empty content.
                readEndInfoRef?.get()?.payload?.content?.takeIf {
                    it.isNotEmpty()
                }?.let {
                    setupWebView(it)
                }
            }
        }
    }

    // Retry re-fetches through reloadReadEnd; close and cancel both ask the listener to close the
    // view. The screen log is sent before the visibility check, so it is sent even when the dialog
    // is suppressed.
    private fun showRetryDialog(error: DaniMeError) {
        listenerRef?.get()?.sendErrorScreenLog(FA_EVENT_RETRY_MODAL, error.errorCode)
        // The view must have been inflated with an Activity context, otherwise this cast throws
        // ClassCastException.
        val activity = context as Activity
        activity.runOnUiThread {
            // Skips when another dialog is still showing or the activity is finishing, since
            // showing a dialog on a finishing activity can fail.
            if ((dialog != null && dialog?.isShowing == true)
                || activity.isFinishing) {
                Log.v("other dialog is already displayed. retry dialog is not displayed.")
                return@runOnUiThread
            }
            dialog = DialogBuilder(context).apply {
                setTitle(error.errorCode)
                setMessage(context.getString(R.string.end_of_book_retry_dialog_title))
                setPositiveButton(context.getString(R.string.end_of_book_retry_dialog_button_retry)) { _, _ ->
                    listenerRef?.get()?.sendErrorRetryLog(error.errorCode)
                    reloadReadEnd()
                }
                setNegativeButton(context.getString(R.string.end_of_book_retry_dialog_button_close)) { _, _ ->
                    listenerRef?.get()?.closeEndOfReadView()
                }
                setOnCancelListener {
                    listenerRef?.get()?.closeEndOfReadView()
                }
            }.create()
            DialogWrapper(dialog).showDialogOn(activity)
        }
    }

    // Retrying re-fetches the read-end information and reruns the last-page handling, not just a
    // WebView reload. If the information has been collected, no loading progress is shown.
    private fun reloadReadEnd() {
        val readEndInfo = readEndInfoRef?.get() ?: return
        // Loading progress is shown through the listener and is dismissed first thing in
        // handleLastPage once the information is ready.
        listenerRef?.get()?.showLoadingProgress()
        readEndInfo.whenReady {
            handleLastPage(this)
        }
    }

    // Creates the handle only once and attaches it to the activity's decor view, so repeated
    // progress callbacks reuse the same indicator.
    private fun showProgress() {
        if (progressHandle == null) {
            val activity = context as Activity
            progressHandle = ProgressFactory().create(activity, activity.window.decorView as ViewGroup)
        }
    }

    private fun hideProgress() {
        progressHandle?.dismiss()
        // Cleared after dismissing, so the next load can create a fresh handle.
        progressHandle = null
    }

    /**
     * エラーダイアログを表示する。
     *
     * @param error ダイアログ情報
     */
    private fun showNoDataDialog(error: DaniMeError) {
        // Close-only dialog for empty content; it is logged as an error modal, not a retry modal.
        listenerRef?.get()?.sendErrorScreenLog(FA_EVENT_ERROR_MODAL, error.errorCode)
        val activity = context as Activity
        activity.runOnUiThread {
            if ((dialog != null && dialog?.isShowing == true)
                || activity.isFinishing) {
                Log.v("other dialog is already displayed. retry dialog is not displayed.")
                return@runOnUiThread
            }
            dialog = DialogBuilder(context).apply {
                setTitle(error.errorCode)
                setMessage(context.getString(R.string.end_of_book_no_data_dialog_title))
                setPositiveButton(context.getString(R.string.end_of_book_no_data_dialog_button_close)) { _, _ ->
                    listenerRef?.get()?.closeEndOfReadView()
                }
                setOnCancelListener {
                    listenerRef?.get()?.closeEndOfReadView()
                }
            }.create()
            DialogWrapper(dialog).showDialogOn(activity)
        }
    }

    /**
     * パラメータエラーのダイアログを表示する。
     *
     * @param error ダイアログ情報
     */
    private fun showParameterErrorDialog(error: DaniMeError) {
        // Close-only dialog shown when a string received by accept cannot be parsed.
        listenerRef?.get()?.sendErrorScreenLog(FA_EVENT_ERROR_MODAL, error.errorCode)
        val activity = context as Activity
        activity.runOnUiThread {
            if ((dialog != null && dialog?.isShowing == true)
                || activity.isFinishing) {
                Log.v("other dialog is already displayed. retry dialog is not displayed.")
                return@runOnUiThread
            }
            dialog = DialogBuilder(context).apply {
                setTitle(error.errorCode)
                setMessage(context.getString(R.string.end_of_book_parameter_error_dialog_title))
                setPositiveButton(context.getString(R.string.end_of_book_parameter_error_dialog_button_close)) { _, _ ->
                    listenerRef?.get()?.closeEndOfReadView()
                }
                setOnCancelListener {
                    listenerRef?.get()?.closeEndOfReadView()
                }
            }.create()
            DialogWrapper(dialog).showDialogOn(activity)
        }
    }

    // Unlike showRetryDialog, retrying here only reloads the current WebView page and does not
    // re-fetch the read-end information.
    private fun showReloadDialog(error: DaniMeError) {
        listenerRef?.get()?.sendErrorScreenLog(FA_EVENT_RETRY_MODAL, error.errorCode)
        val activity = context as Activity
        activity.runOnUiThread {
            if ((dialog != null && dialog?.isShowing == true)
                || activity.isFinishing) {
                Log.v("other dialog is already displayed. retry dialog is not displayed.")
                return@runOnUiThread
            }
            dialog = DialogBuilder(context).apply {
                setTitle(error.errorCode)
                setMessage(context.getString(R.string.end_of_book_retry_dialog_title))
                setPositiveButton(context.getString(R.string.end_of_book_retry_dialog_button_retry)) { _, _ ->
                    listenerRef?.get()?.sendErrorRetryLog(error.errorCode)
                    webView?.reload()
                }
                setNegativeButton(context.getString(R.string.end_of_book_retry_dialog_button_close)) { _, _ ->
                    listenerRef?.get()?.closeEndOfReadView()
                }
                setOnCancelListener {
                    listenerRef?.get()?.closeEndOfReadView()
                }
            }.create()
            DialogWrapper(dialog).showDialogOn(activity)
        }
    }

    private fun setFocusOut() {
        MainThreadRunner.execute {
            // Each id must exist in this group's layout, because the lookup result is used without
            // a null check.
            val ids = intArrayOf(R.id.endOfReadEndButton, R.id.endOfReadBackButton, R.id.bookEndRecommendWebview)
            for (id in ids) {
                findViewById<View>(id).apply {
                    isFocusable = false
                }
            }
        }
    }

    // Runs on the UI thread, as WebView settings and interfaces must be changed there. JavaScript
    // is enabled and JsBridge, built with this group, is exposed to page scripts as
    // "dAnimeStoreJk".
    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    private fun setupWebView(html: String) {
        (context as Activity).runOnUiThread {
        webView = findViewById(R.id.bookEndRecommendWebview)
        webView?.settings?.apply {
            javaScriptEnabled = true
        }
        webView?.addJavascriptInterface(JsBridge(this), "dAnimeStoreJk")
        webView?.settings?.apply {
            // The user agent is derived by ContextUtils.getUserAgent from the same content string
            // that is later loaded.
            userAgentString = ContextUtils.getUserAgent(html)
        }
        webView?.settings?.domStorageEnabled = true
        // Only on API 26 exactly is the WebView switched to software rendering; other versions
        // keep the default layer type.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            webView?.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        loadContent(html)
    }
    }

    private fun loadContent(html: String) {
        // Both clients are set before loadUrl, so errors and progress from the very first load are
        // caught.
        webView?.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                // Subresource errors are ignored. A null request counts as the main frame, because
                // null compared with false is not equal, so it still shows the reload dialog.
                if (request?.isForMainFrame == false) {
                    Log.v("isForMainFrame is false, ignore error.")
                    return
                }
                val viewerError = DaniMeError(
                    ErrorCategory2.BookReadingError,
                    ErrorCategory.ViewerEndOfReadViewError,
                    ErrorReason.ViewerLoadEndOfReadViewFailed,
                    R.string.dialog_message_error_viewer_error_has_occurred)
                listenerRef?.get()?.reportError(viewerError)
                showReloadDialog(viewerError)
            }
        }
        webView?.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // Any value below 100 shows the indicator, which is harmless to repeat because
                // showProgress reuses its handle; exactly 100 hides it.
                if (newProgress != 100) {
                    showProgress()
                } else {
                    hideProgress()
                }
            }
        }
        // The content string is passed to loadUrl as is.
        webView?.loadUrl(html)
    }

    // Hops to the main thread before parsing, since it may lead to showing a dialog.
    override fun accept(value: String?) {
        MainThreadRunner.execute {
            handleJson(value, this)
        }
    }

    override fun onApplyWindowInsets(insets: WindowInsets?): WindowInsets {
        if (insets == null) {
            return super.onApplyWindowInsets(null)
        }
        // Ignoring visibility keeps the padding even while the bars are hidden. The result is the
        // largest inset on each side across system bars, display cutout and status bars.
        WindowInsetsCompat.toWindowInsetsCompat(insets).getInsetsIgnoringVisibility(
            WindowInsetsCompat.Type.systemBars()
                    or WindowInsetsCompat.Type.displayCutout()
                    or WindowInsetsCompat.Type.statusBars()).also { i ->
            this.setPadding(i.left, i.top, i.right, i.bottom)
        }
        return super.onApplyWindowInsets(insets)
    }

    private fun handleJson(json: String?, group: EndOfReadViewGroup) {
        // A null string is parsed as an empty one; any parse result of null, for example from
        // empty or malformed input, leads to the parameter error dialog.
        val target = EndOfReadTransitionInfo(json ?: "").parse()
        if (target != null) {
            group.listenerRef?.get()?.onEndOfReadTransition(target)
        } else {
            val error = DaniMeError(
                ErrorCategory2.ServerError,
                ErrorCategory.ViewerEndOfReadViewError,
                ErrorReason.InvalidJson,
                R.string.dialog_message_error_invalid_json)
            group.showParameterErrorDialog(error)
        }
    }

    // Dismisses the listener's loading progress first, pairing with reloadReadEnd. It then chooses
    // a retry dialog for a last-page error, a no-data dialog for empty content, or WebView setup.
    // With null content or collected information, nothing but the dismissal happens.
    private fun handleLastPage(group: EndOfReadViewGroup) {
        group.listenerRef?.get()?.dismissLoadingProgress()
        if (group.readEndInfoRef?.get()?.isLastPageError() == true) {
            val error = DaniMeError(
                ErrorCategory2.BookReadingError,
                ErrorCategory.ViewerEndOfReadViewError,
                ErrorReason.ViewerGetLastPageFailed,
                R.string.dialog_message_error_viewer_error_has_occurred)
            group.listenerRef?.get()?.reportError(error)
            group.showRetryDialog(error)
        } else {
            group.readEndInfoRef?.get()?.payload?.content?.also {
                if (it.isEmpty()) {
                    val error = DaniMeError(
                        ErrorCategory2.BookReadingError,
                        ErrorCategory.ViewerEndOfReadViewError,
                        ErrorReason.EmptyData,
                        R.string.dialog_message_error_empty_data)
                    group.listenerRef?.get()?.reportError(error)
                    group.showNoDataDialog(error)
                } else {
                    group.setupWebView(it)
                }
            }
        }
    }

    companion object {
        /**
         * Screen-log event names: the retry one is used by the retry and reload dialogs, and the
         * error one by the close-only dialogs.
         */
        private const val FA_EVENT_RETRY_MODAL = "Viewer_retry_modal"
        private const val FA_EVENT_ERROR_MODAL = "Viewer_error_modal"
    }

}
