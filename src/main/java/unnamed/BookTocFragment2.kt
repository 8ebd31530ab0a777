/*
 * Shows a table of contents as a vertical list with one row per BookTocItem. The items come from
 * the "bookLightNovelTocItem" array argument, sorted by sortKey. Each row's button reports its
 * item to the host activity, but only if the host implements BookTocItemListener when the fragment
 * attaches.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ixvano.android.danimeapp.R
import java.lang.ref.WeakReference

class BookTocFragment2 : Fragment() {

    private fun wrapItems(books: List<BookTocItem>): List<BookTocEntryHolder> {
        val holders = ArrayList<BookTocEntryHolder>()
        for (book in books) {
            holders.add(BookTocEntryHolder(book))
        }
        return holders
    }

    private fun showItems(tocListView: ViewGroup, books: List<BookTocItem>) {
        for ((i, book) in wrapItems(books).withIndex()) {
            inflateView(layoutInflater, R.layout.book_light_novel_toc_list_item, tocListView)

            // Assumes the list container is empty before this loop, so the row just inflated sits
            // at child index i.
            val view = tocListView.getChildAt(i)!!
            val holder = ItemViewHolder(view)
            holder.linkButton.setOnClickListener { notifyChapterSelected(book.bookTocItem) }

            // A null title leaves the layout's default text in place.
            book.title?.let {
                holder.titleView.text = it
            }
        }
    }

    class ItemViewHolder(view: View) {
        val linkButton: Button = view.findViewById(R.id.book_toc_dialog_list_item_link_btn)!!
        val titleView: TextView = view.findViewById(R.id.book_toc_dialog_list_item_title)!!
    }

    /**
     * Held weakly; once the host is gone, selections are silently dropped.
     */
    private var listener: WeakReference<BookTocItemListener>? = null

    private fun notifyChapterSelected(book: BookTocItem) {
        listener?.get()?.let { it.onTocItemSelected(book) }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        when(context) {
            is BookTocItemListener -> {
                listener = WeakReference(context)
            }
        }
    }

    /**
     * View作成
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val tocView = inflateViewAttached(layoutInflater, R.layout.book_light_novel_toc_fragment, container, false)

        // Throws if the argument is missing, because null cannot be cast to Array<*>; elements
        // that are not BookTocItem are dropped.
        val books = (arguments?.getSerializable("bookLightNovelTocItem") as Array<*>)
            .filterIsInstanceTo(ArrayList<BookTocItem>())
        // Sorting is skipped for zero or one item, since the order cannot change.
        if (books.size > 1) {
            books.sortWith(TocItemComparator())
        }
        showItems(tocView.findViewById<ViewGroup>(R.id.book_toc_list)!!, books)
        return tocView
    }

    private class TocItemComparator : Comparator<BookTocItem> {
        override fun compare(t1: BookTocItem, t2: BookTocItem): Int {
            return compareValues(t1.sortKey, t2.sortKey)
        }
    }

}
