/*
 * Shows a book series' details as a dialog-style activity: title, expiration and sale-end labels,
 * a marked-up description, a thumbnail, and buttons to close, share or open the store page. The
 * caller stores a ViewerPresenter with setViewerPresenter before starting it. onCreate takes that
 * presenter as its delegate, clears the shared slot, and reads the BookSeriesInfo from the intent
 * extra. Button clicks go through the companion handlers to instance methods that log through the
 * delegate and then finish, share or open StoreActivity. A background observer is registered in
 * onStart and removed in onStop, so the delegate hears of the app going to background only while
 * this screen is started.
 */
package com.ixvano.android.danimeapp.book.bookviewsupportparts

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.Space
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.activity.BaseActivity
import com.ixvano.android.danimeapp.activity.StoreActivity
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.util.ContextUtils
import java.net.MalformedURLException
import java.net.URL
import unnamed.BookContentsDetail
import unnamed.BookSeriesInfo
import unnamed.ContentState
import unnamed.TextMarkup
import unnamed.ViewerPresenter
import unnamed.appendTaggedText

class BookSeriesDetailActivity : BaseActivity() {
    companion object {
        // onCreate で引き継ぐ delegate を一時的に保持する。
        private var pendingDelegate: ViewerPresenter? = null

        fun setViewerPresenter(delegate: ViewerPresenter?) {
            pendingDelegate = delegate
        }

        fun clearPendingDelegate() {
            setViewerPresenter(null)
        }

        /**
         * Intent extra key. onCreate accepts the value only if it is a BookSeriesInfo; otherwise
         * bookSeriesInfo stays null, the title shows empty, share stays disabled and the
         * expiration views are left as laid out.
         */
        const val PARAM_BOOK_SERIES_DETAIL_INFO = "bookSeriesDetailInfo"

        fun onCloseClick(activity: BookSeriesDetailActivity, v: View) {
            Log.v("BookSeriesDetailDialog: click dialog_close_button")
            activity.onCloseDialog()
        }

        fun onShareClick(activity: BookSeriesDetailActivity, v: View) {
            Log.v("BookSeriesDetailDialog: click share_button")
            activity.shareSeries()
        }

        fun onSalesPageClick(activity: BookSeriesDetailActivity, v: View) {
            Log.v("BookSeriesDetailDialog: click series_sales_page_button")
            activity.openSalesPage()
        }

        // アプリのバックグラウンド移行時に delegate へ通知する。
        fun notifyBackground(activity: BookSeriesDetailActivity) {
            activity.delegate?.notifyBookHidden()
        }
    }

    /**
     * Presenter taken over from pendingDelegate. It may be null, so every use goes through ?. and
     * the log calls are skipped without it.
     */
    private var delegate: ViewerPresenter? = null

    private var bookSeriesInfo: BookSeriesInfo? = null

    private fun unregisterBackgroundObserver() {
        val application = MyApplication.getInstance()
        application.removeBackgroundObserver(this)
    }

    /**
     * The observer is keyed by this instance, so unregisterBackgroundObserver has to pass the same
     * activity to remove it.
     */
    private fun registerBackgroundObserver() {
        MyApplication.getInstance().addBackgroundObserver(this) {
            notifyBackground(this)
        }
    }

    /**
     * Opening the store also closes this screen, with transit true, which means the OPEN override
     * on newer Android versions.
     */
    private fun openStoreUrl(url: String) {
        val intent = Intent(getApplicationContext(), StoreActivity::class.java)
        intent.putExtra("url", url)
        startActivity(intent)
        finishWithTransition(true)
    }

