package unnamed

/**
 * Reads one value of a cookie header ("name=value; name2=value2"). A null header holds nothing.
 */
class CookieParser(cookie: String?) {

    private val values: Map<String, String> = cookie.orEmpty().split(";")
        .mapNotNull { pair ->
            val index = pair.indexOf('=')
            if (index <= 0) null else pair.substring(0, index).trim() to pair.substring(index + 1).trim()
        }
        .toMap()

    fun contains(name: String): Boolean = values.containsKey(name)

    fun getValue(name: String): String? = values[name]

    operator fun get(name: String): String? = getValue(name)

    /** Null when absent or not a whole number. */
    fun getInt(name: String): Int? = values[name]?.toIntOrNull()
}
