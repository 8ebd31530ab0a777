package unnamed

import com.ixvano.android.danimeapp.book.request.ApiResponseCheckError
import org.json.JSONObject

/**
 * Reads the fields of a book-store API answer: a field that is missing, null or of another type
 * is an [ApiResponseCheckError.InvalidJsonParameter] naming it.
 */
class JsonFieldReader(private val json: JSONObject) {

    fun hasField(name: String): Boolean = json.has(name) && !json.isNull(name)

    private fun <T> read(name: String, reader: (String) -> T): T {
        if (!hasField(name)) throw ApiResponseCheckError.InvalidJsonParameter(name)
        return try {
            reader(name)
        } catch (e: Exception) {
            throw ApiResponseCheckError.InvalidJsonParameter(name)
        }
    }

    fun getString(name: String): String = read(name) {
        json.get(it) as? String ?: throw ApiResponseCheckError.InvalidJsonParameter(it)
    }

    fun readString(name: String): String = getString(name)

    fun getBoolean(name: String): Boolean = read(name) { json.getBoolean(it) }

    fun readBoolean(name: String): Boolean = getBoolean(name)

    fun getInteger(name: String): Int = read(name) { json.getInt(it) }

    fun readInt(name: String): Int = getInteger(name)

    /** The array's items as text. */
    fun getList(name: String): List<String> = read(name) {
        val array = json.getJSONArray(it)
        List(array.length()) { i -> array.get(i).toString() }
    }
}
