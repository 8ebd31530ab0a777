/*
 * Shows a light novel's table of contents in a single-tab screen and hands the chosen entry back
 * to a listener supplied by the caller. The caller passes the listener through createIntent and
 * the presenter through setPendingPresenter, which park them in companion fields. onCreate moves
 * both into the instance and clears the companion fields, so they must be set before the activity
 * starts. Entries come from the intent and are shown in a list fragment, or in an empty-state
 * fragment when none are usable. Picking an entry asks the listener to move there; success
 * finishes the screen, and failure reports the error and shows a dialog whose close button
 * finishes it.
 */
package com.ixvano.android.danimeapp.book.toc

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.Guideline
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.activity.BaseActivity
import com.ixvano.android.danimeapp.component.DialogWrapper
import com.ixvano.android.danimeapp.util.ContextUtils
import java.io.Serializable
import java.lang.ref.WeakReference
import unnamed.BookTocEventListener
import unnamed.BookTocFragment2
import unnamed.BookTocFragment3
import unnamed.DaniMeError
import unnamed.BookTocItem
import unnamed.BookTocItemListener
import unnamed.ErrorCategory
import unnamed.ErrorType
import unnamed.ErrorReason
import unnamed.BookTocTab
import unnamed.ViewerPresenter
import unnamed.inflateView

class BookLightNovelTocActivity : BaseActivity(), TabLayout.OnTabSelectedListener, BookTocItemListener {
    private var tabLayout: TabLayout? = null
    /**
     * Holds the custom tab view from the most recent createTabView call, which overwrites it each
     * time.
     */
    private var tabView: View? = null
        private set

    /**
     * Weakly held so this screen does not keep the listener alive; if the listener has been
     * collected, selections silently do nothing.
     */
    private var eventListenerRef: WeakReference<BookTocEventListener>? = null

    private var presenter: ViewerPresenter? = null

    /**
     * Filled once in onCreate; its size decides which fragment showTocFragment puts in the
     * container.
     */
    private var tocItems = mutableListOf<BookTocItem>()

    companion object {
        // These companion fields are shared by every instance and act as a one-slot handoff, so a
        // second createIntent call before the activity starts replaces the first listener.
        private var pendingEventListener: WeakReference<BookTocEventListener>? = null
        private var pendingPresenter: ViewerPresenter? = null

        fun clearPendingEventListener() {
            pendingEventListener = null
        }

        fun clearPendingPresenter() {
            pendingPresenter = null
        }

        // The returned intent has no extras; the caller must add "bookLightNovelTocTitle" and
        // "bookLightNovelTocItem", because onCreate casts the item extra to an array without a
        // null check.
        fun createIntent(context: Context, eventListener: BookTocEventListener): Intent {
            val intent = Intent(
                context,
                BookLightNovelTocActivity::class.java
            )
            pendingEventListener = WeakReference(eventListener)
            return intent
        }

        fun setPendingPresenter(presenter: ViewerPresenter?) {
            pendingPresenter = presenter
        }

        private fun openTocItem(activity: BookLightNovelTocActivity, item: BookTocItem) {
            val listener = activity.eventListenerRef?.get()
            // The first callback runs on a successful move and closes this screen; the second runs
            // on failure. With no listener, neither runs and the screen stays open.
            listener?.moveToTocItem(item, { closeActivity(activity) }, { reportViewerError(activity) })
        }

        private fun closeActivity(activity: BookLightNovelTocActivity) {
            activity.finish()
        }

        private fun reportViewerError(activity: BookLightNovelTocActivity) {
            val error = DaniMeError(
                ErrorType.BookReadingError,
                ErrorCategory.ViewerLibraryError,
                ErrorReason.ViewerPageMoveFailed,
                R.string.dialog_message_error_viewer_error_has_occurred
            )
            // With a null presenter, the error is not reported, but the dialog is still shown.
            activity.presenter?.reportBookError(error)
            activity.showErrorDialog(error)
        }

        /*
         * レイアウトタッチイベント処理
         */
        
        /**
         * Activityのルートレイアウトタッチ時の処理
         */
        @Suppress("UNUSED_PARAMETER")

        private fun onRootClick(view : android.view.View) {
            // 処理なし
        }

        /*
         * ボタンイベント処理
         */
        
        /**
         * 目次ダイアログ閉じるボタンタップ時の処理
         */
        @Suppress("UNUSED_PARAMETER")

        private fun onCloseClick(activity: BookLightNovelTocActivity, view : android.view.View) {
            // closeBook logs the book detail before finishing.
            activity.closeBook()
        }

        /*
         * タブイベント処理
         */

        @Suppress("UNUSED_PARAMETER")
        private fun handleTabSelected(tab: TabLayout.Tab, activity: BookLightNovelTocActivity) {
            // Tabs without a BookTocTab tag are ignored.
            val eventType = tab.tag as? BookTocTab ?: return

            // 処理中はタブを無効化する
            activity.tabLayout?.isEnabled = false
            // Only the Toc tab shows content; any other tag value is accepted but does nothing.
            when (eventType) {
                BookTocTab.Toc -> {
                    activity.showTocFragment()
                }
                else -> {
                }
            }
            // Re-enabled right away because showTocFragment only commits a fragment transaction
            // and does not wait for it to run.
            activity.tabLayout?.isEnabled = true
        }

        /*
         * バックグラウンドイベント処理
         */

        /**
         * バックグラウンド通知受信時の処理
         */
        @Suppress("UNUSED_PARAMETER")
        private fun onAppBackground(activity: BookLightNovelTocActivity) {
            // Reached only while the observer registered in onStart is active, which ends in
            // onStop.
            activity.presenter?.notifyBookHidden()
        }

        /*
         * エラーダイアログ処理
         */

        /**
         * ダイアログ表示
         */
        @Suppress("UNUSED_PARAMETER")
        private fun showDialog(builder: AlertDialog.Builder, activity: BookLightNovelTocActivity) {
            DialogWrapper(builder.create()).showDialogOn(activity)
        }

        /**
         * エラーダイアログの閉じるボタン処理
         */
        @Suppress("UNUSED_PARAMETER")
        private fun onErrorDialogClosed(activity: BookLightNovelTocActivity, di: DialogInterface, i: Int) {
            // Any close of the error dialog ends the screen, whichever move failed.
            activity.finish()
        }
    }

