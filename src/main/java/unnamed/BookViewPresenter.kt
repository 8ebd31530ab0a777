/*
 * Manages the controls drawn over the book viewer: header, footer, page slider, page counter, the
 * text-settings panel and two loading overlays. Most public entry points only pass work to
 * MainThreadExecutor.post, and the private helpers that do the work take the presenter explicitly.
 * Controllers are built by inflating layouts into fixed containers of the activity found through a
 * weak reference; a whole portrait or landscape set is rebuilt whenever the orientation layout is
 * applied. User actions from the controllers come back through the listener interfaces and are
 * passed on to the EventSink held in viewerListener.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.book.bookviewsupportparts.PageSliderView
import com.ixvano.android.danimeapp.book.viewer.BookActivity
import com.ixvano.android.danimeapp.util.ContextUtils
import java.lang.ref.WeakReference

/**
 * 付帯要素の表示制御を担当するプレゼンタークラス。
 *
 * ページスライダー、ヘッダー、フッター、ページカウンター、設定ダイアログなど
 * ビューワー上に重ねられるコントローラー群の初期化、表示状態管理、イベント仲介を行う。
 * レイアウト状態（横画面・縦画面・分析中）に応じた付帯UIの切り替えも担当する。
 */
class BookViewPresenter(
    bookActivity: BookActivity,
    private val listener: PageChangeListener,
    private val contentName: String,
    private val currentPage: BookPageNavigator,
    private val viewingDirection: PageLayoutCalculator,
    private val enableReadDirection: ReadingDirection,
    private val statusHolder: StatusHolder?,
    private val contentType: NavigationScope,
    private val bookContentDataType: ContentType,
    private val bookFontSize: FontSizeSetting,
    private val bookLineSpacing: LineSpacingSettings,
    private val bookTheme: ThemeManager,
    private val bookContentsAnalyzeState: AnalyzeState,
) :
    BookHeaderListener,
    FooterListener,
    CharacterSettingListener {

    /**
     * Weak, so the presenter does not keep the activity alive; every method that needs views reads
     * it first and does nothing if it has been cleared.
     */
    private val activityRef: WeakReference<BookActivity> = WeakReference(bookActivity)
    /**
     * Only one header/footer pair is normally held: applyOrientationLayout builds the pair for the
     * current orientation and nulls the other.
     */
    private var portraitHeaderController: BookHeaderController? = null
    private var portraitFooterController: BookFooterController? = null
    private var landscapeHeaderController: BookHeaderController? = null
    private var landscapeFooterController: BookFooterController? = null
    private var pageCountController: BookPageCountController? = null
    private var settingDialogController: CharacterSettingPanel? = null
    /**
     * Rebuilt by each setupPageSlider call; the bound kind (left, right or vertical) follows the
     * resolved reading direction.
     */
    private var pageSliderView: PageSliderView? = null
    /**
     * Created on demand by applyPageSliderVisibility and released by dismissContentOverlay; null
     * means no overlay is shown.
     */
    private var contentOverlay: LoadingIndicator? = null
    private var decorOverlay: LoadingIndicator? = null
    /**
     * Stays null until setViewerListener is called, and every notification is skipped until then.
     * setupPageSlider passes the value it holds at bind time, so a slider built earlier keeps a
     * null listener.
     */
    private var viewerListener: WeakReference<EventSink>? = null
    /**
     * Binds the inflated slider layout to the right kind of slider view and to the page change
     * listener.
     */
    private val pageSliderFactory = SliderListenerBinder()
    /**
     * Only stored and read back through setTransitioning and isTransitioning; nothing else in this
     * class reads it.
     */
    private var transitioning = false

    /**
     * Registers the inset listeners once, for the lifetime of the presenter, on containers that
     * are later emptied and refilled. The padding therefore stays on the containers when
     * controllers are swapped.
     */
    init {
        // The header takes the top and side insets but no bottom padding.
        ViewCompat.setOnApplyWindowInsetsListener(bookActivity.findViewById(R.id.header_parent_layout)) { v: View, insets: WindowInsetsCompat ->
            applyHeaderInsets(
                v,
                insets
            )
        }
        // The footer takes the bottom and side insets but no top padding.
        ViewCompat.setOnApplyWindowInsetsListener(bookActivity.findViewById(R.id.footer_parent_layout)) { v: View, insets: WindowInsetsCompat ->
            applyFooterInsets(
                v,
                insets
            )
        }
        // The vertical slider sits at the right edge, so only the right inset is applied.
        ViewCompat.setOnApplyWindowInsetsListener(bookActivity.findViewById(R.id.vertical_page_slider_area)) { v: View, insets: WindowInsetsCompat ->
            applyVerticalSliderInsets(
                v,
                insets
            )
        }
    }

    /** 分析中の状態に応じたGUI表示へ更新する。メインスレッドで実行する。 */
    fun postAnalyzingLayout() {
        MainThreadExecutor.post { applyAnalyzingLayout(this) }
    }

    /**
     * 画面の向きに応じたコントローラーを再構築し、横画面/縦画面の状態を反映する。
     * メインスレッドで実行する。コンテキストが解放済みの場合は処理しない。
     */
    fun postOrientationLayout() {
        MainThreadExecutor.post { applyOrientationLayout(this) }
    }

    /**
     * Attaches the overlay to the page view, so it covers the book content only.
     * createDecorOverlay covers the whole window instead.
     */
    fun createContentOverlay(activity: Activity) {
        val root = activity.findViewById<ViewGroup>(R.id.bookPageView)
        contentOverlay = IndicatorFactory.create(activity, root)
    }

    /**
     * 横画面用のヘッダー・フッター・ページスライダー・ページカウンターを組み立てる。
     * 縦画面の場合やコンテキストが解放済みの場合は無処理。
     */
    fun setupLandscapeControllers() {
        val parent = activityRef.get() ?: return

        // Gives up in portrait, so landscape controllers are never built while the device counts
        // as portrait. That includes multi-window cases, which the helper reports as portrait.
        if (ContextUtils.isPortraitFixPortraitIfMultiWindow(parent)) {
            return
        }

        val headerContent = parent.findViewById<ConstraintLayout>(R.id.header_parent_layout)
        // Clears whatever an earlier build or the other orientation left in the container, so
        // repeated calls replace the header instead of stacking copies.
        headerContent.takeIf { it.childCount != 0 }?.removeAllViews()
        val landscapeHeaderInflater = parent.layoutInflater
        val landscapeHeaderView = inflateView(
            landscapeHeaderInflater,
            R.layout.viewgroup_book_landscape_header_controller,
            headerContent
        )
        // The controller gets a weak reference back to this presenter, so header button presses
        // arrive at close, information and toc.
        landscapeHeaderController = BookHeaderController(landscapeHeaderView).apply {
            setListener(WeakReference(this@BookViewPresenter))
        }
        landscapeHeaderController?.postTitle(contentName)

        val footerContent = parent.findViewById<ConstraintLayout>(R.id.footer_parent_layout)
        footerContent.takeIf { it.childCount != 0 }?.removeAllViews()
        val landscapeFooterInflater = parent.layoutInflater
        val landscapeFooterView = inflateView(
            landscapeFooterInflater,
            R.layout.viewgroup_book_landscape_footer_controller,
            footerContent
        )
        landscapeFooterController = BookFooterController(landscapeFooterView).apply {
            setListener(
                WeakReference(
                    this@BookViewPresenter
                )
            )
        }
        // Previous/next volume buttons are set from the status holder, the current viewing
        // direction and the navigation scope.
        landscapeFooterController?.updateNavigationButtons(
            statusHolder,
            viewingDirection,
            contentType
        )
        // Horizontal directions (either way) select one orientation icon; top-to-bottom selects
        // the other.
        when (viewingDirection.direction()) {
            PageDirection.LEFT_TO_RIGHT, PageDirection.RIGHT_TO_LEFT -> {
                landscapeFooterController?.setOrientationImage(true)
            }

            PageDirection.TOP_TO_BOTTOM -> {
                landscapeFooterController?.setOrientationImage(false)
            }
        }
        // Both button visibilities depend only on the content data type, so some content types can
        // hide the orientation and font buttons.
        landscapeFooterController?.updateOrientationButtonVisibility(bookContentDataType)
        landscapeFooterController?.updateFontButtonVisibility(bookContentDataType)

        // The slider must be built before disableBackButton below, which acts on the new
        // pageSliderView.
        setupPageSlider()
        setupPageCountController()

        // The same footer background view is shared with portrait mode, which resets this top
        // margin to 0.
        val footer: View = parent.findViewById(R.id.footer_background)
        footer.visibility = View.VISIBLE
        // Sets a 20 dp top margin converted to pixels. For example, at density 2.0 this is 40 px,
        // and at 2.75 it is 55 px after truncation by toInt.
        val params = footer.layoutParams as ConstraintLayout.LayoutParams
        // With no application instance the method returns here. The margin, back-button,
        // analyzing-layout and focus steps below are then skipped, although the controllers above
        // are already built.
        val instance: Context = MyApplication.getInstance() ?: return
        params.setMargins(
            params.leftMargin,
            (20 * instance.resources.displayMetrics.density).toInt(),
            params.rightMargin,
            params.bottomMargin
        )
        footer.layoutParams = params

        // Landscape only: the portrait build calls showSliderBackground at this point instead.
        pageSliderView?.disableBackButton()

        // If analysis is still running, the freshly built slider and counter are switched to the
        // analyzing look. That update is posted, so it runs after this build.
        if (bookContentsAnalyzeState.isAnalyzing()) {
            postAnalyzingLayout()
        }
        landscapeHeaderController?.postDisableFocus()
        landscapeFooterController?.disableFocus()
    }

    /**
     * ページカウンターの表示レイアウトを画面向きに応じて切り替える。
     * 現在のページ番号・総ページ数の既存値があれば即座に反映する。
     * コンテキストが解放済みの場合は無処理。
     */
    fun setupPageCountController() {
        // Called from both orientation builds, so it reads the orientation itself rather than
        // taking it as a parameter.
        val parent = activityRef.get() ?: return
        val isPortraitMode =
            ContextUtils.isPortraitFixPortraitIfMultiWindow(parent)

        val pageCountAreaContent =
            parent.findViewById<ConstraintLayout>(R.id.book_page_count_area)
        // Removes the previous counter view so the new controller is the only one in the area.
        pageCountAreaContent.takeIf { it.childCount != 0 }?.removeAllViews()
        val pageCountInflater = parent.layoutInflater
        val pageCountView = inflateView(
            pageCountInflater,
            R.layout.viewgroup_book_page_count_controller,
            pageCountAreaContent
        )
        pageCountController = BookPageCountController(pageCountView)
        // The same layout resource is inflated in both orientations; the controller only switches
        // between its two arrangements.
        if (isPortraitMode) {
            pageCountController?.showPortraitLayout()
        } else {
            pageCountController?.showLandscapeLayout()
        }

        // Either value may be null, for example before the total page count is known. In that case
        // the counter keeps whatever its layout shows by default.
        currentPage.getPageNumber()
            ?.let { pageCountController?.setCurrentPage(it) }
        currentPage.getTotalPages()
            ?.let { pageCountController?.setPageTotal(it) }
    }

    /**
     * 縦画面用のヘッダー・フッター・ページスライダー・ページカウンターを組み立てる。
     * 横画面の場合やコンテキストが解放済みの場合は無処理。
     */
    fun setupPortraitControllers() {
        val parent = activityRef.get() ?: return

        // Mirrors the check in setupLandscapeControllers, so exactly one of the two builds acts
        // for a given orientation.
        if (!ContextUtils.isPortraitFixPortraitIfMultiWindow(parent)) {
            return
        }

        val headerContent = parent.findViewById<ConstraintLayout>(R.id.header_parent_layout)
        headerContent.takeIf { it.childCount != 0 }?.removeAllViews()
        val inflater = parent.layoutInflater
        val headerView = inflateView(
            inflater,
            R.layout.viewgroup_book_portrait_header_controller,
            headerContent
        )
        portraitHeaderController = BookHeaderController(headerView).apply {
            setListener(WeakReference(this@BookViewPresenter))
        }
        portraitHeaderController?.postTitle(contentName)

        val footerContent =
            parent.findViewById<ConstraintLayout>(R.id.footer_parent_layout)
        footerContent.takeIf { it.childCount != 0 }?.removeAllViews()
        val portraitFooterInflater = parent.layoutInflater
        val portraitFooterView = inflateView(
            portraitFooterInflater,
            R.layout.viewgroup_book_portrait_footer_controller,
            footerContent
        )
        portraitFooterController = BookFooterController(portraitFooterView).apply {
            setListener(
                WeakReference(this@BookViewPresenter)
            )
        }
        portraitFooterController?.updateNavigationButtons(
            statusHolder,
            viewingDirection,
            contentType
        )
        when (viewingDirection.direction()) {
            PageDirection.LEFT_TO_RIGHT, PageDirection.RIGHT_TO_LEFT -> {
                portraitFooterController?.setOrientationImage(true)
            }

            PageDirection.TOP_TO_BOTTOM -> {
                portraitFooterController?.setOrientationImage(false)
            }
        }
        portraitFooterController?.updateOrientationButtonVisibility(bookContentDataType)
        portraitFooterController?.updateFontButtonVisibility(bookContentDataType)

        // Made visible here because hideAllLayouts hides the whole overlay root.
        val footer: View = parent.findViewById(R.id.footer_background)
        footer.visibility = View.VISIBLE
        val params = footer.layoutParams as ConstraintLayout.LayoutParams
        // Resets the top margin that the landscape build sets to 20 dp; the other margins are
        // kept.
        params.setMargins(params.leftMargin, 0, params.rightMargin, params.bottomMargin)
        footer.layoutParams = params

        // Unlike the landscape build, the slider is created after the footer margin is set and
        // gets a background. The counter comes after it in both builds.
        setupPageSlider()
        pageSliderView?.showSliderBackground()
        setupPageCountController()

        if (bookContentsAnalyzeState.isAnalyzing()) {
            postAnalyzingLayout()
        }
        portraitHeaderController?.postDisableFocus()
        portraitFooterController?.disableFocus()
    }

    fun createDecorOverlay(activity: Activity) {
        // Uses the window's decor view, so this overlay also covers the header, footer and system
        // bar area; it uses the light indicator variant.
        val root = activity.window.decorView as ViewGroup
        decorOverlay = IndicatorFactory.createLight(activity, root)
    }

    fun setupPageSlider() {
        val parent = activityRef.get() ?: return

        // The orientation picks the container; the reading direction picks the layout and binding.
        val isPortraitMode =
            ContextUtils.isPortraitFixPortraitIfMultiWindow(parent)
        // The slider container, layout and binding all follow this readDirection.
        val readDirection = when (enableReadDirection) {
            // A fixed left direction is treated as right-to-left page order whatever the viewing
            // direction reports. The fixed-down setting always gives the vertical slider.
            ReadingDirection.FIXED_LEFT_DIRECTION -> {
                PageDirection.RIGHT_TO_LEFT
            }

            ReadingDirection.DYNAMIC_DIRECTION -> {
                viewingDirection.direction()
            }

            ReadingDirection.FIXED_DOWN_DIRECTION -> {
                PageDirection.TOP_TO_BOTTOM
            }
        }
        // For example, FIXED_LEFT_DIRECTION in portrait resolves to RIGHT_TO_LEFT, which gives the
        // portrait horizontal area, the left-direction layout and bindLeftSlider. Top-to-bottom
        // uses the vertical area in both orientations.
        val targetContainerId = resolveSliderAreaId(readDirection, isPortraitMode)
        val layoutId = resolveSliderLayoutId(readDirection)
        // Must run before inflating: it empties all slider areas, so only the new slider remains,
        // and it shows the target area.
        updateSliderAreas(targetContainerId)
        val container =
            parent.findViewById<ConstraintLayout>(targetContainerId)
        val inflater = parent.layoutInflater
        val sliderRoot = inflateView(inflater, layoutId, container)
        // LEFT_TO_RIGHT is bound as a right slider and RIGHT_TO_LEFT as a left slider, matching
        // the layouts chosen in resolveSliderLayoutId.
        pageSliderView = when (readDirection) {
            PageDirection.LEFT_TO_RIGHT -> {
                pageSliderFactory.bindRightSlider(
                    sliderRoot.findViewById(R.id.page_slider_parent),
                    listener
                )
            }

            PageDirection.RIGHT_TO_LEFT -> {
                pageSliderFactory.bindLeftSlider(
                    sliderRoot.findViewById(R.id.page_slider_parent),
                    listener
                )
            }

            PageDirection.TOP_TO_BOTTOM -> {
                pageSliderFactory.bindVerticalSlider(
                    sliderRoot.findViewById(R.id.page_slider_parent),
                    listener
                )
            }
        }
        // Gives the new slider the current page, whether a URI is still pending, and the viewer
        // listener as it is now.
        pageSliderView?.bindPage(currentPage, currentPage.hasPendingUri(), viewerListener)
        pageSliderView?.setFocusOut()
    }

    /**
     * 付帯UIが表示中なら非表示にし、非表示なら画面向きに応じて表示する。
     * メインスレッドで実行する。
     */
    fun postLayoutRefresh() {
        MainThreadExecutor.post { refreshLayout(this) }
    }

    /** ページスライダーとページカウンターを現在ページで更新する。メインスレッドで実行する。 */
    fun postPageSliderRefresh() {
        MainThreadExecutor.post { applyPageSliderRefresh(this) }
    }

    /** ページカウンターを更新する。メインスレッドで実行する。 */
    fun postPageIndex(index: Int) {
        MainThreadExecutor.post { applyPageIndex(this, index) }
    }

    /** ページ遷移中フラグを更新する。 */
    fun setTransitioning(value: Boolean) {
        transitioning = value
    }

    /** ビューワーのコールバック参照を設定する。 */
    fun setViewerListener(listener: WeakReference<EventSink>) {
        viewerListener = listener
    }

    /**
     * 各スライダー領域を空にし、[targetContainerKey] に応じて
     * 縦画面横スライダー用エリアと縦スライダー用エリアの表示を切り替える。
     * コンテキストが解放済みの場合は無処理。
     */
    fun updateSliderAreas(targetContainerKey: Int? = null) {
        // Passing null or an unknown id empties every area and hides the portrait and vertical
        // ones, which is how clearSliderAreas works.
        val parent = activityRef.get() ?: return

        val portraitHorizontalSliderView: ConstraintLayout =
            parent.findViewById(R.id.portrait_horizontal_page_slider_area)
        // All three areas are emptied before visibilities change, so at most one slider exists
        // after a rebuild.
        if (portraitHorizontalSliderView.childCount > 0) {
            portraitHorizontalSliderView.removeAllViews()
        }
        // Looked up as nullable, unlike the other two areas. Its visibility is never changed here,
        // only its children.
        val landscapeSliderView: ConstraintLayout? =
            parent.findViewById(R.id.landscape_horizontal_page_slider_area)
        landscapeSliderView?.takeIf { it.childCount > 0 }?.removeAllViews()
        val verticalSliderView: ConstraintLayout =
            parent.findViewById(R.id.vertical_page_slider_area)
        if (verticalSliderView.childCount > 0) {
            verticalSliderView.removeAllViews()
        }
        when (targetContainerKey) {
            R.id.portrait_horizontal_page_slider_area -> {
                portraitHorizontalSliderView.visibility = View.VISIBLE
                verticalSliderView.visibility = View.GONE
            }

            // For the landscape target both other areas are hidden; the landscape area keeps the
            // visibility its layout gives it.
            R.id.landscape_horizontal_page_slider_area -> {
                portraitHorizontalSliderView.visibility = View.GONE
                verticalSliderView.visibility = View.GONE
            }

            R.id.vertical_page_slider_area -> {
                portraitHorizontalSliderView.visibility = View.GONE
                verticalSliderView.visibility = View.VISIBLE
            }

            else -> {
                portraitHorizontalSliderView.visibility = View.GONE
                verticalSliderView.visibility = View.GONE
            }
        }
    }

    fun setSettingDialogLandscape(isLandscape: Boolean) {
        val parent = activityRef.get() ?: return

        // Only acts when the settings panel is currently inflated; otherwise the controller
        // reference may be stale or null.
        if (parent.findViewById<ConstraintLayout>(R.id.character_setting_dialog_area).childCount == 0) return
        settingDialogController?.applyVisibilityAsync(isLandscape)
    }

    /**
     * 現在ページを更新し、ページスライダーとページカウンターへ反映する。
     * UIスレッドで実行され、ページカウンターはビューが表示中の場合のみ反映される。
     */
    fun setCurrentPageIndex(pageIndex: Int) {
        // The page model is updated at once, while the slider and counter are updated later
        // through the post.
        currentPage.setPageNumber(pageIndex)
        // The counter part goes through setPageCount, so it is skipped while the overlay root is
        // hidden.
        MainThreadExecutor.post { setPageSliderPage(this, pageIndex) }
    }

    /** 付帯UIのスライダー位置をUIスレッドで再描画する。 */
    fun postRefreshPageSlider() {
        MainThreadExecutor.post { refreshPageSlider(this) }
    }

    /** ページ遷移中かどうかを返す。 */
    fun isTransitioning() = transitioning

    /**
     * ページカウンターの現在ページを更新する。
     * ビューが表示されている場合のみ即座に反映される。
     */
    fun setPageCount(index: Int) {
        // Drops the update while the overlay is hidden. The counter gets the stored page again
        // from setupPageCountController when it is next built.
        if (!isViewerVisible()) {
            return
        }
        pageCountController?.setCurrentPage(index)
    }

    /**
     * 読み方向と画面向きからスライダーコンテナの IDを決定する。
     */
    fun resolveSliderAreaId(readDirection: PageDirection, isPortraitMode: Boolean): Int {
        // Both horizontal directions share one container per orientation; only the vertical
        // container is the same for portrait and landscape.
        return if (isPortraitMode) {
            when (readDirection) {
                PageDirection.LEFT_TO_RIGHT, PageDirection.RIGHT_TO_LEFT ->
                    R.id.portrait_horizontal_page_slider_area

                PageDirection.TOP_TO_BOTTOM ->
                    R.id.vertical_page_slider_area
            }
        } else {
            when (readDirection) {
                PageDirection.LEFT_TO_RIGHT, PageDirection.RIGHT_TO_LEFT ->
                    R.id.landscape_horizontal_page_slider_area

                PageDirection.TOP_TO_BOTTOM ->
                    R.id.vertical_page_slider_area
            }
        }
    }

    /**
     * 読み方向からスライダーレイアウトのリソース IDを決定する。
     */
    fun resolveSliderLayoutId(readDirection: PageDirection): Int {
        // Each of the three directions maps to its own slider layout; the container is chosen
        // separately by resolveSliderAreaId.
        return when (readDirection) {
            PageDirection.LEFT_TO_RIGHT ->
                R.layout.viewgroup_pageslider_right_direction

            PageDirection.RIGHT_TO_LEFT ->
                R.layout.viewgroup_pageslider_left_direction

            PageDirection.TOP_TO_BOTTOM ->
                R.layout.viewgroup_pageslider_vertical
        }
    }

    /**
     * 全てのGUI要素を非表示にする。UIスレッドで実行され、
     * コントローラー参照とスライダー領域をすべて解除する。
     */
    fun postHideAllLayouts() {
        MainThreadExecutor.post { hideAllLayouts(this) }
    }

    /** コンテンツオーバーレイを解除し、参照をクリアする。 */
    fun dismissContentOverlay() {
        // Safe to call repeatedly: with no overlay, the hide call is skipped and the field stays
        // null.
        contentOverlay?.hide()
        contentOverlay = null
    }

    /** 横画面用ヘッダー・フッターコントローラーの参照をクリアする。 */
    fun clearHeaderFooter() {
        landscapeHeaderController = null
        landscapeFooterController = null
    }

    /**
     * BookActivity を終了する。
     * UIスレッドで finish() を呼び出す。
     */
    override fun close() {
        MainThreadExecutor.post { finishBookActivity(this) }
    }

    /** ページカウンターコントローラーの参照をクリアする。 */
    fun clearPageCountController() {
        pageCountController = null
    }

    /** 次の巻を開くよう ViewerListener へ通知する（false は次の巻）。 */
    override fun onNextClick() {
        // Passes false to openAdjacentVolume, which the private helpers pair with the next volume.
        MainThreadExecutor.post { disableViewer(this) }
    }

    /** スライダーコンテナを全て非表示にする。 */
    fun clearSliderAreas() {
        updateSliderAreas(null)
    }

    /** 巻の詳細を開く。 */
    override fun information() {
        val parent = activityRef.get() ?: return

        parent.showSeriesDetail()
    }

    /** 目次を開く。 */
    override fun toc() {
        activityRef.get()?.showToc()
    }

    /**
     * ページの並びを横と縦で切り替え、フッターのボタンを新しい向きで作り直す。
     * ブックビューが無い場合は無処理。
     */
    override fun onOrientationClick() {
        // Returns before any change if no bridge instance is available.
        val bridge = ViewBridge.getInstance() ?: return
        // Toggles the axis: VERTICAL becomes HORIZONTAL, and any other value becomes VERTICAL.
        val axis = if (bridge.getScrollAxis() == ScrollAxis.VERTICAL) ScrollAxis.HORIZONTAL else ScrollAxis.VERTICAL
        // If no animation type is available the method returns here, leaving the axis unchanged
        // and the controls not rebuilt.
        bridge.changePageLayout(axis, bridge.getPageAnimationType() ?: return)
        // Rebuilds the controls so the footer icon and slider reflect the new layout.
        postOrientationLayout()
    }

    /** 縦画面用コントローラー参照をクリアする。 */
    fun clearPortraitControllers() {
        portraitHeaderController = null
        portraitFooterController = null
    }

    /** ViewerListener に通知し、付帯UIを非表示にする。 */
    fun onReset() {
        MainThreadExecutor.post { resetViewerAndHide(this) }
    }

    /** ビューワーの装飾オーバーレイを解除し、参照をクリアする。 */
    fun dismissDecorOverlay() {
        decorOverlay?.hide()
        decorOverlay = null
    }

    /** ViewerListener へ通知する。 */
    override fun onSettingClick() {
        MainThreadExecutor.post { notifyViewerReady(this) }
    }

    /**
     * 表示テーマの変更を反映する。
     * UIスレッドで実行され、テーマが変更された場合のみ反映される。
     */
    override fun onThemeChanged(changeTheme: AppTheme) {
        MainThreadExecutor.post { applyThemeChange(this, changeTheme) }
    }

    /** 文字サイズの変更を反映する。 */
    override fun onSizeChanged(changeSize: FontSizeStep) {
        MainThreadExecutor.post { applyChangedSize(this, changeSize) }
    }

    /**
     * 文字設定ダイアログを表示する。
     * UIスレッドで実行される。
     */
    override fun onFontClick() {
        MainThreadExecutor.post { showFontSettingDialog(this) }
    }

    /**
     * 文字設定ダイアログを非表示にし、ダイアログをUIから除去する。
     * UIスレッドで実行される。
     */
    override fun onFontSettingHidden() {
        MainThreadExecutor.post { hideFontSettingDialog(this) }
    }

    /**
     * 行間設定の変更を反映する。
     * UIスレッドで実行され、行間が変更された場合のみ反映される。
     */
    override fun onLineSpacingChanged(changeLineSpacing: LineSpacingMode) {
        MainThreadExecutor.post { applyLineSpacing(this, changeLineSpacing) }
    }

    /** ViewerListener へ通知する。 */
    fun onRefreshRequested() {
        MainThreadExecutor.post { refreshViewer(this) }
    }

    /**
     * 画面向きに応じたフッターコントローラーへ有効状態を反映する。
     * UIスレッドで実行される。
     */
    fun postControllerVisibility(enabled: Boolean) {
        MainThreadExecutor.post { applyControllerVisibility(this, enabled) }
    }

    /** 前の巻を開くよう ViewerListener へ通知する（true は前の巻）。 */
    override fun onPreviousClick() {
        MainThreadExecutor.post { enableViewer(this) }
    }

    /** コンテンツオーバーレイの表示を切り替える。UIスレッドで実行される。 */
    fun postContentOverlayVisibility(visible: Boolean) {
        MainThreadExecutor.post { applyPageSliderVisibility(this, visible) }
    }

    /** 装飾オーバーレイの表示を切り替える。UIスレッドで実行される。 */
    fun postDecorOverlayVisibility(visible: Boolean) {
        MainThreadExecutor.post { applyDecorOverlayVisibility(this, visible) }
    }

    /** 分析完了後のレイアウトへ更新する。UIスレッドで実行される。 */
    fun postAnalyzeCompleteLayout() {
        MainThreadExecutor.post { applyAnalyzeCompleteLayout(this) }
    }

    /** 付帯UIのルートレイアウトが表示中かどうかを返す。 */
    fun isViewerVisible(): Boolean {
        // A missing parent_layout, or an activity that has been released, counts as not visible.
        val view: View? = activityRef.get()?.findViewById<ConstraintLayout>(R.id.parent_layout)
        return view != null && view.visibility == View.VISIBLE
    }

    /** 前の巻を開くよう ViewerListener へ通知する。 */
    private fun enableViewer(presenter: BookViewPresenter) {
        presenter.viewerListener?.get()?.openAdjacentVolume(true)
    }

    /** 次の巻を開くよう ViewerListener へ通知する。 */
    private fun disableViewer(presenter: BookViewPresenter) {
        presenter.viewerListener?.get()?.openAdjacentVolume(false)
    }

    /** テーマ変更を ViewerListener に通知する。 */
    private fun applyThemeChange(presenter: BookViewPresenter, changeTheme: AppTheme) {
        // Each settings change is forwarded only when the matching settings holder reports the
        // value as different. Picking the current value again therefore sends nothing.
        if (presenter.bookTheme.isThemeChanged(changeTheme)) {
            presenter.viewerListener?.get()?.onThemeChanged(changeTheme)
        }
    }

    /** サイズ変更を ViewerListener に通知する。 */
    private fun applyChangedSize(presenter: BookViewPresenter, changeSize: FontSizeStep) {
        if (presenter.bookFontSize.isFontSizeChanged(changeSize)) {
            presenter.viewerListener?.get()?.onFontSizeChanged(changeSize)
        }
    }

    /** ViewerListener に通知する。 */
    private fun notifyViewerReady(presenter: BookViewPresenter) {
        presenter.viewerListener?.get()?.openViewerSettings()
    }

    /** 行間変更を ViewerListener に通知する。 */
    private fun applyLineSpacing(presenter: BookViewPresenter, changeLineSpacing: LineSpacingMode) {
        if (presenter.bookLineSpacing.isLineSpacingChanged(changeLineSpacing)) {
            presenter.viewerListener?.get()?.onLineSpacingChanged(changeLineSpacing)
        }
    }

    /** viewerListener の onViewerMenuShown を呼び出す。 */
    private fun refreshViewer(presenter: BookViewPresenter) {
        presenter.viewerListener?.get()?.onViewerMenuShown()
    }

    /** 分析中のレイアウトへ更新する。 */
    private fun applyAnalyzingLayout(presenter: BookViewPresenter) {
        presenter.pageSliderView?.setAnalyzingLayout()
        presenter.pageCountController?.setAnalyzingLayout()
    }

    /** 画面の向きに応じたコントローラーを再構築する。 */
    private fun applyOrientationLayout(presenter: BookViewPresenter) {
        // Runs on each orientation change or show request and rebuilds everything for the current
        // orientation; the other orientation's references are cleared afterwards.
        val parent = presenter.activityRef.get() ?: return

        // The setup methods check the orientation themselves, so this branch only decides which
        // references to drop and how the settings panel is arranged.
        if (ContextUtils.isPortraitFixPortraitIfMultiWindow(parent)) {
            presenter.setupPortraitControllers()
            presenter.clearHeaderFooter()
            presenter.setSettingDialogLandscape(false)
        } else {
            presenter.setupLandscapeControllers()
            presenter.clearPortraitControllers()
            presenter.setSettingDialogLandscape(true)
        }

        // Showing the overlay root and the system bars here is the counterpart of hideAllLayouts.
        val overlayView = parent.findViewById<ConstraintLayout>(R.id.parent_layout)
        overlayView.visibility = View.VISIBLE
        parent.setSystemBarsVisible(true)
    }

    /** 付帯UIが表示中なら全て非表示にし、非表示なら画面向きに応じて表示する。 */
    private fun refreshLayout(presenter: BookViewPresenter) {
        // Acts as a toggle, and the chosen action is posted again rather than run in place.
        if (presenter.isViewerVisible()) {
            presenter.postHideAllLayouts()
        } else {
            presenter.postOrientationLayout()
        }
    }

    /** ページスライダーとページカウンターを現在ページで更新する。 */
    private fun applyPageSliderRefresh(presenter: BookViewPresenter) {
        presenter.pageSliderView?.refreshPageSlider()
        presenter.pageCountController?.updatePage(presenter.currentPage)
    }

    /** ページカウンターを指定ページに更新する。 */
    private fun applyPageIndex(presenter: BookViewPresenter, index: Int) {
        presenter.setPageCount(index)
    }

    /** スライダーの位置を再描画する。 */
    private fun refreshPageSlider(presenter: BookViewPresenter) {
        presenter.pageSliderView?.refreshPageSlider()
    }

    /** スライダーの位置を指定ページに合わせる。 */
    private fun setPageSliderPage(presenter: BookViewPresenter, pageIndex: Int) {
        presenter.pageSliderView?.updateCurrentPage(pageIndex)
        presenter.setPageCount(pageIndex)
    }

    /** 全てのコントローラーを非表示・リソースを解放する。 */
    private fun hideAllLayouts(presenter: BookViewPresenter) {
        // Views are removed first and the controller references cleared afterwards, so no cleared
        // controller is left pointing at a view still on screen.
        val parent = presenter.activityRef.get() ?: return

        val overlayView: View? = parent.findViewById(R.id.parent_layout)
        overlayView?.visibility = View.GONE

        val headerView = parent.findViewById<ConstraintLayout>(R.id.header_parent_layout)
        headerView?.takeIf { it.childCount != 0 }?.removeAllViews()

        val footerView = parent.findViewById<ConstraintLayout>(R.id.footer_parent_layout)
        footerView?.takeIf { it.childCount != 0 }?.removeAllViews()

        val pageCountView =
            parent.findViewById<ConstraintLayout>(R.id.book_page_count_area)
        if (pageCountView.childCount != 0) {
            pageCountView.removeAllViews()
        }

        // Both orientation pairs are cleared whatever the current orientation, since either may be
        // set.
        presenter.clearPortraitControllers()
        presenter.clearHeaderFooter()
        presenter.clearPageCountController()
        presenter.clearSliderAreas()

        // Hides the system bars; the inset listeners ignore bar visibility, so the padding stays
        // the same.
        parent.setSystemBarsVisible(false)
    }

    /** ViewerListener に通知し、全てのGUIを非表示にする。 */
    private fun resetViewerAndHide(presenter: BookViewPresenter) {
        // The viewer is told the menu is closing before the hide is posted.
        presenter.viewerListener?.get()?.sendMenuCloseEvent()
        presenter.postHideAllLayouts()
    }

    /** ダイアログ領域を表示化しリスナを登録する。 */
    private fun showFontSettingDialog(presenter: BookViewPresenter) {
        val parent = presenter.activityRef.get() ?: return

        // The panel gets the orientation and tablet flags when it is built; later orientation
        // changes reach it through setSettingDialogLandscape.
        val isLandscapeMode = !ContextUtils.isPortraitFixPortraitIfMultiWindow(parent)
        val isTabletDevice = ContextUtils.isTablet(parent)
        val dialogHolder =
            parent.findViewById<ConstraintLayout>(R.id.character_setting_dialog_area)
        dialogHolder.takeIf { it.childCount != 0 }?.removeAllViews()
        val inflater = parent.layoutInflater
        val panelView = inflateView(
            inflater,
            R.layout.viewgroup_book_character_setting_dialog,
            dialogHolder
        )
        // The panel gets the same settings holders that applyThemeChange, applyChangedSize and
        // applyLineSpacing compare against, so both sides see the same current values.
        presenter.settingDialogController = CharacterSettingPanel(
            panelView,
            isLandscapeMode,
            isTabletDevice,
            presenter.bookFontSize,
            presenter.bookLineSpacing,
            presenter.bookTheme,
            presenter.bookContentsAnalyzeState
        )
        // Panel events come back to this presenter as onThemeChanged, onSizeChanged,
        // onLineSpacingChanged and onFontSettingHidden.
        presenter.settingDialogController?.setListener(WeakReference(presenter))
        dialogHolder.visibility = View.VISIBLE
        parent.sendScreenLog("Viewer_set_font")
    }

    /** ダイアログ領域を非表示に戻し参照をクリアする。 */
    private fun hideFontSettingDialog(presenter: BookViewPresenter) {
        val parent = presenter.activityRef.get() ?: return

        val dialogHolder =
            parent.findViewById<ConstraintLayout>(R.id.character_setting_dialog_area)
        // Removes the panel without checking for children first, so calling it with no panel shown
        // only hides the area.
        dialogHolder.removeAllViews()
        dialogHolder.visibility = View.GONE
        presenter.settingDialogController = null
    }

    /** BookActivity を終了する。 */
    private fun finishBookActivity(presenter: BookViewPresenter) {
        val parent = presenter.activityRef.get() ?: return

        // sendBackEvent runs before finish, while the activity is still alive.
        parent.sendBackEvent()
        parent.finish()
    }

    /** ヘッダー領域にシステムバー・カットアウト分のパディングを設定する。 */
    private fun applyHeaderInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val typeMask = WindowInsetsCompat.Type.systemBars() or
                WindowInsetsCompat.Type.displayCutout() or
                WindowInsetsCompat.Type.statusBars()
        // Ignoring visibility returns the insets as if the bars were shown, so the padding does
        // not jump when setSystemBarsVisible hides or shows the bars.
        val bars = insets.getInsetsIgnoringVisibility(typeMask)
        // The insets are returned unconsumed, so child views still receive them.
        v.setPadding(bars.left, bars.top, bars.right, 0)
        return insets
    }

    /** フッター領域にシステムバー・カットアウト分のパディングを設定する。 */
    private fun applyFooterInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val typeMask = WindowInsetsCompat.Type.systemBars() or
                WindowInsetsCompat.Type.displayCutout() or
                WindowInsetsCompat.Type.statusBars()
        val bars = insets.getInsetsIgnoringVisibility(typeMask)
        // Left and right padding keep the footer buttons clear of side cutouts and navigation bars
        // in landscape.
        v.setPadding(bars.left, 0, bars.right, bars.bottom)
        return insets
    }

    /** 縦スライダー領域にシステムバー・カットアウト分の右パディングを設定する。 */
    private fun applyVerticalSliderInsets(
        v: android.view.View,
        insets: WindowInsetsCompat,
    ): WindowInsetsCompat {
        val typeMask = WindowInsetsCompat.Type.systemBars() or
                WindowInsetsCompat.Type.displayCutout() or
                WindowInsetsCompat.Type.statusBars()
        val bars = insets.getInsetsIgnoringVisibility(typeMask)
        // Only the right inset is used; left, top and bottom padding are set to zero.
        v.setPadding(0, 0, bars.right, 0)
        return insets
    }

    /** コンテンツオーバーレイの表示を切り替える。 */
    private fun applyPageSliderVisibility(presenter: BookViewPresenter, asVisible: Boolean) {
        val parent = presenter.activityRef.get() ?: return

        // With visible true and an overlay already shown, nothing changes. With visible false, the
        // overlay is dismissed even if none exists, which has no effect.
        val shouldShow = asVisible && (presenter.contentOverlay == null)
        if (shouldShow) {
            presenter.createContentOverlay(parent)
        } else {
            if (!asVisible) {
                presenter.dismissContentOverlay()
            }
        }
    }

    /** 画面向きに応じたフッターコントローラーへ有効状態を反映する。 */
    private fun applyControllerVisibility(presenter: BookViewPresenter, enabled: Boolean) {
        val parent = presenter.activityRef.get() ?: return

        // Only the footer for the current orientation is updated; if it has not been built, the
        // call is skipped.
        if (ContextUtils.isPortraitFixPortraitIfMultiWindow(parent)) {
            presenter.portraitFooterController?.setNavigationEnabled(enabled)
        } else {
            presenter.landscapeFooterController?.setNavigationEnabled(enabled)
        }
    }

    /** 装飾オーバーレイの表示を切り替える。 */
    private fun applyDecorOverlayVisibility(presenter: BookViewPresenter, asVisible: Boolean) {
        val parent = presenter.activityRef.get() ?: return

        // Same rule as the content overlay: create only when asked to show and none exists,
        // dismiss whenever asked to hide.
        val shouldShow = asVisible && (presenter.decorOverlay == null)
        if (shouldShow) {
            presenter.createDecorOverlay(parent)
        } else {
            if (!asVisible) {
                presenter.dismissDecorOverlay()
            }
        }
    }

    /** 分析完了後のレイアウトへ更新する。 */
    private fun applyAnalyzeCompleteLayout(presenter: BookViewPresenter) {
        presenter.pageSliderView?.setAnalyzeCompleteLayout()
        presenter.pageCountController?.setAnalyzeCompleteLayout()
    }

}
