/*
 * Loads error wording once, at construction, from a remote-config JSON array of objects, and looks
 * up Android messages by error code.
 */
package unnamed

import com.ixvano.android.danimeapp.log.Log
import org.json.JSONArray
import org.json.JSONException

class ErrorMessageTable {
    private var errorTable: Array<Map<String,String>>?

    init {
        val remoteConfig = RemoteConfigKeys.getInstance()
        val json = remoteConfig.getErrorWording()
        val array = try {
            val jsonArray = JSONArray(json)
            val len = jsonArray.length()
            val list = ArrayList<Map<String,String>>(len)
            val range = 0 until len
            for (i in range) {
                val jsonObject = jsonArray.getJSONObject(i)
                val keys = jsonObject.keys()
                // Each key's value is read with optString, so non-string values become their
                // string form.
                val map = keys.asSequence().associateBy({it}, {jsonObject.optString(it)})
                list.add(map)
            }
            list.toTypedArray()
        } catch (e: JSONException) {
            Log.e("errorWording json parse error.")
            null
        }
        // If parsing fails, the table stays null, and findMessage then returns null for every
        // code.
        errorTable = array
    }

    fun findMessage(errorCode: String): String? {
        // Returns the message of the first entry whose os is Android and whose errorCode matches.
        // The result is null if nothing matches or if that entry has no message.
        return errorTable?.filter {
            it["os"] == "Android" &&
                    it["errorCode"] == errorCode
        }?.map { it["message"] }?.firstOrNull()
    }

    companion object
}
