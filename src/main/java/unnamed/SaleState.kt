/*
 * Maps the integer is_sale code to SaleState; code, value() and the value property all return the
 * same integer.
 */
package unnamed

/** Whether a volume is on sale (is_sale). */
enum class SaleState(val value: Int) {
    NOT_SALE(0), SALE(1);

    val code: Int
        get() = value

    fun value(): Int = value

    companion object {
        @JvmField
        val converter = CodeConverter(values(), { it.value }, NOT_SALE)

        @JvmStatic
        fun from(value: Int?): SaleState = converter.fromValue(value)
    }
}
