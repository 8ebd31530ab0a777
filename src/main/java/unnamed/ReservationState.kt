/*
 * Maps the stored integer to a state through CodeConverter.
 */
package unnamed

/** Whether a volume is reserved (book_reserved). */
enum class ReservationState(val value: Int) {
    NOT_RESERVED(0), RESERVED(1);

    val code: Int
        get() = value

    fun value(): Int = value

    companion object {
        @JvmField
        val converter = CodeConverter(values(), { it.value }, NOT_RESERVED)

        @JvmStatic
        fun from(value: Int?): ReservationState = converter.fromValue(value)
    }
}
