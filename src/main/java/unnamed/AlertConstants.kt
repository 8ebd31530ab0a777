package unnamed

/**
 * The alert kinds that error reports are sent under: [eventName] names the analytics event,
 * [typeName] the kind in the error log.
 */
enum class AlertConstants {
    ALERT_ERROR,
    ALERT_ERROR_BOOK,
    ALERT_ERROR_BILLING,
    PLAYER_ERROR,
    SSL_ERROR,
    DACCOUNT_SDK_ERROR,
    CAST_ERROR;

    fun eventName(): String = name.lowercase()

    fun typeName(): String = name
}

/** The name that some book and billing code gives to [AlertConstants]. */
typealias AlertErrorType = AlertConstants
