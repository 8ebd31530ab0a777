/*
 * Decides whether this device model is barred from picture-in-picture. It reads a remote-config
 * JSON whose "modelName" array lists models, once, at construction.
 */
package unnamed

import android.os.Build
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.util.JSONObjectEx

class PipBlacklist {

    private val blacklistedModels: List<String>

    init {
        // Any parse or config failure leaves the list empty, so no model is blacklisted; a missing
        // array also gives an empty list.
        blacklistedModels = try {
            val listData = mutableListOf<String>()
            val pipBlacklistJson = JSONObjectEx(RemoteConfigKeys.getInstance().getPipBlacklist())
            val jsonData = pipBlacklistJson.optJSONArray("modelName")

            jsonData?.let {
                val arrayLength = jsonData.length()
                for (index in 0..<arrayLength) {
                    listData.add(jsonData.getString(index))

                }
            }
            listData
        } catch (e: Exception) {
            Log.e("Failed to load PIP blacklist: ${e.message}")
            emptyList()
        }
    }

    fun isBlacklistedModel(): Boolean {
        val buildModel = Build.MODEL
        // Exact, case-sensitive comparison with Build.MODEL.
        return blacklistedModels.any { model ->
            model == buildModel
        }
    }

    companion object
}
