package unnamed

import org.json.JSONObject

/**
 * Reads fields of a JSON object the way the API parsers need them: a missing, null or non-text
 * string reads as "", a missing or non-numeric int as null.
 */
class JsonFieldReader(private val json: JSONObject) {

    fun readString(name: String): String {
        if (json.isNull(name)) return ""
        val value = json.opt(name)
        return value as? String ?: value?.toString() ?: ""
    }

    fun getString(name: String): String = readString(name)

    fun readInt(name: String): Int? {
        if (json.isNull(name)) return null
        return when (val value = json.opt(name)) {
            is Int -> value
            is Number -> value.toInt()
            is String -> value.toIntOrNull()
            else -> null
        }
    }

    /** A missing, null or non-boolean field reads as false. */
    fun readBoolean(name: String): Boolean = json.optBoolean(name, false)

    fun hasField(name: String): Boolean = json.has(name)

    /** The items of an array field; empty when the field is missing or not an array. */
    fun getList(name: String): List<*> {
        val array = json.optJSONArray(name) ?: return emptyList<Any>()
        return List(array.length()) { array.opt(it) }
    }
}
