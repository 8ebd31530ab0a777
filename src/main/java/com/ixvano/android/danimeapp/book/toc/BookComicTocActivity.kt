/*
 * Shows a comic's table of contents as a dialog-styled screen with a single tab. Before launch,
 * the caller stages a weakly held BookTocEventListener through createIntent and a ViewerPresenter
 * through stagePresenter in static fields; onCreate takes both over and clears them, so each
 * launch consumes what was staged for it. The title and an item-to-thumbnail map come from intent
 * extras. Selecting the tab swaps in a BookTocFragment, and picking an item asks the listener to
 * jump to it, finishing on success or reporting and showing an error dialog on failure.
 */
package com.ixvano.android.danimeapp.book.toc

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.Guideline
import com.google.android.material.tabs.TabLayout
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.activity.BaseActivity
import com.ixvano.android.danimeapp.component.DialogWrapper
import com.ixvano.android.danimeapp.util.ContextUtils
import java.lang.ref.WeakReference
import unnamed.BookTocEventListener
import unnamed.BookTocFragment
import unnamed.BookTocItem
import unnamed.BookTocTab
import unnamed.BookTocThumbnail
import unnamed.DaniMeError
import unnamed.ErrorCategory
import unnamed.ErrorType
import unnamed.ErrorReason
import unnamed.BookTocItemListener
import unnamed.ViewerPresenter
import unnamed.inflateView

class BookComicTocActivity : BaseActivity(), TabLayout.OnTabSelectedListener, BookTocItemListener {

    /**
     * Set in onCreate. The tab also relies on this field, so the tab view must be created after it
     * is assigned.
     */
    private var tabLayout: TabLayout? = null
    private var tabView: View? = null
    /**
     * Filled from the intent extra in onCreate; whether it is empty decides which fragment
     * showTocFragment builds.
     */
    private val tocItems: HashMap<BookTocItem, BookTocThumbnail> =
        hashMapOf()
    /**
     * Weak, so this screen does not keep the listener alive; if it has been collected, item taps
     * do nothing and the screen stays open.
     */
    private var eventListenerRef: WeakReference<BookTocEventListener>? = null
    private var presenter: ViewerPresenter? = null

