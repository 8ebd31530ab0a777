package unnamed

/** Where an archive task stands: the server request, the local deletion, or done. */
enum class DownloadStatus2 {
    START, REQUEST_TO_SERVER, ARCHIVE_DATA, END
}
