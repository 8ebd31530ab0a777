package unnamed

/** Whether a volume can be reserved before its release (pre_ordering). */
enum class PreOrderState(val value: Int) {
    NOT_RESERVABLE(0), RESERVABLE(1);

    val code: Int
        get() = value

    fun value(): Int = value

    companion object {
        @JvmField
        val converter = CodeConverter(values(), { it.value }, NOT_RESERVABLE)

        @JvmStatic
        fun from(value: Int?): PreOrderState = converter.fromValue(value)
    }
}
