/*
 * Fetches related original books from an API as soon as it is constructed, turns the returned
 * volumes into book records, and builds view models from them on demand. The constructor starts
 * the request. Success maps each volume into a book and stores the list, failure stores an empty
 * list, and both paths then notify the weakly held delegate. Callers should call toViewModel after
 * that notice, because it reads the stored list: none gives null, one gives a big banner, two or
 * more give a big banner plus one normal cell. cancel stops the pending request.
 */
package com.ixvano.android.danimeapp.recommend.relatedbook

import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.recommend.AnimeRecommendInformationDelegate
import java.lang.ref.WeakReference
import java.net.URL
import unnamed.RequestApi
import unnamed.UrlHolder
import unnamed.VolumeList

class AnimeRelatedBookOriginalBookList(
        /**URL*/
        private val apiUrl: URL,
        delegate: AnimeRecommendInformationDelegate?) {


    /**
     * Held weakly so this list does not keep the delegate alive; once the delegate is collected,
     * completion notices are silently dropped.
     */
    private var delegate = WeakReference(delegate)

    /** APIリクエスト*/
    private var requestAPI: RequestApi? = null

    /** オリジナル作品*/
    data class AnimeRelatedBookOriginalBook(
            val titleName: String,
            val contentName: String,
            val thumbnailUrl: URL?,
            val isNew: Boolean,
            val isSale: Boolean,
            val prText: String,
            val price: Int?,
            val extraTrial:Boolean,
            val setIds: List<String>,
            val seriesSalesUrl: String,
            val volumeDetailSalesUrl: String)

    /**オリジナル作品リスト*/
    private var originalBookList: List<AnimeRelatedBookOriginalBook> = ArrayList()

    /**
     * Fetching begins with construction and needs no separate call; the delegate hears the result
     * through refreshOriginalBookList.
     */
    init {
        getAnimeRelatedBookOriginalBooks()
    }

    /**原作本を取得*/
    private fun getAnimeRelatedBookOriginalBooks() {
        val urlHolder = UrlHolder()
        urlHolder.setUrl(this.apiUrl)

        val requestAPI = RequestApi(urlHolder)
        // Kept so that cancel can stop this request later.
        this.requestAPI = requestAPI

        // Three callbacks: success builds the list, the second is ignored, and failure logs the
        // error code and stores an empty list.
        requestAPI.request({ volume ->
            makeOriginalBookList(volume)
        }, { /** Do None*/ }, { error ->
            Log.i("fail to get originalBook. errorCode=" + error.errorCode)
            // An empty list still notifies the delegate, and toViewModel then returns null for it.
            refreshOriginalBookList(ArrayList())
        })
    }

    /**原作大バナーのビューモデルを作成*/
    private fun makeBigCellView(
            book: AnimeRelatedBookOriginalBook, explainText: String
    ): AnimeRelatedBookOriginalBookBigCellViewModel {
        //無料作品かどうかを取得
        val isFreeFlag = book.price == FREE_PRICE
        //セットが存在するかを取得
        val existSet = book.setIds.isNotEmpty()

        // The big banner opens the volume detail page and shows titleName, while normal cells open
        // the series page and show contentName.
        val jumpUrl = book.volumeDetailSalesUrl

        // isFree is true only when price equals FREE_PRICE, so a null price counts as not free;
        // existSet is true when at least one set ID is present.
        return AnimeRelatedBookOriginalBookBigCellViewModel(
                imageUrl = book.thumbnailUrl.toString(),
                explainText = explainText,
                isSale = book.isSale,
                isNew = book.isNew,
                titleText = book.titleName,
                isFree = isFreeFlag,
                existSet = existSet,
                isExtraCampaign = book.extraTrial,
                campaignText = book.prText,
                jumpUrl = jumpUrl)
    }

    /**2つの原作作品のビューモデルを作成*/
    private fun makeDoubleOriginalBookViewModel(explainText: String): List<Any> =
            //原作作品が2つ以上ある場合
            listOf(makeBigCellView(originalBookList[FIRST_CONTENT], explainText),
                    makeNormalViewCell(originalBookList[SECOND_CONTENT]))

    /**通常セルのビューモデルを作成*/
    private fun makeNormalViewCell(book: AnimeRelatedBookOriginalBook): AnimeRelatedBookOriginalBookCellViewModel {
        //無料作品かどうかを取得
        val isFreeFlag = book.price == FREE_PRICE
        //セットが存在するかを取得
        val existSet = book.setIds.isNotEmpty()

        // Normal cells link to the series sales page, unlike the big banner, which uses the volume
        // detail page.
        val jumpUrl = book.seriesSalesUrl

        return AnimeRelatedBookOriginalBookCellViewModel(
                imageUrl = book.thumbnailUrl.toString(),
                title = book.contentName,
                isSale = book.isSale,
                isNew = book.isNew,
                isFree = isFreeFlag,
                existSet = existSet,
                isExtraCampaign = book.extraTrial,
                jumpUrl = jumpUrl)
    }

    /**原作本情報を作成*/
    private fun makeOriginalBookList(volumeList: VolumeList) {
        //オリジナル作品リスト
        val originalBookList = ArrayList<AnimeRelatedBookOriginalBook>()
        val volumes = volumeList.volumes

        // Each volume becomes one book in the same order, so the first volume ends up as the big
        // banner in toViewModel.
        for (ct in volumes) {
            // filterIsInstance keeps only the String elements of setIds, so elements of any other
            // type never count toward existSet.
            val originalBook = AnimeRelatedBookOriginalBook(
                    titleName = ct.titleName,
                    contentName = ct.contentName,
                    thumbnailUrl = ct.url,
                    isNew = ct.isPreview,
                    isSale = ct.isNew,
                    prText = ct.prText,
                    price = ct.order,
                    extraTrial = ct.hasSeries,
                    setIds = ct.setIds.filterIsInstance<String>(),
                    seriesSalesUrl = ct.seriesSalesUrl,
                    volumeDetailSalesUrl = ct.volumeDetailSalesUrl)

            originalBookList.add(originalBook)
        }

        refreshOriginalBookList(originalBookList)
    }

    /**
     * 原作大バナーのビューモデル作成
     *
     * 原作作品が1つの場合のビューモデルを作成
     */
    private fun makeSingleOriginalBookViewModel(explainText: String): List<AnimeRelatedBookOriginalBookBigCellViewModel> =
            listOf(makeBigCellView(originalBookList[0], explainText))

    /** オリジナル作品リストを更新 */
    private fun refreshOriginalBookList(originalBookList: List<AnimeRelatedBookOriginalBook>) {
        // Replaces the whole list rather than appending, so a later response fully overrides an
        // earlier one.
        this.originalBookList = originalBookList

        // Notifies only after storing, so a delegate that calls toViewModel here already sees the
        // new list.
        this.delegate.get()?.completionGetAnimeRelatedBookOriginalBook()
    }

    /**
     * 原作本ビューモデルを作成
     */
    fun toViewModel(title: String, explainText: String): AnimeRelatedBookViewModel? {

        var viewModels: List<Any> = ArrayList()

        // Example: 0 books returns null, 1 book gives [big], and 5 books give [big for book 0,
        // normal for book 1], leaving books 2 to 4 unshown.
        when (originalBookList.size) {
            NO_ORIGINAL_BOOK -> {
                Log.i("not get original books")
                return null
            }
            SINGLE_ORIGINAL_BOOK -> viewModels = makeSingleOriginalBookViewModel(explainText).toList()
            else -> {
                viewModels = makeDoubleOriginalBookViewModel(explainText)
            }
        }

        // toMutableList builds a new list for the view model, so the stored book list itself is
        // never handed out.
        return AnimeRelatedBookViewModel(title, viewModels.toMutableList())
    }

    /** データ提供を中止*/
    fun cancel() {
        // Has no effect while requestAPI is null.
        this.requestAPI?.cancel()
    }

    companion object {
        /** オリジナル作品なし*/
        private const val NO_ORIGINAL_BOOK = 0
        /** オリジナル作品1つ*/
        private const val SINGLE_ORIGINAL_BOOK = 1
        /** オリジナル作品2つ*/
        private const val DOUBLE_ORIGINAL_BOOK = 2
        //最初のコンテンツ
        private const val FIRST_CONTENT = 0
        //次のコンテンツ
        private const val SECOND_CONTENT = 1

        /**
         * Price that marks a book as free; both cell builders compare book.price with it.
         */
        private const val FREE_PRICE = 0
    }
}
