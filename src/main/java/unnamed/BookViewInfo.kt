/*
 * Holds the metadata of one book and opens it in the viewer that matches its content data type.
 * openByDataType dispatches to one of three open methods. Each of those hands a fresh copy of this
 * info to the matching viewer's loader and forwards the loader's success or error result to the
 * caller's callbacks.
 */
package unnamed

class BookViewInfo(
    val bookId: String,
    val cdnUrl: String,
    val title: String,
    val contentName: String,
    val bookPreviousNextInfo: StatusHolder,
    val bookReadPosition: PagePosition,
    val dataType: ContentType,
    val contentType: BookContentType,
    val titleId:String,
    val thumbnailUrl:String,
    val expirationDisplayStatus: ContentState,
    val descriptionLong:String,
    val seriesSalesUrl:String,
    val readEndInformation: ReadEndInformation,
    val saleDisplayStatus: SaleInfo
) {

    /**
     * A FIX book goes to BookViewer, a REFLOW book to EpubBook and a WEBTOON book to
     * WebtoonViewer, and each viewer's success value reaches the caller as a ReaderBase.
     */
    fun openByDataType(successCallback: (ReaderBase) -> Unit, errorCallback: (DaniMeError) -> Unit) {
        when (dataType) {
            ContentType.FIX -> {
                this.openFix({ successCallback(it) }, { errorCallback(it) })
            }
            ContentType.REFLOW -> {
                this.openReflow({ successCallback(it) }, { errorCallback(it) })
            }
            ContentType.WEBTOON -> {
                this.openWebtoon({ successCallback(it) }, { errorCallback(it) })
            }
        }
    }

    fun openReflow(successCallback: (EpubBook) -> Unit, errorCallback: (DaniMeError) -> Unit) {
        // The EpubBook loader passes a nullable success value, and a null result calls neither
        // callback.
        EpubBook.loadBook(copyInfo(), { success -> success?.let(successCallback) }, { error -> errorCallback(error) })
    }

    fun openFix(successCallback: (BookViewer) -> Unit, errorCallback: (DaniMeError) -> Unit) {
        // Unlike openReflow, the success value is passed straight on with no null check.
        BookViewer.open(copyInfo(), { success -> successCallback(success) }, { error -> errorCallback(error) })
    }

    fun openWebtoon(successCallback: (WebtoonViewer) -> Unit, errorCallback: (DaniMeError) -> Unit) {
        WebtoonViewer.open(copyInfo(), { success -> successCallback(success) }, { error -> errorCallback(error) })
    }

    // ビューアには同じ値を持つ別インスタンスを渡す
    private fun copyInfo(): BookViewInfo = BookViewInfo(
        bookId,
        cdnUrl,
        title,
        contentName,
        bookPreviousNextInfo,
        bookReadPosition,
        dataType,
        contentType,
        titleId,
        thumbnailUrl,
        expirationDisplayStatus,
        descriptionLong,
        seriesSalesUrl,
        readEndInformation,
        saleDisplayStatus
    )
}
