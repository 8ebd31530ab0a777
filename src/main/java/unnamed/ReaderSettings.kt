package unnamed

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.util.PreferenceHelper
import java.io.Serializable

/**
 * How pages of fixed-layout books are turned (the viewer's page-operation setting): the primary
 * (horizontal reading) and secondary (vertical reading) operation, stored in the preferences. The
 * contents whose settings screen is open are kept in [contents].
 */
class ReaderSettings : Serializable {
    /** A way of turning pages. */
    enum class ActionRunner { TAP_AND_SWIPE, SWIPE_ONLY }

    private val contents = LinkedHashSet<String>()

    private fun load(key: PreferenceKey): ActionRunner {
        val stored = PreferenceHelper(MyApplication.getInstance()).loadString(key.key())
        return ActionRunner.entries.firstOrNull { it.name == stored } ?: ActionRunner.TAP_AND_SWIPE
    }

    private fun save(key: PreferenceKey, type: ActionRunner) {
        PreferenceHelper(MyApplication.getInstance()).save(key.key(), type.name)
    }

    fun primaryType(): ActionRunner = load(PreferenceKey.BOOK_PAGE_OPERATION_PRIMARY)

    fun setPrimaryType(type: ActionRunner) = save(PreferenceKey.BOOK_PAGE_OPERATION_PRIMARY, type)

    fun secondaryType(): ActionRunner = load(PreferenceKey.BOOK_PAGE_OPERATION_SECONDARY)

    fun setSecondaryType(type: ActionRunner) = save(PreferenceKey.BOOK_PAGE_OPERATION_SECONDARY, type)

    fun addContent(contentId: String, contentType: ContentType) {
        contents.add("$contentType:$contentId")
    }

    fun removeContent(contentId: String, contentType: ContentType) {
        contents.remove("$contentType:$contentId")
    }

    /** The page-operation setting applies to fixed-layout books only. */
    fun isPageOperationEnabled(): Boolean = contents.isEmpty() || contents.any { it.startsWith("${ContentType.FIX}:") }

    /** True when the reading direction's operation turns pages by swipe only. */
    fun isTapPagingDisabled(): Boolean {
        val vertical = ViewBridge.getInstance()?.getReadingDirection() == PageDirection.TOP_TO_BOTTOM
        return (if (vertical) secondaryType() else primaryType()) == ActionRunner.SWIPE_ONLY
    }
}
