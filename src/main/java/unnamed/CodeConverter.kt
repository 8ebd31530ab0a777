package unnamed

/** Reads the enum constant stored under an int code (a DB column or a server field), else [fallback]. */
class CodeConverter<T : Enum<T>>(
    private val constants: Array<T>,
    private val codeOf: (T) -> Int,
    private val fallback: T
) {
    fun fromValue(value: Int?): T = constants.firstOrNull { codeOf(it) == value } ?: fallback
}
