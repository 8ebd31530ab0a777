/*
 * Holds an optional book publication date, taken from ContentMeta as yyyy/MM/dd text and shown
 * through a localized string resource. from is the way to build one from metadata.
 */
package unnamed

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Locale

sealed class PublicationDate : Serializable {
    companion object {
        fun from(publishedDate: ContentMeta): PublicationDate {
            val formattedDate = publishedDate.getDisplayText()
            // A null date yields empty text and therefore None.
            return if (formattedDate.isNotEmpty()) {
                Present(formattedDate)
            } else {
                None
            }
        }
    }

    data class Present(val formattedDate: String) : PublicationDate()
    data object None : PublicationDate()

    fun getFormattedPublishDate(): String {
        /**
         * None gives an empty string instead of the resource text, so callers can show nothing.
         */
        return if (this is Present) {
            MyApplication.getInstance().getString(R.string.book_volume_publication_date, formattedDate)
        } else ""
    }

    fun isPresent(): Boolean {
        return this is Present
    }
}

/** The publication day as shown (yyyy/MM/dd); empty when there is no date. */
private fun ContentMeta.getDisplayText(): String =
    date?.let { SimpleDateFormat("yyyy/MM/dd", Locale.US).format(it) } ?: ""
