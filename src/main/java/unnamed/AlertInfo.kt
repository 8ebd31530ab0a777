package unnamed

/** Up to four extra details sent with an alert (extra_info1..4 of the event, detail1..4 of the log). */
data class AlertInfo(
    val extraInfo1: String?,
    val extraInfo2: String? = null,
    val extraInfo3: String? = null,
    val extraInfo4: String? = null
)
