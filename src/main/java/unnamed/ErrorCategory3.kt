package unnamed

/**
 * The places that [ErrorMessage2] reports (cast, licence and settings messages). A place that
 * [ErrorCategory] also has keeps its number, so both give the same error code.
 */
enum class ErrorCategory3(val value: Int) {
    LicenseError(ErrorCategory.LicenseError.value),
    CastError(ErrorCategory.CastError.value),
    FavoriteError(ErrorCategory.FavoriteError.value),
    NotificationAlert(144),
    UserDataResetFailure(145)
}
