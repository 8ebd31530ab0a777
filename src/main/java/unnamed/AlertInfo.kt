package unnamed

/**
 * Extra details sent with an alert error; each slot may be null.
 */
data class AlertInfo(
    val extraInfo1: String?,
    val extraInfo2: String?,
    val extraInfo3: String?,
    val extraInfo4: String?
)
