package unnamed

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.ixvano.android.danimeapp.R
import java.lang.ref.WeakReference

/**
 * The "page / total" counter over the book. Page numbers start at 1, as BookPageNavigator gives
 * them. The view is held weakly; once it is collected every update quietly does nothing. Updates
 * run through MainThreadRunner.
 */
class BookPageCountController(parentView: View) {
    private val viewRef: WeakReference<View> = WeakReference(parentView)

    /** Centred at the bottom in portrait. */
    fun showPortraitLayout() = setHorizontalBias(0.5f)

    /** At the end of the bottom edge in landscape, beside the page slider. */
    fun showLandscapeLayout() = setHorizontalBias(1.0f)

    private fun setHorizontalBias(bias: Float) {
        val counter = viewRef.get()?.findViewById<View>(R.id.book_page_count_layout) ?: return
        val params = counter.layoutParams as ConstraintLayout.LayoutParams
        params.horizontalBias = bias
        counter.layoutParams = params
    }

    fun setCurrentPage(page: Int) = setText(R.id.book_page_count_current, page)

    fun setPageTotal(total: Int) = setText(R.id.book_page_count_total, total)

    private fun setText(id: Int, value: Int) {
        MainThreadRunner.post {
            viewRef.get()?.findViewById<TextView>(id)?.text = "$value"
        }
    }

    /** Shows the navigator's page and total; a value still unknown is left as it is. */
    fun updatePage(navigator: BookPageNavigator) {
        navigator.getPageNumber()?.let { setCurrentPage(it) }
        navigator.getTotalPages()?.let { setPageTotal(it) }
    }

    /** While the book is analysed the total is unknown: it is hidden and a spinner shows. */
    fun setAnalyzingLayout() = setAnalyzing(true)

    /** Reverses setAnalyzingLayout. */
    fun setAnalyzeCompleteLayout() = setAnalyzing(false)

    private fun setAnalyzing(analyzing: Boolean) {
        MainThreadRunner.post {
            val view = viewRef.get() ?: return@post
            view.findViewById<TextView>(R.id.book_page_count_total).visibility =
                if (analyzing) View.INVISIBLE else View.VISIBLE
            view.findViewById<ProgressBar>(R.id.book_page_count_progress).visibility =
                if (analyzing) View.VISIBLE else View.GONE
        }
    }
}
