/*
 * Holds two optional content IDs and a name. At construction, each ID is replaced by its record's
 * readContentId when BookContentsStore finds a record for it. Later checks query the store again:
 * clearInvalid sets to null any ID whose record is ContentState.Invalid, and checkSelected reports
 * that state for the chosen ID.
 */
package unnamed

import java.io.Serializable

class StringPairHolder(
    @JvmField var primary: String?,
    @JvmField var secondary: String?,
    val name: String?
): Serializable {
    init {
        val store = BookContentsStore()
        primary?.let { id ->
            val record = store.findByContentId(id)
            record?.let{
                primary = it.readContentId
            }
        }
        secondary?.let { id ->
            val record = store.findByContentId(id)
            record?.let {
                secondary = it.readContentId
            }
        }
    }
    fun getPrimary() = primary
    fun getSecondary() = secondary
    fun clearInvalid() {
        primary?.let {
            if (isInvalidContent(it)) {
                primary = null
            }
        }
        secondary?.let {
            if (isInvalidContent(it)) {
                secondary = null
            }
        }
    }
    /**
     * An empty string counts as absent, the same as null.
     */
    fun hasSecondary(): Boolean {
        val local = secondary ?: return false
        return (local.isNotEmpty())
    }
    fun hasPrimary(): Boolean {
        val local = primary ?: return false
        return (local.isNotEmpty())
    }
    fun checkSelected(useSecondary: Boolean): Boolean {
        val target = if (useSecondary) {
           secondary
        } else {
            primary
        } ?: return false
        return isInvalidContent(target)
    }
    fun isInvalidContent(contentId: String): Boolean {
        val store = BookContentsStore()
        // An ID with no stored record is treated as not invalid, so clearInvalid keeps it.
        val record = store.findByContentId(contentId) ?: return false
        return (record.availability == ContentState.Invalid)
    }
}