    companion object {
        private const val EXTRA_KEY_TITLE: String = "bookComicTocTitle"
        private const val EXTRA_KEY_TOC_ITEM: String = "bookComicTocItem"

        // Staged by the caller before launch and taken over in onCreate
        private var pendingEventListener: WeakReference<BookTocEventListener>? = null
        /**
         * Held strongly until onCreate clears it; a null presenter turns every presenter call here
         * into a no-op.
         */
        private var pendingPresenter: ViewerPresenter? = null

        /**
         * Only sets the target class. The listener goes into the shared static field, so a second
         * call before the activity starts overwrites the first.
         */
        fun createIntent(context: Context, eventListener: BookTocEventListener): Intent {
            val intent = Intent(context, BookComicTocActivity::class.java)
            pendingEventListener = WeakReference(eventListener)
            return intent
        }

        fun clearPendingEventListener() {
            pendingEventListener = null
        }

        fun stagePresenter(presenter: ViewerPresenter?) {
            pendingPresenter = presenter
        }

        fun clearPendingPresenter() {
            pendingPresenter = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setLegacyContentView(R.layout.activity_book_comic_toc, true)

        // On recreation the staged fields were already cleared by the first onCreate, or reset
        // with the process, so the screen closes instead of running without its listener and
        // presenter.
        if (savedInstanceState != null) {
            finish()
            return
        }

        // Taken over and cleared right away so a later launch cannot pick up stale objects.
        presenter = pendingPresenter
        clearPendingPresenter()
        eventListenerRef = pendingEventListener
        clearPendingEventListener()

        // A missing title yields an empty label.
        val tocTitle = intent.getStringExtra(EXTRA_KEY_TITLE) ?: ""
        (intent.getSerializableExtra(EXTRA_KEY_TOC_ITEM) as HashMap<*, *>)
            .iterator()
            .forEach { (key, value) ->
                if (key is BookTocItem && value is BookTocThumbnail) {
                    // Only pairs typed BookTocItem to BookTocThumbnail are copied; other entries
                    // are dropped silently.
                    tocItems[key] = value
                }
            }

        tabLayout = findViewById(R.id.book_toc_list_tab)
        // The listener is attached before the tab is added with select set to true, so that
        // selection reaches onTabSelected and loads the first fragment.
        tabLayout?.addOnTabSelectedListener(this)
        tabLayout?.newTab()
            ?.setCustomView(createTabView())
            ?.setTag(BookTocTab.Toc)
            ?.also { tab ->
                tabLayout?.addTab(tab, true)
            }

        setTitle(tocTitle)
        if (ContextUtils.isTablet(this)) {
            adjustTabletLayout()
        }
        // Setting a listener makes the root clickable, so taps on it are consumed and do nothing.
        findViewById<ViewGroup>(R.id.book_comic_toc_layout)
            ?.setOnClickListener { onRootClick(it) }
        findViewById<Button>(R.id.book_toc_dialog_close_button)
            ?.setOnClickListener { onCloseClick(it) }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning from the background logs the opening again.
        presenter?.logComicTocOpened()
    }

    override fun onStart() {
        super.onStart()
        // Paired with onStop, so the hidden notice fires only while this screen is started.
        registerBackgroundObserver()
    }

    override fun onStop() {
        super.onStop()
        unregisterBackgroundObserver()
    }

    override fun onTabSelected(tab: TabLayout.Tab) {
        runOnUiThread {
            // Tabs without a BookTocTab tag are ignored. The tab layout is disabled while the
            // fragment is swapped.
            val tocTab = tab.tag as? BookTocTab ?: return@runOnUiThread
            tabLayout?.isEnabled = false
            when (tocTab) {
                BookTocTab.Toc -> {
                    showTocFragment()
                }
            }
            tabLayout?.isEnabled = true
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {}
    override fun onTabReselected(tab: TabLayout.Tab) {}

    override fun onTocItemSelected(bookTocItem: BookTocItem) {
        runOnUiThread {
            val listener = eventListenerRef?.get() ?: return@runOnUiThread
            // The first callback closes the screen after a successful jump; the second reports the
            // failure to the presenter and then shows the error dialog.
            listener.jumpToTocItem(
                bookTocItem,
                { finish() },
                {
                    val error = DaniMeError(
                        ErrorType.BookReadingError,
                        ErrorCategory.ViewerLibraryError,
                        ErrorReason.ViewerPageMoveFailed,
                        R.string.dialog_message_error_viewer_error_has_occurred
                    )
                    presenter?.reportBookError(error)
                    showErrorDialog(error)
                })
        }
    }

    private fun registerBackgroundObserver() {
        // Keyed by this activity, so the removal in onStop targets this same observer.
        MyApplication.getInstance().addBackgroundObserver(this) {
            presenter?.notifyBookHidden()
        }
    }

    private fun unregisterBackgroundObserver() {
        MyApplication.getInstance().removeBackgroundObserver(this)
    }

    private fun adjustTabletLayout() {
        // These ids must exist in the content view, or the !! throws.
        val title = findViewById<View>(R.id.book_toc_title_area)!!
        val params = title.layoutParams as ViewGroup.MarginLayoutParams
        params.setMargins(0, params.topMargin, 0, params.bottomMargin)
        title.layoutParams = params
        val startLine = findViewById<Guideline>(R.id.book_toc_dialog_start_line)!!
        val endLine = findViewById<Guideline>(R.id.book_toc_dialog_end_line)!!
        // On tablets the dialog is narrowed to the middle 60% of the width, between the 20% and
        // 80% guidelines.
        startLine.setGuidelinePercent(0.2f)
        endLine.setGuidelinePercent(0.8f)
    }

    private fun setTitle(title: String) {
        val titleView = findViewById<TextView>(R.id.book_title_label)!!
        titleView.text = title
    }

    /**
     * Keeps the inflated view in tabView and returns that field, which is null if inflation
     * returned null.
     */
    fun createTabView(): View? {
        val view = inflateView(this, R.layout.book_comic_toc_tab_layout, null)
            .also { tabView = it }
        view?.findViewById<TextView>(R.id.tab_layout_text_view)?.setText(R.string.book_toc_tab)
        return tabView
    }

    fun showTocList() {
        supportFragmentManager.also { manager ->
            manager.beginTransaction()
                .also { transaction ->
                    transaction.replace(R.id.container, BookTocFragment())
                    transaction.commit()
                }
        }
    }

    /**
     * Passes the whole map under the same key used for the intent extra.
     */
    fun showItemsFragment() {
        supportFragmentManager.also { manager ->
            manager.beginTransaction()
                .also { transaction ->
                    val bundle = Bundle()
                    bundle.putSerializable(EXTRA_KEY_TOC_ITEM, tocItems)
                    val fragment = BookTocFragment()
                    fragment.arguments = bundle
                    transaction.replace(R.id.container, fragment)
                    transaction.commit()
                }
        }
    }

    fun showTocFragment() {
        if (tocItems.isEmpty()) {
            showTocList()
        } else {
            showItemsFragment()
        }
    }

    /**
     * Turns off the close animation, using overrideActivityTransition on API 34 and later and the
     * deprecated call on older versions.
     */
    override fun finish() {
        super.finish()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, 0)
        } else {
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        }
    }

    fun onRootClick(view: View) {
        // こっちは何もしなくて大丈夫
    }

    private fun onCloseClick(view: View) {
        closeToc()
    }

    fun closeToc() {
        // Logs before finishing, so the log call runs while the activity is still alive.
        presenter?.logBookDetail()
        finish()
    }

    private fun showErrorDialog(error: DaniMeError) {
        // Logs the error code first; if createDialog returns no builder, nothing is shown and the
        // screen stays open.
        presenter?.logScreenError("Viewer_error_modal", error.errorCode)
        val builder = error.createDialog(this, null)
            ?: return
        val dismissBook = {
            finish()
        }
        // Replaces the builder's message with the book error string, and the close button finishes
        // this screen.
        builder.setMessage(getString(R.string.book_error_dialog_title))
            .setPositiveButton(getString(R.string.book_error_dialog_button_close)) { _, _ ->
                dismissBook()
            }
        runOnUiThread {
            DialogWrapper(builder.create())
                .showDialogOn(this)
        }
    }
}
