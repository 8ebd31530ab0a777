/*
 * Turns one volume JSON object into a VolumeInfo. It returns null when the volume id is empty or
 * the nested title object is absent. Fields are read through a JsonFieldReader for the volume and
 * a second one for the title.
 */
package unnamed

import com.ixvano.android.danimeapp.log.Log
import java.net.URL
import org.json.JSONObject

class ContentParser(val json: JSONObject) {

    fun parseContent(): VolumeInfo? {
        val reader = JsonFieldReader(json)
        val contentId = reader.getString("id")
        if (contentId.isEmpty()) {
            Log.i("empty content_id")
            return null
        }
        val contentName = reader.getString("name")

        val thumbnailUrlStr = reader.getString("vertical_thumbnail_url")
        // A thumbnail string that java.net.URL rejects is logged and stored as null instead of
        // dropping the whole volume.
        val thumbnailUrl = try {
            URL(thumbnailUrlStr)
        } catch (e: Exception) {
            Log.v("invalid thumbnail url")
            null
        }

        val isNew = reader.readBoolean("is_new")
        val isOnSale = reader.readBoolean("is_sale")
        val summary = reader.getString("pr_text")
        val price = reader.readInt("price")
        val saledViaLibrary = reader.readBoolean("extra_trial")

        val setIds = reader.getList("set_ids")
        val informantUrl = reader.getString("volume_detail_url_vol")

        // optJSONObject gives null when title is missing or not an object; that skips the block
        // and falls through to return null.
        json.optJSONObject("title")?.let {
            JsonFieldReader(it)
        }?.let {
            val titleId = it.getString("id")
            val titleName = it.getString("name")
            val titleInformantUrl = it.getString("title_detail_url")

            // Because let is inline, this return exits parseContent itself. The title detail URL
            // comes just before the volume detail URL.
            return VolumeInfo(
                titleId,
                titleName,

                contentId,
                contentName,

                thumbnailUrl,

                isNew,
                isOnSale,
                summary,
                price,
                saledViaLibrary,

                setIds,
                titleInformantUrl,
                informantUrl
            )
        }

        return null
    }
}
