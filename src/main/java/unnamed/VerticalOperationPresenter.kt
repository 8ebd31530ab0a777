package unnamed

import android.content.Context
import com.ixvano.android.danimeapp.R

/** The page operation of vertically read books (the secondary type). */
class VerticalOperationPresenter(context: Context, request: ContentPageRequest) :
    PageOperationViewModel(context, request) {

    override val titleRes: Int = R.string.pref_book_page_operation_vertical_title

    override var storedType: ReaderSettings.ActionRunner
        get() = request.secondaryType
        set(value) {
            request.secondaryType = value
        }
}
