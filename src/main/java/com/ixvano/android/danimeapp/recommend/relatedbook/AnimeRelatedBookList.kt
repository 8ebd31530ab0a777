/*
 * Fetches related book titles from apiUrl as soon as the object is built, keeps them as
 * AnimeRelatedBook records and tells the delegate when they arrive or the fetch fails. Responses
 * flow through makeOriginalBookList into refreshRelatedBookList, which stores the list and
 * notifies the delegate. Callers then call toViewModel to get display data, or null while the list
 * is empty.
 */
package com.ixvano.android.danimeapp.recommend.relatedbook

import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.recommend.AnimeRecommendInformationDelegate
import java.lang.ref.WeakReference
import java.net.URL
import unnamed.BookTitleListFetcher
import unnamed.BookTitleListManualApiResponseData
import unnamed.UrlHolder2

class AnimeRelatedBookList(private val apiUrl : URL, delegate : AnimeRecommendInformationDelegate) {
    data class AnimeRelatedBook (
        val titleId : String,
        val titleName : String,
        val thumbnailUrl : URL?,
        val isNew : Boolean,
        val isSale : Boolean,
        val freeVolumeCount : Int,
        val moreTrial : Boolean,
        val hasVolumeSet : Boolean,
        val titleDetailUrl : String
    )

    private var relatedBookList = mutableListOf<AnimeRelatedBook>()
    private var delegate : WeakReference<AnimeRecommendInformationDelegate>

    private var bookTitleListManualAPIRequest: BookTitleListFetcher? = null

    init {
        this.delegate = WeakReference(delegate)
        relatedBookList = mutableListOf()
        // The request starts here, so constructing the object is enough to begin loading.
        getAnimeRelatedBook()
    }

    private fun getAnimeRelatedBook(){
        val apiHolder = UrlHolder2(apiUrl)
        bookTitleListManualAPIRequest = BookTitleListFetcher()
        // The three callbacks handle a response with items, an empty response and an error, and
        // only the empty case leaves the delegate unnotified.
        bookTitleListManualAPIRequest?.fetchTitles(
            apiHolder,
            { response ->
                makeOriginalBookList(response)
            },
            {
                // レスポンスが空のときは何もしない
            },
            { error ->
                Log.e("fail to get relatedBook. errorCode=" + error.errorCode)
                // An error clears the stored list and still notifies the delegate, so toViewModel
                // then returns null.
                refreshRelatedBookList(mutableListOf())
            }
        )
    }

    private fun makeOriginalBookList(response : BookTitleListManualApiResponseData){
        val relatedBookList = mutableListOf<AnimeRelatedBook>()

        response.items.forEach {
            relatedBookList.add(
                AnimeRelatedBook(
                    it.titleId,
                    it.titleName,
                    it.thumbnailUrl,
                    it.isNew,
                    it.isSale,
                    it.freeVolumeCount,
                    it.moreTrial,
                    it.hasVolumeSet,
                    it.titleDetailUrl
                )
            )
        }

        refreshRelatedBookList(relatedBookList)
    }

    /**
     * Maps each stored book to a cell; isFree is true for any nonzero freeVolumeCount (0 gives
     * false, 2 gives true), and a titleDetailUrl that is not a valid URL makes the URL constructor
     * throw MalformedURLException.
     */
    private fun makeViewCell() : MutableList<Any>{
        val listCell = mutableListOf<Any>()
        relatedBookList.forEach {
            listCell.add(
                AnimeRelatedBookCellViewModel(
                    imageUrl = "${it.thumbnailUrl}",
                    title = it.titleName,
                    isSale = it.isSale,
                    isNew = it.isNew,
                    isFree = it.freeVolumeCount != 0,
                    existSet = it.moreTrial,
                    isExtraCampaign = it.hasVolumeSet,
                    jumpUrl = URL(it.titleDetailUrl).toString()
                )
            )
        }
        return listCell
    }

    private fun refreshRelatedBookList(relatedBookList: MutableList<AnimeRelatedBook>) {
        // Replaces the list wholesale before notifying, so the delegate reads the new contents; if
        // the delegate has been collected, no one is told.
        this.relatedBookList = relatedBookList
        delegate.let {
            it.get()?.completionGetAnimeRelatedBook()
        }
    }

    fun cancel(){
        bookTitleListManualAPIRequest?.cancel()
    }

    fun toViewModel(areaTitle : String) : AnimeRelatedBookViewModel?{
        // Empty before any response, after an error, or when the response had no items.
        if(relatedBookList.size == 0){
            return null
        }
        return AnimeRelatedBookViewModel(
            areaTitle,
            makeViewCell()
        )
    }
}
