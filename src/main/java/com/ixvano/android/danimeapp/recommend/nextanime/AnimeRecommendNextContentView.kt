/*
 * Renders a next-episode recommendation card from a view model and wires its play button to a
 * delegate. show clears old children, inflates the inner layout, and fills the text views and
 * thumbnail. It also stores the view model and delegate so configurationChanged can redraw later
 * with the same data. The delegate is held weakly, so this view does not keep its owner alive.
 */
package com.ixvano.android.danimeapp.recommend.nextanime

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.recommend.BookRecommendImageView

import java.lang.ref.WeakReference

import unnamed.inflateView

class AnimeRecommendNextContentView: ConstraintLayout {
    /**
     * Weak, so once the delegate is collected, clicks and configurationChanged do nothing.
     */
    private var delegate: WeakReference<AnimeRecommendNextContentViewDelegate>? = null
    private var viewModel : AnimeRecommendNextContentViewModel? = null

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {}

    /**
     * Redraws by calling show again with the stored view model and delegate; does nothing if show
     * never ran or the delegate is gone.
     */
    fun configurationChanged(parentLayout: ConstraintLayout)
    {
        val config = viewModel ?: return
        delegate?.get()?.let {
            this.show(config,it,parentLayout)
        }

    }

    fun show(viewModel: AnimeRecommendNextContentViewModel, delegate: AnimeRecommendNextContentViewDelegate, parentLayout: ConstraintLayout) {
        val context = context
        // Drops children from an earlier show call so that repeated calls do not stack views.
        this.removeAllViews()
        inflateView(context, R.layout.viewgroup_anime_next_recommend_view_inner, parentLayout)
        visibility = VISIBLE
        this.delegate = WeakReference(delegate)
        this.viewModel = viewModel

        // Each lookup uses !! and throws if the inflated layout lacks that id.
        val animeNextRecommendInfoTitle = findViewById<TextView>(R.id.anime_next_recommend_info_title)!!
        animeNextRecommendInfoTitle.text = viewModel.infoTitle

        val animeNextRecommendContentNumber = findViewById<TextView>(R.id.anime_next_recommend_content_number)!!
        animeNextRecommendContentNumber.text = viewModel.contentNumber

        val animeNextRecommendContentTitle = findViewById<TextView>(R.id.anime_next_recommend_content_title)!!
        animeNextRecommendContentTitle.text = viewModel.contentTitle

        val animeNextRecommendContentStory = findViewById<TextView>(R.id.anime_next_recommend_content_summary)!!
        animeNextRecommendContentStory.text = viewModel.summary

        val animeNextRecommendImage = findViewById<BookRecommendImageView>(R.id.anime_next_recommend_thumbnail)!!
        animeNextRecommendImage.setImage(viewModel.imageUrl, BookRecommendImageView.NoImageType.NO_IMAGE_NEXT_CONTENT)

        val playerEndPlayButton = findViewById<Button>(R.id.anime_next_recommend_button)!!
        // The delegate is read at click time, and the analytics call runs before the request for
        // next content.
        playerEndPlayButton.setOnClickListener {
            this.delegate?.get()?.sendFAClickPlayerEndContinue()
            this.delegate?.get()?.didSelectNextContent()
        }
    }
}
