/*
 * Hosts the book library screen, with an "all" tab that starts loading through
 * BookLibraryPresenter and an archive tab that shows the empty-library fragment. The
 * BookSeriesNavigator callbacks implemented here switch fragments, show indicators, download
 * progress and error dialogs, and each does its UI work inside runOnUiThread. BookLibraryState is
 * the shared screen state. It is stored in the BookLibrary session in onSaveInstanceState, taken
 * back in onCreate when the activity is recreated, and cleared from the session in onStart. While
 * the activity is paused, fragment switches are recorded in viewState and replayed in onResume.
 */
package com.ixvano.android.danimeapp.book.library

import android.app.AlertDialog
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.google.android.material.tabs.TabLayout
import com.ixvano.android.danimeapp.AccessPoint
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.activity.BaseActivity
import com.ixvano.android.danimeapp.activity.StoreActivity
import com.ixvano.android.danimeapp.book.image.BitmapCache
import com.ixvano.android.danimeapp.book.library.volume.BookLibraryVolumeActivity
import com.ixvano.android.danimeapp.component.DialogWrapper
import com.ixvano.android.danimeapp.analytics.AnalyticsTracker
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.util.ContextUtils

import java.lang.ref.WeakReference

import unnamed.DaniMeError
import unnamed.BookListType
import unnamed.BookSeries
import unnamed.BookSeriesListFragment
import unnamed.BookSeriesNavigator
import unnamed.BookLibraryState
import unnamed.BookLibraryModel
import unnamed.BadgeHub
import unnamed.BundleSizeCalculator
import unnamed.DownloadController
import unnamed.DownloadControllerFactory
import unnamed.FooterTabBarController
import unnamed.IndicatorFactory
import unnamed.LoadingIndicator
import unnamed.NoSeriesLibraryFragment
import unnamed.PresenterFragmentFactory
import unnamed.ViewState
import unnamed.inflateView

