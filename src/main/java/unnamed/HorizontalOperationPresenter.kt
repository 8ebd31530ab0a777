package unnamed

import android.content.Context
import com.ixvano.android.danimeapp.R

/** The page operation of horizontally read books (the primary type). */
class HorizontalOperationPresenter(context: Context, request: ContentPageRequest) :
    PageOperationViewModel(context, request) {

    override val titleRes: Int = R.string.pref_book_page_operation_horizontal_title

    override var storedType: ReaderSettings.ActionRunner
        get() = request.primaryType
        set(value) {
            request.primaryType = value
        }
}
