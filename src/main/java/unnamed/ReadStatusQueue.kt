package unnamed

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ixvano.android.danimeapp.MyApplication

/**
 * The read statuses still to be sent to the server, one entry per content id (the status code and
 * the date text of the change), kept as a JSON list in the app's preferences.
 */
class ReadStatusQueue {

    private class Entry(val contentId: String, val readStatus: Int, val updateAt: String)

    private class EntryListToken : TypeToken<List<Entry>>()

    private val prefs = MyApplication.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /** Queues every content of the syncer with its read status, replacing older entries of the same ids. */
    fun enqueue(syncer: ReadStatusSyncer) {
        val ids = syncer.contentList.map { it.contentId }.toSet()
        val added = syncer.contentList.map {
            Entry(it.contentId, syncer.readStatus.code, it.contentData?.value ?: "")
        }
        write(load().filter { it.contentId !in ids } + added)
    }

    /** Removes the entry of the content id, if any. */
    fun enqueueDeletion(contentId: String) {
        val list = load()
        if (list.any { it.contentId == contentId }) {
            write(list.filter { it.contentId != contentId })
        }
    }

    private fun load(): List<Entry> {
        val json = prefs.getString(KEY_LIST, null) ?: return emptyList()
        return try {
            Gson().fromJson<List<Entry>>(json, EntryListToken().type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun write(list: List<Entry>) {
        prefs.edit().apply {
            if (list.isEmpty()) remove(KEY_LIST) else putString(KEY_LIST, Gson().toJson(list))
        }.apply()
    }

    companion object {
        private const val PREF_NAME = "read_status_resend"
        private const val KEY_LIST = "queue"
    }
}
