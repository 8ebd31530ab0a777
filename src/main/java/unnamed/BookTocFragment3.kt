/*
 * A fragment whose view is just the book_no_light_novel_toc_fragment layout, inflated through
 * inflateViewAttached against the given container; it holds no state or logic.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.ixvano.android.danimeapp.R

class BookTocFragment3 : Fragment() {

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    return inflateViewAttached(layoutInflater, R.layout.book_no_light_novel_toc_fragment, container, false)
  }

}