    /**
     * On API 34 and above, transit chooses the override type (true gives OPEN, false gives CLOSE),
     * with both animations set to 0. Older versions call overridePendingTransition(0, 0) in both
     * cases.
     */
    fun finishWithTransition(transit: Boolean) {
        finish()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (transit) {
                overrideActivityTransition(
                    OVERRIDE_TRANSITION_OPEN,
                    0,
                    0
                )
            } else {
                overrideActivityTransition(
                    OVERRIDE_TRANSITION_CLOSE,
                    0,
                    0
                )
            }
        } else {
            overridePendingTransition(0, 0)
        }
    }

    fun shareText(subject: String, url: String) {
        // EXTRA_TEXT carries the title and URL on two lines; for example, subject "A" and url "u"
        // give "A\nu".
        val contents = subject + "\n" + url

        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, contents)
            type = "text/plain"
        }
        // Wrapping the intent in a chooser shows the app picker every time instead of a remembered
        // default.
        val shareIntent = Intent.createChooser(sendIntent, null)
        startActivity(shareIntent)
    }

    fun updateTitle() {
        val text = findViewById<TextView>(R.id.book_title_label)
        val title = bookSeriesInfo?.title

        if (title != null) {
            text.text = title
        } else {
            text.text = ""
        }
    }

    fun updateExpirationViews() {
        // Without series info, the labels and visibilities stay as the layout defines them.
        val inf = bookSeriesInfo ?: return

        val expire = findViewById<TextView>(R.id.book_expiration)
        val saleEnd = findViewById<TextView>(R.id.book_sale_end_time_textview)

        expire.text = inf.expirationState.text
        saleEnd.text = inf.saleEndDate.labelText()

        // 1. 期間制限も購入制限もない場合は有効期限欄を表示しない
        // 2. 期間制限と購入制限の両方の場合は両方を表示する
        // 3. 期間制限なし、購入制限ありの場合は購入制限日のみ表示する
        // 4. 期間制限ありで、購入制限なしの場合は有効期限のみ表示する
        //      if neither expiration nor sale end date exists
        //      then view not show this area
        val layoutArea = findViewById<ConstraintLayout>(R.id.book_expiration_area)
        val space = findViewById<Space>(R.id.space_sale_to_expiration)
        // Worked case: if expirationState is not Expiration and hasLabel is true, the code falls
        // to the last branch. The area is visible, saleEnd is shown, expire is hidden, and the
        // spacer is hidden because only one label shows.
        if ((inf.expirationState !is ContentState.Expiration)
                && !inf.saleEndDate.hasLabel) {
            layoutArea.visibility = View.GONE
        } else if ((inf.expirationState is ContentState.Expiration)
                && inf.saleEndDate.hasLabel) {
            // 2. 期間制限と購入制限の両方の場合は両方を表示
            layoutArea.visibility = View.VISIBLE

            expire.visibility = View.VISIBLE
            saleEnd.visibility = View.VISIBLE
            space.visibility = View.VISIBLE
        } else {
            layoutArea.visibility = View.VISIBLE

            if (inf.saleEndDate.hasLabel) {
                saleEnd.visibility = View.VISIBLE
            } else {
                saleEnd.visibility = View.GONE
            }

            if (inf.expirationState is ContentState.Expiration) {
                expire.visibility = View.VISIBLE
            } else {
                expire.visibility = View.GONE
            }

            space.visibility = View.GONE
        }
    }

    fun updateShareButton() {
        val btn = findViewById<ImageButton>(R.id.share_button)

        // Each failed check returns with the button disabled. It is enabled only when info exists,
        // the title is non-empty and the URL parses.
        val inf = bookSeriesInfo ?: run {
            btn.isEnabled = false
            return
        }

        // if there is no title, disable share button
        if (inf.title.isEmpty()) {
            btn.isEnabled = false
            return
        }

        // if url is malformed, disable share button
        try{
            // The URL is constructed only to validate it; the result is discarded.
            URL(inf.url)
        } catch (err: MalformedURLException) {
            btn.isEnabled = false
            return
        }

        btn.isEnabled = true
    }

    fun loadThumbnail(iconStyle: BookContentsDetail?) {
        // Passes the no-image drawable along with the URL, which is null when bookSeriesInfo is
        // null.
        findViewById<BookThumbnailImageView>(R.id.book_thumbnail)
                .setImageUrl(bookSeriesInfo?.thumbnailUrl,
                        iconStyle,
                        BookSeriesDetailActivity::class.java.name,
                        R.drawable.ic_book_library_thumbnail_noimage)
    }

    // タブレットの場合にダイアログの margin と Guideline を動的に設定する
    private fun adjustTabletLayout() {
        val layout = findViewById<ConstraintLayout>(R.id.book_series_detail_dialog_area)

        val params = layout.layoutParams as ConstraintLayout.LayoutParams

        // 左右の margin を 0 にし、top/bottom は現在値を維持する
        params.setMargins(0, params.topMargin, 0, params.bottomMargin)
        layout.setLayoutParams(params)

        // Guideline の位置を左右 20% に設定
        var startLine = findViewById<Guideline>(R.id.book_series_detail_dialog_start_line)
        var endLine = findViewById<Guideline>(R.id.book_series_detail_dialog_end_line)
        startLine.setGuidelinePercent(0.2F)
        endLine.setGuidelinePercent(0.8F)
    }

    fun onCloseDialog() {
        // Logs the close event before finishing with the CLOSE transition override.
        delegate?.let {
            it.logBookCloseEvent()
        }
        finishWithTransition(false)
    }

    fun openSalesPage() {
        val url = bookSeriesInfo?.url

        // A null or empty URL makes the tap do nothing, and no open event is logged.
        if (url != null && url.length != 0) {
            delegate?.let {
                it.logBookOpenEvent()
            }
            openStoreUrl(url)
        }
    }

    fun shareSeries() {
        val inf = bookSeriesInfo ?: return
        shareText(inf.title, inf.url)
        // The settings log call runs after the chooser has been started.
        delegate?.let {
            it.logBookSettings()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setLegacyContentView(R.layout.activity_book_series_detail, true)

        // 再作成時は画面を閉じる
        if (savedInstanceState != null) {
            // Returning here, before the delegate handoff, means a recreated instance neither
            // reads nor clears pendingDelegate.
            finish()
            return
        }

        // This has to run before any click or onResume uses delegate. Clearing it right after
        // drops the companion's reference.
        delegate = pendingDelegate
        clearPendingDelegate()

        val seriesInfo = intent.getSerializableExtra(PARAM_BOOK_SERIES_DETAIL_INFO)
        if (seriesInfo is BookSeriesInfo) {
            bookSeriesInfo = seriesInfo
        }

        updateTitle()

        updateExpirationViews()

        // タブレットの場合はダイアログのレイアウトを調整する
        if (ContextUtils.isTablet(this)) {
            adjustTabletLayout()
        }

        // A null description falls back to an empty string before the tagged text is appended.
        var markup : TextMarkup = TextMarkup(bookSeriesInfo?.description ?: "")
        var builder = SpannableStringBuilder()
        builder.appendTaggedText(markup)

        findViewById<TextView>(R.id.book_description_text).apply {
            text = builder
        }

        loadThumbnail(bookSeriesInfo?.iconStyle);

        val closeBtn = findViewById<ImageButton>(R.id.dialog_close_button)
        closeBtn.setOnClickListener { v -> onCloseClick(this@BookSeriesDetailActivity, v) }

        val shareBtn = findViewById<ImageButton>(R.id.share_button)
        shareBtn.setOnClickListener { v -> onShareClick(this@BookSeriesDetailActivity, v) }

        // Runs after bookSeriesInfo has been assigned, because its checks read that field.
        updateShareButton()

        val salesPageBtn = findViewById<Button>(R.id.series_sales_page_button)
        salesPageBtn.setOnClickListener { v -> onSalesPageClick(this@BookSeriesDetailActivity, v) }
    }

    override fun onResume() {
        super.onResume()
        // Fires on every resume, including returns from the share chooser or other screens.
        delegate?.let {
            it.logSeriesDetailOpened()
        }
    }

    override fun onStart() {
        super.onStart()
        registerBackgroundObserver()
    }

    override fun onStop() {
        super.onStop()
        unregisterBackgroundObserver()
    }
}
