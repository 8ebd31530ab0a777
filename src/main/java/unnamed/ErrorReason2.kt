package unnamed

/**
 * The reasons that [ErrorMessage2] reports (cast, licence and settings messages). A reason that
 * [ErrorReason] also has keeps its number, so both give the same error code.
 */
enum class ErrorReason2(val value: Int) {
    JsonParseError(ErrorReason.JsonParseError.value),
    FavoriteError(ErrorReason.FavoriteError.value),
    BulkLicenseAcquisitionFailure(ErrorReason.BulkLicenseAcquisitionFailure.value),
    AcquireLicenseFailedWithoutCode(73),
    LicenseAcquisitionLimit(74),
    SessionError(75),
    CastDisconnected(76),
    CastContentUrlUndefined(77),
    PushInfoAcquisitionFailure(78),
    NotificationSettingChangeFailure(79),
    ScreenPinningOn(80)
}
