package unnamed

/** Whether a volume is still delivered or its sales have ended (end_of_sales_flag). */
enum class SalesFlag(val value: Int) {
    DURING_DELIVERY(0), END_OF_SALES(1);

    val code: Int
        get() = value

    fun value(): Int = value

    companion object {
        @JvmField
        val converter = CodeConverter(values(), { it.value }, DURING_DELIVERY)

        @JvmStatic
        fun from(value: Int?): SalesFlag = converter.fromValue(value)
    }
}
