/*
 * Wraps a page view and a holder behind one process-wide instance, turning app requests such as
 * theme, font size, line height, page layout, zoom, page jumps and cache data into writes and
 * reads on the view's configuration and calls on the view. getInstance returns null until attach
 * has run, and again after detach. The view and the holder are both held weakly, so each public
 * method first dereferences them and, if one is gone, does nothing or returns null or false.
 * Setters for layout-affecting settings follow their writes with applyConfiguration so the view
 * reanalyses its content.
 */
package unnamed

import android.graphics.Color
import android.graphics.PointF
import android.net.Uri
import com.talbeza.bookreader.BookPageView
import com.talbeza.bookreader.ViewerSettings
import com.ixvano.android.danimeapp.log.Log
import java.lang.ref.WeakReference

/**
 * ライブラリのビューを操作するクラス
 *
 * また、生成には ビューと、コンテンツで使用している画面方向の参照が必要となる。
 *
 * @param view コンテンツを保持しているライブラリのビューオブジェクト
 */
class ViewBridge private constructor(
    view: BookPageView,
    holder: HolderProvider?
) {
    companion object {
        /**
         * Holds at most one bridge; attach replaces any previous one outright and detach only
         * drops this reference.
         */
        private var instance: ViewBridge? = null

        fun getInstance(): ViewBridge? = instance

        fun attach(library: BookPageView, holder: HolderProvider?) {
            instance = ViewBridge(library, holder)
        }

        fun detach() {
            instance = null
        }
    }

    /**
     * Weak, so the bridge does not keep the view alive; once the view is collected, get() yields
     * null and the let blocks below are skipped.
     */
    private var viewRef: WeakReference<BookPageView>? = WeakReference(view)

    /**
     * Wraps a possibly null holder; a null holder behaves like a collected one, so methods that
     * read the book then return null.
     */
    private var bookRef: WeakReference<HolderProvider?>? = WeakReference(holder)

    /**
     * Each branch sets background then foreground, and applyConfiguration runs after both so one request covers
     * the two colour changes.
     */
    fun setTheme(theme: AppTheme) {
        viewRef?.get()?.let { view ->
            when (theme) {
                AppTheme.DARK_THEME -> {
                    Log.v("App->ManLib set backgroundColor = BLACK")
                    view.configuration.setBackgroundColor(Color.BLACK)
                    Log.v("App->ManLib set foregroundColor = WHITE")
                    view.configuration.textColor = Color.WHITE
                }
                AppTheme.LIGHT_THEME -> {
                    Log.v("App->ManLib set backgroundColor = TRANSPARENT")
                    view.configuration.setBackgroundColor(Color.TRANSPARENT)
                    Log.v("App->ManLib set foregroundColor = TRANSPARENT")
                    view.configuration.textColor = Color.TRANSPARENT
                }
            }
            view.applyConfiguration()
        }
    }

    fun getTheme(): AppTheme? {
        return viewRef?.get()?.let { view ->
            Log.v("App->ManLib get backgroundColor")
            // Any background other than WHITE or TRANSPARENT counts as dark; BLACK written by
            // setTheme(DARK_THEME) reads back as DARK_THEME, and TRANSPARENT from LIGHT_THEME
            // reads back as LIGHT_THEME.
            if (view.configuration.backgroundColor != Color.WHITE && view.configuration.backgroundColor != Color.TRANSPARENT)
                AppTheme.DARK_THEME
            else
                AppTheme.LIGHT_THEME
        }
    }

    fun setFontSizeAndAnalyze(fontSize: Int): Int? {
        return viewRef?.get()?.let { view ->
            Log.v("App->ManLib set fontSize = $fontSize")
            view.configuration.fontSize = fontSize

            Log.v("App->ManLib requestAnalysis")
            view.applyConfiguration()
            // Returns the font size read back from the configuration after applyConfiguration, not
            // the argument itself; null only when the view is gone.
            view.configuration.fontSize
        }
    }

    fun getFontSize(): Int? {
        return viewRef?.get()?.let { view ->
            Log.v("App->ManLib get fontSize")
            view.configuration.fontSize
        }
    }

    fun setLineHeight(lineHeight: Float) {
        viewRef?.get()?.let { view ->
            Log.v("App->ManLib set lineHeight = $lineHeight")
            view.configuration.lineHeight = lineHeight
            Log.v("App->ManLib requestAnalysis")
            view.applyConfiguration()
        }
    }

    fun getLineHeight(): Float? {
        return viewRef?.get()?.let { view ->
            Log.v("App->ManLib get lineHeight")
            view.configuration.lineHeight
        }
    }

    fun getScrollAxis(): ScrollAxis? {
        return viewRef?.get()?.let { view ->
            Log.v("App->ManLib get pageAlignmentDirection")
            view.configuration.orientation
        }
    }

    fun applyPageLayout(
        pageAlignmentDirection: ScrollAxis,
        pageAnimationType: BookPageView.PageAnimationType
    ): Boolean {
        return viewRef?.get()?.let { view ->
            Log.v("App->ManLib set pageAlignmentDirection = $pageAlignmentDirection")
            // Orientation and animation type are written before the mode checks, so they stay set
            // even when this method returns false.
            view.configuration.orientation = pageAlignmentDirection
            Log.v("App->ManLib set pageAnimationType = $pageAnimationType")
            view.pageAnimationType = pageAnimationType

            // Vertical layouts take the page mode from the animation: SCROLL gives SINGLE, SLIDE
            // gives SINGLE_SCROLLABLE, and any other type returns false from the whole method
            // through this non-local return.
            if (pageAlignmentDirection == ScrollAxis.VERTICAL) {
                when (pageAnimationType) {
                    BookPageView.PageAnimationType.SCROLL -> {
                        Log.v("App->ManLib set landscapeSyntheticSpread = SINGLE")
                        view.configuration.setPageMode(ViewerSettings.PageMode.SINGLE)
                    }
                    BookPageView.PageAnimationType.SLIDE -> {
                        Log.v("App->ManLib set landscapeSyntheticSpread = SINGLE_SCROLLABLE")
                        view.configuration.setPageMode(ViewerSettings.PageMode.SINGLE_SCROLLABLE)
                    }
                    else -> {
                        Log.v("change pageAnimation unknown pageAnimationType")
                        return false
                    }
                }
            } else if (pageAlignmentDirection == ScrollAxis.HORIZONTAL) {
                // Horizontal layouts use DOUBLE mode with the caption hidden and no header,
                // whatever the animation type.
                Log.v("App->ManLib set landscapeSyntheticSpread = DOUBLE")
                view.configuration.setPageMode(ViewerSettings.PageMode.DOUBLE)
                Log.v("App->ManLib set gutterDisplayMode = INVISIBLE")
                view.configuration.setCaptionVisibility(ViewerSettings.Visibility.INVISIBLE)
                Log.v("App->ManLib set showsHeader = false")
                view.configuration.showsHeader = false
            } else {
                Log.v("change direction unknown direction type")
                return false
            }
            // Ends without applyConfiguration; changePageLayout wraps this method and supplies
            // that call.
            true
        } ?: false
    }

    /**
     * applyConfiguration runs even when the layout returns false, so whatever settings were
     * written still get analysed.
     */
    fun changePageLayout(
        changeDirection: ScrollAxis,
        pageAnimationType: BookPageView.PageAnimationType
    ): Boolean {
        // If the view is gone, false comes back before applyPageLayout or applyConfiguration runs.
        return viewRef?.get()?.let { view ->
            val success = applyPageLayout(
                changeDirection, pageAnimationType
            )
            Log.v("App->ManLib requestAnalysis")
            view.applyConfiguration()
            success
        } ?: false
    }

    fun getPageAnimationType(): BookPageView.PageAnimationType? {
        return viewRef?.get()?.let { view ->
            Log.v("App->ManLib get getPageAnimationType")
            view.pageAnimationType
        }
    }

    fun getPageProgressionDirection(): PageProgressionDirection? {
        return bookRef?.get()?.let { book ->
            Log.v("App->ManLib get pageProgressionDirection")
            // RIGHT_TO_LEFT is kept and every other primary direction, TOP_TO_BOTTOM included,
            // becomes LEFT_TO_RIGHT; only the holder is needed, not the view.
            when (book.primary) {
                PageDirection.LEFT_TO_RIGHT -> PageProgressionDirection.LEFT_TO_RIGHT
                PageDirection.RIGHT_TO_LEFT -> PageProgressionDirection.RIGHT_TO_LEFT
                else -> PageProgressionDirection.LEFT_TO_RIGHT
            }
        }
    }

    fun getReadingDirection(): PageDirection? {
        return bookRef?.get()?.let { book ->
            viewRef?.get()?.let { view ->
                Log.v("App->ManLib get pageAlignmentDirection")
                // Needs both references: horizontal layouts report the holder's primary direction,
                // vertical ones TOP_TO_BOTTOM, and a missing view or holder gives null.
                when (view.configuration.orientation) {
                    ScrollAxis.HORIZONTAL -> book.primary
                    ScrollAxis.VERTICAL -> PageDirection.TOP_TO_BOTTOM
                }
            }
        }
    }

    fun setInterpageSpace(interpageSpace: Int) {
        viewRef?.get()?.let { view ->
            Log.v("App->ManLib set interpageSpace = $interpageSpace")
            // Only writes the gap; unlike the theme, font and line-height setters, no
            // applyConfiguration follows here.
            view.configuration.setPageGap(interpageSpace)
        }
    }

    fun getScale(): Float? {
        return viewRef?.get()?.let { view ->
            Log.v("App->ManLib get scale")
            view.scale
        }
    }

    fun resetScale() {
        viewRef?.get()?.let { view ->
            Log.v("App->ManLib set scale = DEFAULT_SCALE")
            // Resets to a factor of 1.0 with no pivot, whereas setScaleAt zooms around a given
            // point.
            view.setScale(1.0f)
        }
    }

    fun setScaleAt(scale: Float, x: Float, y: Float) {
        viewRef?.get()?.let { view ->
            Log.v("App->ManLib setScale")
            // The pivot is a PointF built from the two screen coordinates.
            view.setScale(scale, PointF(x, y))
        }
    }

    fun getCurrentPageNumbers(): IntArray? {
        return viewRef?.get()?.let { view ->
            Log.v("App->ManLib get currentPageNumbers")
            // Returns the view's array as is; getCurrentPageNumber reduces it to a single page.
            view.currentPageNumbers
        }
    }

    /**
     * Picks one representative page from the visible set; an empty array gives null, as does a
     * missing view.
     */
    fun getCurrentPageNumber(): Int? {
        return viewRef?.get()?.let { view ->
            Log.v("App->ManLib get currentPageNumbers")
            view.currentPageNumbers
        }?.let { pageNumbers ->
            if (pageNumbers.isNotEmpty()) {
                if (pageNumbers.size % 2 == 0) { // 偶数の場合は中央2ページのうち前のページ
                    // Pages [4, 5]: size 2, index 2 / 2 - 1 = 0, giving 4.
                    pageNumbers[(pageNumbers.size / 2) - 1]
                } else { // 奇数の場合は中間のページ
                    // Pages [3, 4, 5]: index 3 / 2 = 1, giving 4; a single page [7] gives index 0.
                    pageNumbers[pageNumbers.size / 2]
                }
            } else null
        }
    }

    fun getProgressPercent(): Int? {
        // Divides the middle page by the total with integer division: page 50 of 200 gives 25,
        // page 1 of 3 gives 33. A zero total is filtered out before dividing, and the inner return
        // exits the whole method, so a missing total logs its own message and returns null.
        return getCurrentPageNumber()?.let { middleNumber ->
            return getTotalPageCount()?.takeIf { it > 0 }?.let { total ->
                middleNumber * 100 / total
            } ?: run {
                Log.v("fail to get totalPageNumber")
                null
            }
        } ?: run {
            Log.v("fail to get currentPageNumber")
            return null
        }
    }

    fun getTotalPageCount(): Int? {
        return viewRef?.get()?.let { view ->
            Log.v("App->ManLib get totalPageCount")
            val count = view.totalPageCount
            // Negative counts become null, so callers see either a non-negative count or nothing.
            if (count >= 0) count else null
        }
    }

    fun requestBookmarkUri(): Uri? {
        return viewRef?.get()?.let { view ->
            var bookmarkUri: Uri? = null
            Log.v("App->ManLib requestAcsBookmark")
            // The URI is taken from the callback, but bookmarkUri is read straight after
            // requestCurrentPosition returns, so the result is non-null only if the callback ran
            // with a URI before then.
            view.requestCurrentPosition { uri ->
                if (uri != null) {
                    bookmarkUri = uri as Uri
                }
            }
            bookmarkUri
        }
    }

    fun getNavigationItems(): Array<ItemHolder>? {
        return bookRef?.get()?.let { book ->
            Log.v("App->ManLib get navigationItems")
            // Read from the holder rather than the view, so only the holder needs to be reachable.
            book.items
        }
    }

    fun getCacheData(): String? {
        return viewRef?.get()?.let { view ->
            Log.v("App->ManLib get cacheData")
            // An opaque string from the view; loadCacheData hands such a string back through
            // setCacheData.
            view.cacheData
        }
    }

    fun loadCacheData(cacheData: String) {
        viewRef?.get()?.let { view ->
            Log.v("App->ManLib loadCacheData")
            view.setCacheData(cacheData)
        }
    }

    fun goPageAtReference(uri: Uri, successCallback: () -> Unit, errorCallback: () -> Unit) {
        viewRef?.get()?.let { view ->
            Log.v("App->ManLib goPageAtReference")
            // The result is cast to Boolean; anything other than true, including null or a
            // non-Boolean value, calls errorCallback.
            view.goToLocation(uri) {
                (it as? Boolean).branchOnResult(errorCallback, successCallback)
            }
        }
    }

    /**
     * The moved callbacks do nothing; the move itself is handled by turnPage.
     */
    fun goNeighborPage(neighborPageDirection: PageNeighbor) {
        viewRef?.get()?.let { view ->
            when (neighborPageDirection) {
                // Each PageNeighbor value maps to the SwipeDirection of the same name.
                PageNeighbor.RIGHT -> {
                    Log.v("App->ManLib goNeighborPage RIGHT")
                    view.turnPage(SwipeDirection.RIGHT, ::onRightMoved)
                }
                PageNeighbor.LEFT -> {
                    Log.v("App->ManLib goNeighborPage LEFT")
                    view.turnPage(SwipeDirection.LEFT, ::onLeftMoved)
                }
                PageNeighbor.UP -> {
                    Log.v("App->ManLib goNeighborPage UP")
                    view.turnPage(SwipeDirection.UP, ::onUpMoved)
                }
                PageNeighbor.DOWN -> {
                    Log.v("App->ManLib goNeighborPage DOWN")
                    view.turnPage(SwipeDirection.DOWN, ::onDownMoved)
                }
            }
        }
    }

    fun goPageAtNumber(pageNumber: Int, successCallback: () -> Unit, errorCallback: () -> Unit) {
        viewRef?.get()?.let { view ->
            Log.v("App->ManLib goPageAtNumber")
            // Unlike goPageAtReference, a null or non-Boolean result calls neither callback; true
            // calls successCallback and false calls errorCallback.
            view.goToPage(pageNumber) {
                (it as? Boolean).branchOnJumpResult(successCallback, errorCallback)
            }
        }
    }

    /**
     * Empty completion handlers for turnPage; the argument is never read.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun onRightMoved(v: Any?) {
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onLeftMoved(v: Any?) {
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onUpMoved(v: Any?) {
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onDownMoved(v: Any?) {
    }

    fun onDownloadFinished(path: String) {
        viewRef?.get()?.let { view ->
            Log.v("App->ManLib onDownloadFinished")

            // Asks the view to refresh its page statuses once a download has completed.
            view.refreshPageStatuses()
        }
    }

    @Suppress("UnusedPrivateMember")
    private fun Boolean?.branchOnResult(onFailure: () -> Unit, onSuccess: () -> Unit) {
        // Null and false both lead to onFailure; the parameters are failure first, the reverse of
        // branchOnJumpResult.
        if (this == null) {
            onFailure()
        } else if (!this) {
            onFailure()
        } else {
            onSuccess()
        }
    }

    @Suppress("UnusedPrivateMember")
    private fun Boolean?.branchOnJumpResult(onSuccess: () -> Unit, onFailure: () -> Unit) {
        // A null result returns without logging or calling either callback.
        if (this != null) {
            if (this) {
                Log.v("jump is success")
                onSuccess()
            } else {
                Log.v("jump is fail")
                onFailure()
            }
        }
    }
}
