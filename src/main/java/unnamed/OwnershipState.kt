package unnamed

/** Whether a volume (or its free volume) is owned, as the server and the DB store it. */
enum class OwnershipState(val value: Int) {
    UNOWNED(0), OWNED(1);

    val code: Int
        get() = value

    fun value(): Int = value

    companion object {
        @JvmField
        val converter = CodeConverter(values(), { it.value }, UNOWNED)

        @JvmStatic
        fun from(value: Int?): OwnershipState = converter.fromValue(value)
    }
}
