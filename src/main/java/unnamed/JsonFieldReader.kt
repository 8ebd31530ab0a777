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
}
