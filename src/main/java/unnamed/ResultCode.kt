package unnamed

/**
 * The result of an account or billing API: "resultCd" as text (code, value) in the d-account and
 * d-point responses, "result" as a number in the point billing transaction. NORMAL is a full
 * success, SUBNORMAL a success without all of the data.
 */
enum class ResultCode(val code: String, val result: Int) {
    NORMAL("00", 0),
    SUBNORMAL("01", 1);

    val value: String
        get() = code

    companion object {
        /** Null for a number that is no known result. */
        fun fromResult(result: Int): ResultCode? = entries.firstOrNull { it.result == result }
    }
}
