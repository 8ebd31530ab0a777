package unnamed

/**
 * The "error" object of an API response: its code and message.
 */
class ApiError(val code: Int, val message: String?)
