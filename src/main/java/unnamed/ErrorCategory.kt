package unnamed

/**
 * Where an error happened: the number between the type letter and the dash in an error code such
 * as "S101-3" (see [DaniMeError.getErrorCode] and [ErrorMessage]).
 */
enum class ErrorCategory(val value: Int) {
    LicenseError(104),
    DrmLibraryError(105),
    DecryptError(106),
    EnvironmentError(107),
    OsSslCheckError(108),
    PageLoadFailure(109),
    PlaybackError(110),
    MultipleWatchingError(111),
    CastError(112),
    FavoriteError(113),
    XPostFailureError(114),
    DownloadError(115),
    SeriesDownloadError(116),
    RestoreError(117),
    DAccountIDError(118),
    UserInfoError(119),
    PointPointError(120),
    ConfigFileGetError(121),
    EncryptFileGetError(122),
    ContentsCreateError(123),
    EPUBBookCreateError(124),
    BookDownloadError(125),
    BookDownloadErrorInContentsCreateError(126),
    BookDownloadErrorInConfigFileGetError(127),
    BookDownloadErrorInEncryptFileGetError(128),
    BookDownloadErrorInBookVolumeViewerError(129),
    BookArchivesError(130),
    BookVolumeViewerError(131),
    BookVolumeListLibraryAllError(132),
    BookVolumeDetailAPIRequestError(133),
    BookTitleListManualAPIRequestError(134),
    BookLibraryDatabaseError(135),
    BookReadingPositionError(136),
    BookReadingInfoError(137),
    BookPutVolumeReadStatusError(138),
    BookDeleteVolumeReadStatusError(139),
    BookEndOfSalesError(140),
    BookReadPrepareFromWebViewError(141),
    ViewerLibraryError(142),
    ViewerEndOfReadViewError(143),
    DPointError(144)
}
