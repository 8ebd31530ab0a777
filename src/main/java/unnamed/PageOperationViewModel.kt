package unnamed

import android.content.Context
import com.ixvano.android.danimeapp.R

/**
 * One page-operation setting as its single-choice dialog shows it: a title, the choices, and the
 * chosen one, kept until commit() writes it through the request.
 */
abstract class PageOperationViewModel(context: Context, protected val request: ContentPageRequest) {

    abstract val titleRes: Int

    val items: List<String> = ReaderSettings.ActionRunner.entries.map {
        context.getString(
            when (it) {
                ReaderSettings.ActionRunner.TAP_AND_SWIPE -> R.string.book_page_operation_tap_and_swipe
                ReaderSettings.ActionRunner.SWIPE_ONLY -> R.string.book_page_operation_swipe_only
            }
        )
    }

    private var selected: ReaderSettings.ActionRunner? = null

    protected abstract var storedType: ReaderSettings.ActionRunner

    val selectedIndex: Int
        get() = (selected ?: storedType).ordinal

    fun select(index: Int) {
        selected = ReaderSettings.ActionRunner.entries[index]
    }

    fun commit() {
        selected?.let { storedType = it }
    }
}
