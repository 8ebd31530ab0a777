package unnamed

/**
 * The part of the app that an [ErrorMessage] or [ErrorMessage2] comes from: the letter that starts
 * its error code.
 */
enum class ErrorDomain(val value: String) {
    PlayerError("P"),
    DownloadError("G"),
    BookReadingError(ErrorCategory2.BookReadingError.value),
    WebView("W"),
    SslError("X"),
    AppSettings("T")
}
