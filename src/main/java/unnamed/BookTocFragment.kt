package unnamed

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ixvano.android.danimeapp.R
import java.lang.ref.WeakReference

/**
 * Fragment that displays a list of book TOC (table of contents) items.
 * Communicates with the hosting Activity via the [BookTocItemListener] interface.
 */
class BookTocFragment : Fragment() {
    /**
     * A weak reference keeps this fragment from holding the host activity alive after the host is
     * destroyed.
     */
    var listener: WeakReference<BookTocItemListener>? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // A host that does not implement BookTocItemListener leaves listener null, so taps on items
        // are ignored.
        if (context is BookTocItemListener) {
            listener = WeakReference(context)
        }
    }

    private fun dispatchSelection(key: BookTocItem) {
        // The host may already be collected, so get() can return null and the selection is then
        // dropped.
        val host = listener?.let{it.get()}
        if (host != null) {
            host.onTocItemSelected(key)
        }
    }

    /**
     * Holds the view references for a single TOC list item.
     */
    class TocItemViewHolder(view: View) {
        val linkButton: Button = view.findViewById(R.id.book_toc_dialog_list_item_link_btn)!!
        val titleView: TextView = view.findViewById(R.id.book_toc_dialog_list_item_title)!!
        val imageView: ImageView = view.findViewById(R.id.book_toc_dialog_list_item_image)!!
    }

    /**
     * Comparator that orders TOC items by their sort key in ascending order.
     */
    class TocItemComparator : Comparator<Pair<BookTocItem, BookTocThumbnail>> {
        /**
         * Items are ordered by their sortKey only; the thumbnail plays no part in the order.
         */
        override fun compare(
            o1: Pair<BookTocItem, BookTocThumbnail>,
            o2: Pair<BookTocItem, BookTocThumbnail>
        ): Int {
            return compareValues(
                o1.first.sortKey,
                o2.first.sortKey
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layoutInflater = getLayoutInflater()
        val view = layoutInflater.inflateViewAttached(
            R.layout.book_comic_toc_fragment,
            container,
            false
        )

        val arguments = arguments
        val tocItemMap = if (arguments != null) {
            arguments.getSerializable("bookComicTocItem")
        } else {
            null
        }
        // Without a HashMap under "bookComicTocItem" (an empty table of contents) the list is empty.
        val map = tocItemMap as? HashMap<*, *> ?: HashMap<Any, Any>()

        // Filter the raw map entries and convert to a list of typed Pair values.
        // Each key must be a BookTocItem and each value a BookTocThumbnail.
        val filteredMap = LinkedHashMap<BookTocItem, BookTocThumbnail>()
        // Entries whose key or value has another type are dropped without notice.
        for (entry in map.entries) {
            val key = entry.key
            val value = entry.value
            if (key is BookTocItem && value is BookTocThumbnail) {
                filteredMap[key] = value
            }
        }
        // The map's iteration order is not meaningful, so the list order only becomes fixed after
        // the sort below.
        val bookTocItemList: MutableList<Pair<BookTocItem, BookTocThumbnail>> = filteredMap.entries.map { entry ->
            Pair<BookTocItem, BookTocThumbnail>(entry.key, entry.value)
        }.toMutableList()

        // Sort the list if it contains more than one entry
        if (bookTocItemList.size > 1) {
            bookTocItemList.sortWith(TocItemComparator())
        }

        val bookTocListView = view.findViewById<ViewGroup>(R.id.book_toc_list)!!
        populateList(bookTocListView, bookTocItemList)

        return view
    }

    fun populateList(
        container: ViewGroup,
        bookTocItemList: List<Pair<BookTocItem, BookTocThumbnail>>
    ) {
        val bookTocItemWithThumbnailList: MutableList<BookTocWithThumbnail> = toItems(bookTocItemList)
        for (i in bookTocItemWithThumbnailList.indices) {
            val bookTocItem = bookTocItemWithThumbnailList.get(i)

            val layoutInflater = getLayoutInflater()
            layoutInflater.inflateView(
                R.layout.book_comic_toc_list_item,
                container
            )

            // Reading child i as the row just added holds only while the container starts empty
            // and each inflate adds exactly one child.
            val itemView = container.getChildAt(i)!!
            val holder = TocItemViewHolder(itemView)

            val fragment = this
            // Each listener captures its own row's item, so a tap reports the entry for that row.
            holder.linkButton.setOnClickListener { view ->
                fragment.dispatchSelection(bookTocItem.bookTocItem)
            }

            val title = bookTocItem.title
            // A null title leaves whatever text the row layout has by default.
            if (title != null) {
                holder.titleView.setText(title)
            }

            val thumbnailImage = bookTocItem.thumbnail
            if (thumbnailImage != null) {
                // decodeByteArray returns null for bytes it cannot decode, which clears the image.
                val bmp = BitmapFactory.decodeByteArray(thumbnailImage, 0, thumbnailImage.size)
                holder.imageView.setImageBitmap(bmp)
            }
            holder.imageView.visibility = View.GONE
        }
    }

    fun toItems(bookTocItemList: List<Pair<BookTocItem, BookTocThumbnail>>): MutableList<BookTocWithThumbnail> {
        val bookTocItemWithThumbnailList = ArrayList<BookTocWithThumbnail>()

        for (bookTocItem in bookTocItemList) {
            bookTocItemWithThumbnailList.add(
                BookTocWithThumbnail(
                    bookTocItem.first,
                    bookTocItem.second
                )
            )
        }

        return bookTocItemWithThumbnailList
    }
}
