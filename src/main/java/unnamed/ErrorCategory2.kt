package unnamed

/**
 * The kind of a [DaniMeError]: the letter that starts its error code, e.g. "S" in "S101-3".
 */
enum class ErrorCategory2(val value: String) {
    ServerError("S"),
    ServerErrorCausedByApp("C"),
    AppInternalError("A"),
    ErrorCausedByDevice("D"),
    LicenseError("L"),
    BookReadingError("R");

    companion object {
        /** A 4xx status is a request the app got wrong; any other failed status is the server's. */
        fun fromStatusCode(statusCode: Int): ErrorCategory2 =
            if (statusCode in 400..499) ServerErrorCausedByApp else ServerError

        fun create(statusCode: Int): ErrorCategory2 = fromStatusCode(statusCode)
    }
}

/** The name that [DaniMeError] and some requests give to [ErrorCategory2]. */
typealias ErrorType = ErrorCategory2

/** The name that the book requests give to [ErrorCategory2]. */
typealias ErrorOrigin = ErrorCategory2
