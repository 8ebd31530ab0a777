package unnamed

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ixvano.android.danimeapp.MyApplication

/**
 * Keeps the reading positions that could not be sent, one entry per content id, as a JSON list in
 * the app's preferences, until ResendUploader sends them again.
 */
class ResendDataStore {

    private val prefs = MyApplication.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /** The stored entries, or null when there are none. */
    fun loadAll(): List<ReadingPositionResendData>? {
        val json = prefs.getString(KEY_LIST, null) ?: return null
        val list: List<ReadingPositionResendData>? = try {
            Gson().fromJson(json, ListToken().type)
        } catch (e: Exception) {
            null
        }
        return if (list.isNullOrEmpty()) null else list
    }

    /** Stores the position and progress, replacing any entry of the same content id. */
    fun save(position: ReadingPositionRecord, progress: PageLimit) {
        val entry = ReadingPositionResendData(position, progress)
        val list = (loadAll() ?: emptyList()).filter { it.contentId != entry.contentId } + entry
        write(list)
    }

    /** Removes the entry of the content id, if any. */
    fun delete(contentId: String) {
        val list = loadAll() ?: return
        write(list.filter { it.contentId != contentId })
    }

    private fun write(list: List<ReadingPositionResendData>) {
        prefs.edit().apply {
            if (list.isEmpty()) remove(KEY_LIST) else putString(KEY_LIST, Gson().toJson(list))
        }.apply()
    }

    private class ListToken : TypeToken<List<ReadingPositionResendData>>()

    companion object {
        private const val PREF_NAME = "reading_position_resend"
        private const val KEY_LIST = "resend_list"
    }
}
