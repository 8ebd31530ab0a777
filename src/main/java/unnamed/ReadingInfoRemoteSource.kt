package unnamed

/** Reading info from the volume viewer API (url_volume_viewer), which is told of the opening. */
class ReadingInfoRemoteSource {

    /** The viewer gets the book's CDN URL and the latest position the server holds. */
    fun put(
        bookInfo: BookInfo2,
        successCallback: (BookViewInfo) -> Unit,
        errorCallback: (DaniMeError) -> Unit
    ) {
        BookVolumeViewerApi(PurchaseRequest(bookInfo.content.readContentId)).fetch(
            { navigation ->
                successCallback(bookInfo.toViewInfo(navigation.contentUrl, navigation.latestViewPosition))
            },
            errorCallback
        )
    }
}
