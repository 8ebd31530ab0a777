package unnamed

import androidx.annotation.StringRes
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import java.util.Date

/** The order of the library's series list; the first is the default. */
enum class SortState(private val key: String, @StringRes private val labelId: Int) {
    READ_DATE("ReadDate", R.string.book_series_sort_read_date),
    PURCHASE_DATE("PurchaseDate", R.string.book_series_sort_purchase_date),
    TITLE("Title", R.string.book_series_sort_title);

    /** The name analytics records. */
    fun key(): String = key

    /** The text of the sort button and of the sort dialog's row. */
    fun label(): String = MyApplication.getInstance().getString(labelId)

    /** Dates newest first, series without one last; titles by their reading (kana). */
    fun sortBooks(books: List<BookSeries>): Collection<BookSeries> = when (this) {
        READ_DATE -> books.sortedByDescending { series -> latest(series) { it.lastReadDateAt } }
        PURCHASE_DATE -> books.sortedByDescending { series -> latest(series) { it.purchaseDate } }
        TITLE -> books.sortedBy { it.contents.firstOrNull()?.titleNameKana ?: "" }
    }

    /** The newest of the volumes' dates; an empty or unreadable date counts as none. */
    private fun latest(series: BookSeries, date: (ContentInfo2) -> ContentMeta?): Date =
        series.contents.mapNotNull { runCatching { date(it)?.date }.getOrNull() }.maxOrNull() ?: Date(0)
}
