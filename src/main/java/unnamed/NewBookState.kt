/*
 * Pairs each state with its stored int; the value property, code and value() all return that
 * number, and from() decodes through converter.
 */
package unnamed

/** Whether a volume is newly added (is_new). */
enum class NewBookState(val value: Int) {
    NOT_NEW(0), NEW(1);

    val code: Int
        get() = value

    fun value(): Int = value

    companion object {
        @JvmField
        val converter = CodeConverter(values(), { it.value }, NOT_NEW)

        @JvmStatic
        fun from(value: Int?): NewBookState = converter.fromValue(value)
    }
}
