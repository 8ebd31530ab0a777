package com.ixvano.android.danimeapp.downloads.download

/**
 * VideoPlayInfo API のパースエラー.
 */
class VideoPlayInfoParseException : Exception()
