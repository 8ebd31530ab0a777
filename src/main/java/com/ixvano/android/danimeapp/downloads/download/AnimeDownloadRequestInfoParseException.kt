/*
 * Signals that stored download request data failed validation during parsing.
 */
package com.ixvano.android.danimeapp.downloads.download

class AnimeDownloadRequestInfoParseException : Exception()
