package unnamed

/** The name that [DaniMeError] carries in the book requests. */
typealias ApiError = DaniMeError

/**
 * The "error" object of an API response: its code and message.
 */
class ApiErrorBody(val code: Int, val message: String?)
