/*
 * Records the last read date of a content through the content store, logging failure only.
 */
package unnamed

import com.ixvano.android.danimeapp.log.Log

class LastReadUpdater(private val date: ContentMeta) {
    fun updateLastRead(contentId: String) {
        val success = BookContentsStore().updateLastReadDate(contentId, date)

        if (!success) {
            Log.v("fail to update last_read_unixtime")
        }
    }
}
