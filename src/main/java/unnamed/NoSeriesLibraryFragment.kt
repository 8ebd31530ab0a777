/*
 * Shows a library page inflated from book_noseries_fragment and records the "Library_worklist"
 * screen with the hosting BookLibraryActivity. Pull-to-refresh stops the activity's controller and
 * logs a refresh event.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.book.library.BookLibraryActivity
import com.ixvano.android.danimeapp.analytics.AnalyticsTracker

class NoSeriesLibraryFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        (activity as? BookLibraryActivity)?.recordScreen("Library_worklist", 0)
        // Not attached here because the fragment manager adds the returned view to the container
        // itself.
        return layoutInflater.inflateViewAttached(
            layoutId = R.layout.book_noseries_fragment,
            parent = container,
            attachToParent = false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val refreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.book_noseries_refresh)
        refreshLayout?.setOnRefreshListener {
            // The spinner is cleared at once, so it never stays visible while the controller
            // stops.
            refreshLayout.isRefreshing = false
            // When the host is not a BookLibraryActivity, a refresh only clears the spinner and
            // logs nothing.
            val libraryActivity = activity as? BookLibraryActivity ?: return@setOnRefreshListener
            libraryActivity.stopControllerAsync()
            AnalyticsTracker().logRefresh("Library_worklist")
        }
    }
}
