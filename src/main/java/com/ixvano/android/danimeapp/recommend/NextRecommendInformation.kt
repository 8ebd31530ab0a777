/*
 * Prepares the data behind the end-of-playback recommendation screen from three info objects.
 * During construction it creates a specified-volume book list and a related-book list, each only
 * when its info reports valid and its URI parses as a URL, and passes itself to each so the list
 * can report completion. When a list reports completion, this class turns it into an
 * AnimeRelatedBookViewModel and forwards it to a weakly held PlaybackEndInformationDelegate.
 * Next-episode data is not loaded; getNextContent builds it directly from the info object. cancel
 * stops whichever lists were created.
 */
package com.ixvano.android.danimeapp.recommend

import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.recommend.nextanime.AnimeRecommendNextContentInfo
import com.ixvano.android.danimeapp.recommend.nextanime.AnimeRecommendNextContentViewModel
import com.ixvano.android.danimeapp.recommend.relatedbook.AnimeRelatedBookList
import com.ixvano.android.danimeapp.recommend.relatedbook.AnimeRelatedBookOriginalBookList
import com.ixvano.android.danimeapp.recommend.relatedbook.AnimeRelatedBookViewModel
import com.ixvano.android.danimeapp.recommend.relatedbook.RelatedBookInfo
import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.net.URL

/**
 * 次回レコメンド情報
 */
class NextRecommendInformation(
    private val nextBookRecommendInfo: NextBookRecommendInfo,
    private val relatedBookInfo: RelatedBookInfo,
    private val nextRecommendInfo: AnimeRecommendNextContentInfo,
    delegate: PlaybackEndInformationDelegate?
) : AnimeRecommendInformationDelegate {
    /**
     * Held weakly so this object does not keep the receiver alive; once the referent is collected,
     * completion results are dropped without notice.
     */
    private var delegate: WeakReference<PlaybackEndInformationDelegate>? = null
    /**
     * Both lists stay null when their info is invalid or the URI is rejected; the view model
     * getters then return null and the completion callbacks return early.
     */
    private var bookSpecifiedVolumeList: AnimeRelatedBookOriginalBookList? = null
    private var bookRelatedBookList: AnimeRelatedBookList? = null

    init {
        this.delegate = WeakReference(delegate)
        this.delegate = WeakReference(delegate)

        // Both lists are created here with this as their callback target, so the completion
        // methods below are the only route by which book results leave this object.
        getAnimeRelatedBookOriginalBookList()
        getAnimeRelatedBookList()
    }

    /**
     * A URI string that java.net.URL rejects, for example one with no protocol part, is logged and
     * leaves bookRelatedBookList null.
     */
    private fun getAnimeRelatedBookList() {
        if (relatedBookInfo.isValid() == false) {
            Log.e("no books recommend. no usable related book data")
            return
        }
        val bookRecommendInfoUri = relatedBookInfo.bookRecommendInfoUri
        val bookRecommendInfoUrl =
            try {
                URL(bookRecommendInfoUri)
            } catch (e: MalformedURLException) {
                Log.e("no books recommend. bookRecommendInfoUrl is invalid")
                return
            }
        bookRelatedBookList = AnimeRelatedBookList(bookRecommendInfoUrl, this)
    }

    /**
     * Follows the same steps as getAnimeRelatedBookList, but for the specified-volume list and
     * using nextBookRecommendInfo.
     */
    private fun getAnimeRelatedBookOriginalBookList() {
        if (!nextBookRecommendInfo.isValid) {
            Log.e("no books recommend. no usable related book data")
            return
        }
        val bookSpecifiedVolumeInfoUri = nextBookRecommendInfo.bookSpecifiedVolumeInfoUri

        val bookSpecifiedVolumeInfoUrl = try {
            URL(bookSpecifiedVolumeInfoUri)
        } catch (e: Exception) {
            Log.i("no books recommend. bookSpecifiedVolumeInfoUrl is invalid")
            return
        }
        bookSpecifiedVolumeList = AnimeRelatedBookOriginalBookList(bookSpecifiedVolumeInfoUrl, this)
    }

    /**
     * 関連書籍を取得する
     * @return AnimeRelatedBookViewModel?:nil
     */
    private fun getOriginalBookViewModel(): AnimeRelatedBookViewModel? {
        val bookWorkInfoTitle = nextBookRecommendInfo.bookWorkInfoTitle
        val bookSpecifiedVolumeInfoTitle = nextBookRecommendInfo.bookSpecifiedVolumeInfoTitle
        // Null when the list was never created; both titles come from nextBookRecommendInfo and
        // are passed through to toViewModel unchanged.
        return bookSpecifiedVolumeList?.toViewModel(bookWorkInfoTitle, bookSpecifiedVolumeInfoTitle)
    }

    /**
     * 関連書籍を取得する
     * @return AnimeRelatedBookViewModel?:nil
     */
    private fun getRelatedBookViewModel(): AnimeRelatedBookViewModel? {
        val bookRecommendInfoTitle = relatedBookInfo.bookRecommendInfoTitle
        return bookRelatedBookList?.toViewModel(bookRecommendInfoTitle)
    }

    /**
     * AnimeRelatedBookList,AnimeRelatedBookOriginalBookListを停止する
     */
    fun cancel() {
        // A list that was never created is skipped, so this is harmless when neither info was
        // valid.
        bookSpecifiedVolumeList?.cancel()
        bookRelatedBookList?.cancel()
    }

    /**
     * 次回レコメンド:関連書籍取得完了
     */
    override fun completionGetAnimeRelatedBook() {
        val relatedBookViewModel = getRelatedBookViewModel() ?: return
        // Both completion callbacks report through the same delegate method, so the receiver can
        // get up to two calls, in the order the lists report completion.
        delegate?.get()?.completionGetAnimeNextRelatedBook(relatedBookViewModel)
    }

    /**
     * 次回レコメンド:関連書籍（元書籍）取得完了
     */
    override fun completionGetAnimeRelatedBookOriginalBook() {
        val originalBookViewModel = getOriginalBookViewModel() ?: return
        delegate?.get()?.completionGetAnimeNextRelatedBook(originalBookViewModel)
    }

    /**
     * 次話コンテンツ情報を返却する
     * @return AnimeRecommendNextContentViewModel?:nil
     */
    fun getNextContent(): AnimeRecommendNextContentViewModel? {
        // Returns null when the info is invalid; otherwise copies five of its fields into a new
        // view model on each call.
        return if (nextRecommendInfo.isValid()) {
            val title = nextRecommendInfo.animeNextContentInfoTitle
            val dispNumber = nextRecommendInfo.nextPartDispNumber
            val nextPartTitle = nextRecommendInfo.nextPartTitle
            val partExp = nextRecommendInfo.nextPartExp
            val path = nextRecommendInfo.nextMainScenePath
            val recommendNextContentViewModel =
                AnimeRecommendNextContentViewModel(title, dispNumber, nextPartTitle, partExp, path)
            recommendNextContentViewModel
        } else {
            null
        }
    }
}
