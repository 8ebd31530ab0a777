/*
 * Holds the recommendation data for one playback end, in either the next-content form or the
 * no-next form, depending on which constructor is used. Each form builds its information object
 * with this as its PlaybackEndInformationDelegate. It then pushes the view model it already has to
 * the weakly held AnimeRecommendUpdateDelegate. Related-book results that arrive later through the
 * two callbacks are forwarded the same way, and cancel stops whichever form was built.
 */
package com.ixvano.android.danimeapp.recommend

import com.ixvano.android.danimeapp.recommend.nextanime.AnimeRecommendNextContentInfo
import com.ixvano.android.danimeapp.recommend.relatedbook.AnimeRelatedBookViewModel
import com.ixvano.android.danimeapp.recommend.relatedbook.RelatedBookInfo
import java.lang.ref.WeakReference

class PlaybackEndInformation : PlaybackEndInformationDelegate {
    private var delegate: WeakReference<AnimeRecommendUpdateDelegate>? = null
    private var nextRecommendInfo: NextRecommendInformation? = null
    private var noNextRecommendInfo: NoNextRecommendInformation? = null

    /**
     * Every other constructor delegates here first, so the delegate is set before the information
     * object exists and can receive callbacks made during its construction.
     */
    constructor(delegate: AnimeRecommendUpdateDelegate?) {
        this.delegate = WeakReference<AnimeRecommendUpdateDelegate>(delegate)
    }

    constructor(
        animeRecommendNextContentInfo: AnimeRecommendNextContentInfo,
        nextBookRecommendInfo: NextBookRecommendInfo,
        relatedBookInfo: RelatedBookInfo,
        delegate: AnimeRecommendUpdateDelegate?) : this(delegate) {
        this.nextRecommendInfo = NextRecommendInformation(
            nextBookRecommendInfo,
            relatedBookInfo,
            animeRecommendNextContentInfo,
            this)
        // Reported only when a next content is available; nothing is sent when it is null.
        nextRecommendInfo?.getNextContent()?.let { nextContent ->
            this.delegate?.get()?.completionRecommendNextContentView(nextContent)
        }
    }

    constructor(
        animeRecommend: AnimeRecommends,
        noNextBookRecommendInfo: NoNextBookRecommendInfo,
        relatedBookInfo: RelatedBookInfo,
        delegate: AnimeRecommendUpdateDelegate?) : this(delegate) {
        this.noNextRecommendInfo = NoNextRecommendInformation(
            noNextBookRecommendInfo,
            relatedBookInfo,
            animeRecommend,
            this)
        noNextRecommendInfo?.getAnimeRecommend()?.let { animeRecommendViewModel ->
            this.delegate?.get()?.completionRecommendView(animeRecommendViewModel)
        }
    }

    /**
     * At most one of the two is non-null, so the safe calls skip the other.
     */
    fun cancel() {
        nextRecommendInfo?.cancel()
        noNextRecommendInfo?.cancel()
    }

    /**
     * Forwarded only while the delegate is alive; otherwise the result is dropped.
     */
    override fun completionGetAnimeNextRelatedBook(viewModel: AnimeRelatedBookViewModel) {
        delegate?.let {
            val d = it.get() ?: return
            d.completionNextRelatedBookView(viewModel)
        }
    }

    override fun completionGetAnimeNoNextRelatedBook(viewModel: AnimeRelatedBookViewModel) {
        delegate?.let {
            val d = it.get() ?: return
            d.completionNoNextRelatedBookView(viewModel)
        }
    }
}
