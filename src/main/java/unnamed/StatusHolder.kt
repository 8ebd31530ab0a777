package unnamed

import java.io.Serializable

/**
 * The volumes before and after the open one (their content ids, empty when there is none) and
 * the series label, as the viewer's previous/next buttons use them.
 */
class StatusHolder(
    private val previousContentId: String,
    private val nextContentId: String,
    private val label: String = "",
) : Serializable {
    private var visible = true

    /** Whether there is a previous volume. */
    fun isEnabled(): Boolean = previousContentId.isNotEmpty()

    fun getTitle(): String = previousContentId

    /** Whether there is a next volume. */
    fun isSelected(): Boolean = nextContentId.isNotEmpty()

    fun getSubtitle(): String = nextContentId

    fun getLabel(): String = label

    /** Shows or hides the buttons; true when that changed them. */
    fun setVisible(visible: Boolean): Boolean {
        val changed = this.visible != visible
        this.visible = visible
        return changed
    }
}