    private fun createTabView(): View? {
        // Inflated with no parent, so the tab supplies the layout parameters when the view is set
        // as its custom view.
        tabView = inflateView(this, R.layout.book_light_novel_toc_tab_layout, null)
        val label = tabView?.findViewById<TextView>(R.id.tab_layout_text_view)
        label?.setText(R.string.book_toc_tab)

        return tabView
    }

    private fun showErrorDialog(error: DaniMeError) {
        // Logged before the dialog is built, so the error is logged even when createDialog returns
        // null and no dialog appears.
        presenter?.logScreenError("Viewer_error_modal", error.errorCode)

        val builder = error.createDialog(this, null) ?: return

        val activity = this
        builder.setMessage(getString(R.string.book_error_dialog_title))
            .setPositiveButton(getString(R.string.book_error_dialog_button_close)) { di, i ->
                onErrorDialogClosed(activity, di, i)
            }
        // Posted through runOnUiThread so the dialog is shown on the main thread, whichever thread
        // reported the failure.
        runOnUiThread { showDialog(builder, activity) }
    }

    private fun closeBook() {
        presenter?.logBookDetail()
        finish()
    }

    /**
     * Every finish path, including the error dialog and a successful move, closes without an
     * animation; API 34 and later use overrideActivityTransition instead of the deprecated call.
     */
    override fun finish() {
        super.finish()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, 0, 0)
        } else {
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        }
    }

    fun showTocFragment() {
        // For example, an intent array whose elements are all of other types leaves tocItems
        // empty, so the empty-state fragment is shown.
        if (tocItems.size == 0) {
            showEmptyTocFragment()
        }
        else {
            showTocListFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setLegacyContentView(R.layout.activity_book_light_novel_toc, true)

        // On recreation, the companion handoff fields were already cleared by the first onCreate,
        // so no listener or presenter would be available; the screen closes instead.
        if (savedInstanceState != null) {
            // 本画面が再生成された場合は終了する
            finish()
            return
        }

        // Each field is read before it is cleared, and clearing stops a later instance from
        // reusing a stale presenter or listener.
        presenter = pendingPresenter
        clearPendingPresenter()
        eventListenerRef = pendingEventListener
        clearPendingEventListener()

        val title = intent.getStringExtra("bookLightNovelTocTitle") ?: ""

        // Elements that are not BookTocItem are skipped rather than failing the cast.
        val items = intent.getSerializableExtra("bookLightNovelTocItem") as Array<*>
        for (item in items) {
            (item as? BookTocItem)?.let {
                tocItems.add(it)
            }
        }

        tabLayout = findViewById(R.id.book_toc_list_tab)
        // The listener must be registered before the tab is added, because adding the tab selected
        // fires onTabSelected, which shows the first fragment.
        tabLayout?.addOnTabSelectedListener(this)

        tabLayout?.newTab()?.setCustomView(createTabView())
            ?.setTag(BookTocTab.Toc)
            ?.let { tabLayout?.addTab(it, true) }

        setTitle(title)

        if (ContextUtils.isTablet(this)) {
            adjustTabletLayout()
        }

        // The root click listener consumes touches on the background and does nothing with them.
        findViewById<ViewGroup>(R.id.book_light_novel_toc_layout)?.setOnClickListener { view ->
            onRootClick(view)
        }
        val activity = this
        findViewById<Button>(R.id.book_toc_dialog_close_button)?.setOnClickListener { view ->
            onCloseClick(activity, view)
        }
    }

    override fun onResume() {
        super.onResume()
        // Logs on every resume, not only the first opening.
        presenter?.logNovelTocOpened()
    }

    override fun onStart() {
        super.onStart()
        registerBackgroundObserver()
    }

    override fun onStop() {
        super.onStop()
        unregisterBackgroundObserver()
    }

    override fun onTabSelected(tab: TabLayout.Tab) {
        val activity = this
        runOnUiThread { handleTabSelected(tab, activity) }
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {
    }

    override fun onTabReselected(tab: TabLayout.Tab) {
    }

    private fun unregisterBackgroundObserver() {
        MyApplication.getInstance().removeBackgroundObserver(this)
    }

    private fun registerBackgroundObserver() {
        val activity = this
        MyApplication.getInstance().addBackgroundObserver(this,
            { onAppBackground(activity) }
        )
    }

    private fun adjustTabletLayout() {
        val titleArea = findViewById<View>(R.id.book_toc_title_area)!!
        val titleAreaParams = titleArea.layoutParams as ViewGroup.MarginLayoutParams
        // Clears the start and end margins and keeps the top and bottom ones.
        titleAreaParams.setMargins(0, titleAreaParams.topMargin, 0, titleAreaParams.bottomMargin)
        titleArea.layoutParams = titleAreaParams

        val tocAreaStartLine = findViewById<Guideline>(R.id.book_toc_dialog_start_line)!!
        val tocAreaEndLine = findViewById<Guideline>(R.id.book_toc_dialog_end_line)!!

        // Moves the guidelines to 20% and 80% of the width, so the list takes the middle 60% on
        // tablets.
        tocAreaStartLine.setGuidelinePercent(0.2f)
        tocAreaEndLine.setGuidelinePercent(0.8f)
    }

    private fun setTitle(title: String) {
        val titleLabel = findViewById<TextView>(R.id.book_title_label)!!
        titleLabel.text = title
    }

    fun showTocListFragment() {
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()

        val bundle = Bundle()
        // The items are passed on under the same key the intent used.
        bundle.putSerializable("bookLightNovelTocItem", tocItems.toTypedArray() as Serializable)

        var fragment : Fragment = BookTocFragment2()
        fragment.arguments = bundle
        // replace removes whichever fragment was in the container before, so repeated tab
        // selections leave only one.
        transaction.replace(R.id.container, fragment)
        transaction.commit()
    }

    fun showEmptyTocFragment() {
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()

        // The empty-state fragment gets no arguments.
        var fragment : Fragment = BookTocFragment3()
        transaction.replace(R.id.container, fragment)
        transaction.commit()
    }

    override fun onTocItemSelected(bookTocItem: BookTocItem) {
        val activity = this
        // Posted to the main thread before the selected item is handed to the event listener.
        runOnUiThread { openTocItem(activity, bookTocItem) }
    }
}