class BookLibraryActivity : BaseActivity(),
        TabLayout.OnTabSelectedListener, //タブの選択状態制御
        BookSeriesNavigator
{
    private var tabLayout: TabLayout? = null
    private var allTabView: View? = null
    private var archiveTabView: View? = null
    private var presenter: FooterTabBarController? = null
    // Guards against stacking dialogs: while this dialog is showing, new error dialogs are
    // dropped.
    private var errorDialog: AlertDialog? = null
    // At most one indicator is kept. It is cleared only after the hide animation reports onHidden.
    private var indicator: LoadingIndicator? = null
    // Set in onPause and cleared in onResume. While true, showBookView and showNoBookView defer
    // their fragment commit.
    private var paused = false
    // Created by showDownloadProgress and set to null by finishDownload, so progress updates after
    // the finish do nothing.
    private var downloadController: DownloadController? = null

    // Replaced in onCreate by the saved session state when the activity is recreated.
    private var state = BookLibraryState()
    private var controller = BookLibraryPresenter(this)
    // Holds the last fragment switch requested while paused. A later request overwrites an earlier
    // one.
    private var viewState = ViewState.NONE //強制復帰フラグ
    // The lambda reads the state field at call time, so fragments built after onCreate replaces
    // state get the restored object.
    private var fragmentFactory = PresenterFragmentFactory { state }
    // Attached to state on each showBookView, after state.reset().
    private val model = BookLibraryModel()


    /**
     * onCreate
     *
     * @param savedInstanceState savedInstanceState
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        //セッションの復元
        if (savedInstanceState != null) {
            // The session is used only when restoring. If the singleton or its session is absent,
            // the fresh state is kept.
            val previousState = BookLibrary.getInstance()?.session
            if (previousState != null) {
                this.state = previousState
            }
        }

        //フラグメントを差し替えてsuperを呼ぶ(Fragmentの生成に必要)
        this.supportFragmentManager.fragmentFactory = fragmentFactory
        super.onCreate(savedInstanceState)

        setLegacyContentView(R.layout.activity_book_library)
        //アクションバーを設定
        setSupportActionBar(findViewById<Toolbar>(R.id.book_library_toolbar))
        //戻るボタンを表示
        ContextUtils.showActionBarArrow(this, getString(R.string.book_library))

        val initialTabListType = BookListType.All

        tabLayout = findViewById(R.id.tabs)
        // The tab bar is hidden, but its tabs and listener are still built and drive the first
        // load.
        tabLayout?.visibility = View.GONE
        // The listener is registered before the tabs are added. Adding the All tab as selected
        // therefore fires onTabSelected, which starts the initial load.
        tabLayout?.addOnTabSelectedListener(this)

        val newAllTabItem = tabLayout?.newTab()
            ?.setCustomView(this.createAllTab())
            ?.setTag(initialTabListType)
        if (newAllTabItem != null) {
            tabLayout?.addTab(newAllTabItem, true)
        }

        val newArchiveTabItem = tabLayout?.newTab()
            ?.setCustomView(this.createArchiveTab())
            ?.setTag(BookListType.Archive)
        if (newArchiveTabItem != null) {
            // With All as the initial type this passes false, so only the All tab is selected.
            tabLayout?.addTab(newArchiveTabItem, initialTabListType == BookListType.Archive)
        }
        // Sets the tab colors explicitly so that both tab views match the initial type.
        this.updateTabSelection(initialTabListType)

        this.presenter = FooterTabBarController()
        presenter?.initializeAsync(this)
        // The controller is given only a weak reference to this activity.
        presenter?.setContentRef(WeakReference(this))
        BadgeHub.getInstance().refresh()

        // Back first closes an open popup menu. It finishes the screen only when no popup is
        // visible.
        onBackPressedDispatcher.addCallback(object: OnBackPressedCallback(true){
            override fun handleOnBackPressed() {
                //popup_menu_view の visibility が View.VISIBLE なら hidePopupMenu を呼ぶ
                val popup = findViewById<ViewGroup>(R.id.popup_menu_view)
                if(popup.visibility == View.VISIBLE){
                    presenter?.hidePopupMenu()
                }else{
                    finish()
                }
            }
        })

        controller.showLastError()
        controller.stopDownloads()
    }

    override fun onTabSelected(tab: TabLayout.Tab) {
        runOnUiThread {
            // Tags are set when the tabs are created. A tab without a BookListType tag is ignored.
            val listType = tab.tag as? BookListType ?: return@runOnUiThread
            // The tab layout stays disabled while the list type is switched, and is enabled again
            // afterwards.
            tabLayout?.isEnabled = false
            updateTabSelection(listType)
            if (listType == BookListType.All) {
                showAllBookList()
            } else {
                // Every type other than All, which here is Archive, shows the no-book view without
                // loading anything.
                showNoBookView()
            }
            tabLayout?.isEnabled = true
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {
    }

    override fun onTabReselected(tab: TabLayout.Tab) {
    }

    // Delegates to stopControllerAsync, which asks the controller to reload the library
    // information on the UI thread.
    override fun reloadLibrary() {
        stopControllerAsync()
    }

    override fun showDownloadProgress() {
        // The decor view is taken so that the progress view can overlay the whole window.
        val contentView = this.window.decorView as ViewGroup
        runOnUiThread {
            // A new controller is made on each call and replaces any earlier reference.
            this.downloadController = DownloadControllerFactory().create(this, contentView)
            (this.downloadController)?.show()
        }
    }

    override fun updateProgressCircle(progress: Int, max: Int) {
        runOnUiThread {
            this.downloadController?.updateProgress(progress, max)
        }
    }

    override fun finishDownload() {
        runOnUiThread {
            this.downloadController?.hide()
            this.downloadController = null
        }
    }

    override fun updateLibraryInfo() {
        runOnUiThread {
            controller.refreshLibraryInfo()
        }
    }

    override fun showBookView() {
        runOnUiThread {
            // The request is remembered and replayed by restoreViewState after onResume clears
            // paused.
            if (paused) {
                viewState = ViewState.BOOK_VIEW
                return@runOnUiThread
            }
            // The state is reset and given the model before the fragment is created, so the
            // fragment factory hands out the prepared state.
            state.reset()
            state.setModel(model)
            val fragmentTransaction = this.supportFragmentManager.beginTransaction()
            // The fragment is built through the installed factory rather than a constructor, so it
            // receives the shared state.
            val fragment = supportFragmentManager
                .fragmentFactory
                .instantiate(this.classLoader, BookSeriesListFragment::class.java.name)
            fragmentTransaction.replace(R.id.container, fragment)
            // A commit after the state has been saved throws IllegalStateException. The exception
            // is logged and the fragment is not shown.
            try {
                fragmentTransaction.commit()
            } catch (e: IllegalStateException) {
                Log.e("BookSeriesFragment transaction commit failed. ignore IllegalStateException", e)
            }
        }
    }

    override fun showNoBookView() {
        runOnUiThread {
            if (paused) {
                viewState = ViewState.NO_BOOK_VIEW
                return@runOnUiThread
            }
            // Unlike showBookView, no model is attached, since the empty view does not list
            // series.
            state.reset()
            val fragmentTransaction = this.supportFragmentManager.beginTransaction()
            val fragment = NoSeriesLibraryFragment()
            fragmentTransaction.replace(R.id.container, fragment)
        try {
            fragmentTransaction.commit()
        } catch (e: IllegalStateException) {
            Log.e("BookNoSeriesFragment transaction commit failed. ignore IllegalStateException", e)
        }
        }
    }

    override fun showBlockingIndicator() {
        runOnUiThread {
            // Touches on the whole window are blocked until hideIndicator clears the flag. The
            // indicator covers the decor view rather than the container.
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            val dialogContainer: ViewGroup = window.decorView as ViewGroup
            val loadingIndicator = IndicatorFactory.create(this, dialogContainer)
            // Any indicator already held is replaced without being hidden.
            this.indicator = loadingIndicator
            loadingIndicator?.show()
        }
    }

    override fun hideIndicator() {
        runOnUiThread {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            // indicator stays non-null until hiding finishes, so a showIndicator call during the
            // hide does nothing.
            this.indicator?.hide(object : LoadingIndicator.OnHideListener {
                override fun onHidden() {
                    indicator = null
                }
            })
        }
    }

    override fun showIndicator() {
        runOnUiThread {
            val loadingIndicator = indicator
            // Prevents a second indicator from stacking over the container.
            if (loadingIndicator != null) {
                Log.i("Indicator already showed. do nothing.")
                return@runOnUiThread
            }
            val container = findViewById<ConstraintLayout>(R.id.container)
            this.indicator = IndicatorFactory.create(this, container)
            this.indicator?.show()
        }
    }

    override fun showErrorDialog(requestError: DaniMeError) {
        // A dialog already on screen wins, and later errors are dropped. No dialog is shown when
        // createDialog returns null.
        if (errorDialog?.isShowing == true) {
            return
        }
        if (this.isFinishing) {
            return
        }

        val builder = requestError.createDialog(this) {
            // Dismissal clears the reference, so the next error can show a dialog.
            errorDialog = null
        } ?: return

        runOnUiThread {
            val dialog = builder.create()
            this.errorDialog = dialog
            DialogWrapper(dialog).showDialogOn(this)
        }
    }

    override fun showBookErrorDialog(requestError: DaniMeError) {
        if (errorDialog?.isShowing == true) {
            return
        }
        if (this.isFinishing) {
            return
        }

        // ダイアログが閉じられたら画面を終了する
        val builder = requestError.createDialog(this) {
            finish()
        } ?: return

        runOnUiThread {
            val dialog = builder.create()
            this.errorDialog = dialog
            DialogWrapper(dialog).showDialogOn(this)
        }
    }

    override fun openBookSeries(bookSeries: BookSeries) {
        runOnUiThread {
            // Opens the volume list for the chosen series.
            startActivity(BookLibraryVolumeActivity.createIntent(this, bookSeries))
        }
    }

    /**
     * destroy
     */
    override fun onDestroy() {
        // The series list is told to hide its edit layout before the activity is destroyed.
        val currentFragment = supportFragmentManager.findFragmentById(R.id.container)
        if (currentFragment is BookSeriesListFragment) {
            currentFragment.hideEditLayout()
        }
        presenter?.release()
        super.onDestroy()
        // The bitmap cache is cleared after the activity itself is destroyed.
        BitmapCache.instance.clear()
        runOnUiThread {
            errorDialog?.dismiss()
            errorDialog = null
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // An open popup menu is closed before the configuration change is handled.
        presenter?.hidePopupMenu()
        super.onConfigurationChanged(newConfig)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        val currentState = this.state
        // The state is stored in the session before super saves the bundle. onCreate reads it back
        // on recreation.
        BookLibrary.getInstance()?.updateSession(currentState)
        super.onSaveInstanceState(outState)

        val calculator = BundleSizeCalculator()
        val total = calculator.calculate(outState);
        // The threshold is 400 * 1024 = 409600 units of the calculator. For a larger bundle, such
        // as 500 * 1024, the bundle is emptied and the screen finishes instead of being restored.
        if (total > 400 * 1024) {
            outState.clear()
            finish()
        }
    }

    override fun onStart() {
        super.onStart()
        // onCreate has already consumed the session by this point, so clearing it here means it is
        // used for only one recreation.
        BookLibrary.getInstance()?.clearSession()
    }

    override fun onPause() {
        super.onPause()
        presenter?.hidePopupMenu()
        // From here on, fragment switches are deferred until onResume.
        paused = true
    }

    override fun onResume() {
        super.onResume()
        paused = false
        // This runs after paused is cleared, so the replayed switch commits instead of being
        // deferred again.
        restoreViewState() //元の状態に戻す
        //計測開始
        AnalyticsTracker().sendScreenView("Library_worklist", "BookLibraryActivity")
    }


    /**
     * onOptionsItemSelected
     *
     * @param item : action bar item
     * @return : result of super#onOptionsItemSelected()
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The popup is hidden before any item is handled, including items that fall through to
        // super.
        hideOptionMenu()

        when (item.itemId) {
            android.R.id.home -> { // 左上のボタンが押された時の処理
                AnalyticsTracker().sendBackTapEvent("Library_worklist")
                // The back callback registered in onCreate now finds the popup gone and finishes
                // the screen.
                this.onBackPressedDispatcher.onBackPressed()
            }
            R.id.menu_search -> { // search
                AnalyticsTracker().sendSearchTapEvent("Library_worklist")
                val intent = Intent(applicationContext, StoreActivity::class.java)
                intent.putExtra("url", AccessPoint.getUrl(R.id.url_search))
                startActivity(intent)
                // Search opens the store at the search URL and closes the library. It returns true
                // without calling super.
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun hideOptionMenu() {
        val menuLayout = findViewById<View>(R.id.popup_menu_view)
        menuLayout.visibility = View.GONE
    }

    fun showAllBookList() {
        // Reached when the All tab is selected, including its first selection during onCreate.
        controller.startLoading()
    }

    fun createAllTab(): View? {
        val v = inflateView(this, R.layout.book_library_tab_layout, null)
        // The view is kept so that setAllTabSelected can recolor it later.
        allTabView = v
        val textView = v?.findViewById<TextView>(R.id.tab_layout_text_view)
        textView?.setText(R.string.tab_all_book_list)
        return v
    }

    // Does nothing until createAllTab has stored the view. The selected and unselected states
    // differ in background and text color.
    fun setAllTabSelected(isSelected: Boolean) {
        val tabView = this.allTabView ?: return
        val textView = tabView.findViewById<TextView>(R.id.tab_layout_text_view)
        val imageView = tabView.findViewById<View>(R.id.tab_layout_without_current_image)
        if (isSelected) {
            imageView?.setBackgroundResource(R.color.book_library_tab_color_pressed)
            textView?.setTextColor(ContextCompat.getColor(this, R.color.book_library_tab_text_color_pressed))
        } else {
            imageView?.setBackgroundResource(R.color.book_library_tab_color)
            textView?.setTextColor(ContextCompat.getColor(this, R.color.book_library_tab_text_color))
        }
    }

    fun createArchiveTab(): View? {
        val v = inflateView(this, R.layout.book_library_tab_layout, null)
        // The view is kept so that setArchiveTabSelected can recolor it later.
        archiveTabView = v
        val textView = v?.findViewById<TextView>(R.id.tab_layout_text_view)
        textView?.setText(R.string.tab_archive_list)
        return v
    }

    fun setArchiveTabSelected(isSelected: Boolean) {
        val tabView = this.archiveTabView ?: return
        val textView = tabView.findViewById<TextView>(R.id.tab_layout_text_view)
        val imageView = tabView.findViewById<View>(R.id.tab_layout_without_current_image)
        if (isSelected) {
            imageView?.setBackgroundResource(R.color.book_library_tab_color_pressed)
            textView?.setTextColor(ContextCompat.getColor(this, R.color.book_library_tab_text_color_pressed))
        } else {
            imageView?.setBackgroundResource(R.color.book_library_tab_color)
            textView?.setTextColor(ContextCompat.getColor(this, R.color.book_library_tab_text_color))
        }
    }

    fun updateTabSelection(type: BookListType) {
        // Exactly one of the two tabs is highlighted for All or Archive.
        this.setAllTabSelected(type == BookListType.All)
        this.setArchiveTabSelected(type == BookListType.Archive)
    }

    /**
     * stopControllerAsync
     *
     * UIスレッドでコントローラーに本棚情報の再読み込みを依頼する。
     */
    fun stopControllerAsync() {
        runOnUiThread {
            // Asks the controller to reload the library information on the UI thread.
            controller.reloadBookLibraryInformation()
        }
    }

    /**
     * restoreViewState
     * Activityが生き返ったタイミングで状態を復帰する。
     */
    fun restoreViewState() {
        // viewState is reset before the show call, so the replayed request is not recorded again.
        when (viewState) {
            ViewState.NONE -> {}
            ViewState.BOOK_VIEW -> {
                viewState = ViewState.NONE
                this.showBookView()
            }
            ViewState.NO_BOOK_VIEW -> {
                viewState = ViewState.NONE
                showNoBookView()
            }
        }
    }

    /**
     * 画面の記録
     */
    fun recordScreen(screenName: String, position: Int?) {
        runOnUiThread {
            // The screen name and position go into state, which onSaveInstanceState stores in the
            // session.
            state.setScreen(screenName, position)
        }
    }
}
