/*
 * Collects end-of-playback recommendations: two book lists and an anime recommendation. During
 * construction it creates a specified-volume list and a related-book list, each only when its info
 * is valid and its URI parses as a URL. Both lists get this object as their callback. Each
 * completion turns its list into a view model and hands it to a weakly held delegate.
 * getAnimeRecommend builds its view model directly from data already held, and cancel forwards to
 * whichever lists exist.
 */
package com.ixvano.android.danimeapp.recommend

import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.recommend.animerecommend.AnimeRecommendCellViewModel
import com.ixvano.android.danimeapp.recommend.animerecommend.AnimeRecommendViewModel
import com.ixvano.android.danimeapp.recommend.relatedbook.AnimeRelatedBookList
import com.ixvano.android.danimeapp.recommend.relatedbook.AnimeRelatedBookOriginalBookList
import com.ixvano.android.danimeapp.recommend.relatedbook.AnimeRelatedBookViewModel
import com.ixvano.android.danimeapp.recommend.relatedbook.RelatedBookInfo

import java.lang.ref.WeakReference
import java.net.URL

class NoNextRecommendInformation (
    private val noNextBookRecommendInfo: NoNextBookRecommendInfo,
    private val relatedBookInfo: RelatedBookInfo,
    private val animeRecommendInfo: AnimeRecommends,
    delegate: PlaybackEndInformationDelegate?
) : AnimeRecommendInformationDelegate {

    /**
     * Held weakly so this object does not keep the listener alive. Once the listener is collected,
     * get() returns null and any completion result is dropped.
     */
    private var delegate: WeakReference<PlaybackEndInformationDelegate?>

    /**
     * Both lists stay null when their info is invalid or their URI fails to parse. Every later use
     * goes through a null check.
     */
    private var bookRelatedBookList: AnimeRelatedBookList? = null
    private var bookSpecifiedVolumeList: AnimeRelatedBookOriginalBookList? = null

    /**
     * The delegate is assigned before either list is created, so it is already set when the lists
     * receive this object.
     */
    init {
        this.delegate = WeakReference(delegate)
        getAnimeRelatedBookOriginalBookList()
        getAnimeRelatedBookList()
    }

    private fun getAnimeRelatedBookList() {
        // When the info is invalid, the method logs and returns, the list stays null, and
        // completionGetAnimeRelatedBook later returns without notifying.
        if (!relatedBookInfo.isValid()) {
            Log.e("no books recommend. no usable related book data")
            return
        }
        var bookRecommendInfoUrl: URL? = null
        // The URL constructor throws on input such as an empty string or a string with no
        // protocol. Any exception leaves the list null.
        try {
            bookRecommendInfoUrl = URL(relatedBookInfo.bookRecommendInfoUri)
        } catch (e: Exception) {
            Log.e("no books recommend. bookRecommendInfoUrl is invalid")
            return
        }
        bookRelatedBookList = AnimeRelatedBookList(bookRecommendInfoUrl, this)
    }

    private fun getAnimeRelatedBookOriginalBookList() {
        // isValid passes when only a title is set. In that case the URI is empty, the URL
        // constructor below throws, and the list stays null.
        if (!noNextBookRecommendInfo.isValid()) {
            Log.e("no books recommend. no usable related book data")
            return
        }
        var bookSpecifiedVolumeInfoUrl: URL? = null
        try {
            bookSpecifiedVolumeInfoUrl = URL(noNextBookRecommendInfo.bookSpecifiedVolumeInfoUri)
        } catch (e: Exception) {
            Log.i("no books recommend. bookSpecifiedVolumeInfoUrl is invalid")
            return
        }
        bookSpecifiedVolumeList =
            AnimeRelatedBookOriginalBookList(bookSpecifiedVolumeInfoUrl, this)
    }

    /**
     * Uses the recommend title and the specified-volume title as the user-action title. The result
     * is null when no list was created.
     */
    private fun getOriginalBookViewModel(): AnimeRelatedBookViewModel? {
        val recommendTitle = noNextBookRecommendInfo.bookRecommendInfoTitle
        val userActionTitle = noNextBookRecommendInfo.bookSpecifiedVolumeInfoTitle
        return bookSpecifiedVolumeList?.toViewModel(recommendTitle, userActionTitle)
    }

    private fun getRelatedBookViewModel(): AnimeRelatedBookViewModel? {
        val recommendTitle = relatedBookInfo.bookRecommendInfoTitle
        return bookRelatedBookList?.toViewModel(recommendTitle)
    }

    /**
     * Either list may be null here because its URL never parsed.
     */
    fun cancel() {
        if (bookSpecifiedVolumeList != null) {
            bookSpecifiedVolumeList!!.cancel()
        }
        if (bookRelatedBookList != null) {
            bookRelatedBookList!!.cancel()
        }
    }

    /**
     * Both completions report through the same delegate method, so the listener receives only the
     * view model, not which list produced it.
     */
    override fun completionGetAnimeRelatedBook() {
        val viewModel = getRelatedBookViewModel() ?: return
        val listener = delegate.get()
        listener?.completionGetAnimeNoNextRelatedBook(viewModel)
    }

    override fun completionGetAnimeRelatedBookOriginalBook() {
        val viewModel = getOriginalBookViewModel() ?: return
        val listener = delegate.get()
        listener?.completionGetAnimeNoNextRelatedBook(viewModel)
    }

    /**
     * Maps each recommending entry to one cell, keeping its order. A valid info with no entries
     * yields a model with zero cells, and an invalid info yields null.
     */
    fun getAnimeRecommend(): AnimeRecommendViewModel? {
        if (animeRecommendInfo.isValid) {
            val cells = mutableListOf<AnimeRecommendCellViewModel>()
            for (i in animeRecommendInfo.recommendingInfo) {
                val cell = AnimeRecommendCellViewModel(
                    i.mRecommendTitle,
                    i.mImageUrl,
                    i.mContentInfoUri
                )
                cells.add(cell)
            }
            return AnimeRecommendViewModel(
                animeRecommendInfo.animeRecommendInfoTitle,
                cells.toTypedArray()
            )
        }
        return null
    }
}
