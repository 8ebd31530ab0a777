package unnamed

import com.ixvano.android.danimeapp.log.Log
import java.net.URL
import org.json.JSONObject

/**
 * Reads one entry of the title list's "titles" array. An entry without an id gives null, and a
 * malformed thumbnail URL gives a title without a thumbnail.
 */
class BookTitleListItemParser(private val json: JSONObject) {

    fun parse(): BookTitleListItem? {
        val titleId = json.optString("id")
        if (titleId.isEmpty()) {
            Log.i("empty title_id")
            return null
        }
        val thumbnailUrl = try {
            URL(json.optString("thumbnail_url"))
        } catch (e: Exception) {
            null
        }
        return BookTitleListItem(
            titleId,
            json.optString("name"),
            thumbnailUrl,
            json.optBoolean("is_new"),
            json.optBoolean("is_sale"),
            json.optInt("free_volume_count"),
            json.optBoolean("more_trial"),
            json.optBoolean("has_volume_set"),
            json.optString("title_detail_url")
        )
    }
}
