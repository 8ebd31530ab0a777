/*
 * Shows the end-of-playback screen used when no next episode follows. One layout is inflated into
 * this ConstraintLayout: a title, an anime recommendation panel, a related-book panel and a
 * one-time guidance bubble. Taps on the two child panels arrive through the panel delegate
 * interfaces. Those taps, together with this layout's own close and title taps, are forwarded to a
 * weakly held NoNextRecommendLayoutDelegate. Callers set the delegate and click listeners, then
 * feed view models through the show methods. reCreateView rebuilds the whole tree, repeats that
 * wiring and reuses the last title.
 */
package com.ixvano.android.danimeapp.recommend

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.recommend.animerecommend.AnimeRecommendView
import com.ixvano.android.danimeapp.recommend.animerecommend.AnimeRecommendViewDelegate
import com.ixvano.android.danimeapp.recommend.animerecommend.AnimeRecommendViewModel
import com.ixvano.android.danimeapp.recommend.relatedbook.AnimeRelatedBookView
import com.ixvano.android.danimeapp.recommend.relatedbook.AnimeRelatedBookViewDelegate
import com.ixvano.android.danimeapp.recommend.relatedbook.AnimeRelatedBookViewModel
import com.ixvano.android.danimeapp.util.PreferenceHelper
import java.lang.ref.WeakReference
import unnamed.MainThreadRunner
import unnamed.ViewInflater

/**
 * Acts as delegate for both child panels so their events pass through one place. Every forwarding
 * method silently drops the event when no delegate was set or when the weakly held delegate has
 * been collected.
 */
class NoNextRecommendLayout(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs)
        , AnimeRelatedBookViewDelegate
        , AnimeRecommendViewDelegate {
    // Rebound by reCreateView after re-inflation, so any reference to the previous panel instance
    // no longer points into the tree.
    private lateinit var animeRecommendView: AnimeRecommendView
    private lateinit var animeRelatedBookView: AnimeRelatedBookView
    // Weak so this view does not keep its owner alive. It is null until setDelegate is called.
    private var delegate: WeakReference<NoNextRecommendLayoutDelegate>? = null
    // Last title passed to setTitle, kept so reCreateView can put it back on the newly inflated
    // title view.
    private var animeTitleText: String? = null
    private var animeTitle: TextView? = null
    // The six guidance views are shown and hidden together. Each is nullable because findViewById
    // returns null when an id is missing from the layout.
    private var guidanceClosableView: View? = null
    private var guidanceBackground: View? = null
    private var guidanceSpace: View? = null
    private var guidanceTail: View? = null
    private var guidanceText: View? = null
    private var guidanceTailHide: View? = null
    private var setting: ImageButton? = null

    // Inflates the layout into this view and binds the children. The two panel lookups use !!, so
    // construction throws if the layout lacks either id.
    init {
        ViewInflater.inflateView(context, R.layout.viewgroup_end_of_playback_no_next_recommend, this)

        animeRecommendView = findViewById(R.id.viewgroup_anime_recommend_view)!!
        animeRelatedBookView = findViewById(R.id.viewgroup_anime_related_book_view)!!
        animeTitle = findViewById<TextView>(R.id.no_next_recommend_video_title)
        guidanceClosableView = findViewById(R.id.no_next_recommend_guidance_closable_area)
        guidanceBackground = findViewById(R.id.no_next_recommend_guidance_background)
        guidanceSpace = findViewById(R.id.no_next_recommend_negative_margin)
        guidanceTail = findViewById(R.id.no_next_recommend_bubble_tail)
        guidanceText = findViewById(R.id.no_next_recommend_bubble_text)
        guidanceTailHide = findViewById(R.id.no_next_recommend_bubble_tail_hide)
        setting = findViewById(R.id.no_next_recommend_settings)
        // The settings button is disabled on every inflation, including in reCreateView.
        setting?.isEnabled = false

        // Runs after the guidance views are bound, since it only changes their visibility.
        visualizeGuidanceIfNeeded()
    }


    // Changes the visibility of the six guidance views only; no preference is written here.
    private fun didSelectGuidanceToHideRecommendOnTitleTap() {
        guidanceClosableView?.visibility = View.GONE
        guidanceBackground?.visibility = View.GONE
        guidanceSpace?.visibility = View.GONE
        guidanceTail?.visibility = View.GONE
        guidanceText?.visibility = View.GONE
        guidanceTailHide?.visibility = View.GONE
    }

    private fun didSelectPlayerCloseFromRecommend() {
        delegate?.let {
            val d = it.get() ?: return
            d.didSelectPlayerClose()
        }
    }

    // Sends the analytics event with category Player_finish and action Close first, then asks the
    // delegate to close the recommendation.
    private fun didSelectRecommendClose() {
        delegate?.let {
            val d = it.get() ?: return
            d.sendFAClickPlayerEndTitleSwitchRecommend(
                "Player_finish",
                "Close")
            d.didSelectRecommendClose()
        }
    }

    // Reads the isShownRecommendTitleGuidance flag, defaulting to false. It makes the guidance
    // visible only when the flag is false; when it is true, the views keep the visibility the
    // layout gave them.
    private fun visualizeGuidanceIfNeeded() {
        val isShownRecommendTitleGuidance = PreferenceHelper(MyApplication.getInstance()).loadBoolean(
            "isShownRecommendTitleGuidance",
            false)
        if (!isShownRecommendTitleGuidance) {
            guidanceClosableView?.visibility = View.VISIBLE
            guidanceBackground?.visibility = View.VISIBLE
            guidanceSpace?.visibility = View.VISIBLE
            guidanceTail?.visibility = View.VISIBLE
            guidanceText?.visibility = View.VISIBLE
            guidanceTailHide?.visibility = View.VISIBLE
        }
    }

    // Looks up both panel roots by id on each call, so it always uses the current tree, even after
    // reCreateView. A missing id throws from !!.
    fun configurationChanged() {
        val animeRecommendLayout = findViewById<ConstraintLayout>(R.id.viewgroup_anime_recommend_view)!!
        val relatedBookLayout = findViewById<ConstraintLayout>(R.id.viewgroup_anime_related_book_view)!!
        animeRecommendView.configurationChanged(animeRecommendLayout)
        animeRelatedBookView.configurationChanged(relatedBookLayout)
    }

    override fun didSelectRecommended(selectRecommendInfo: SelectedRecommendInfo) {
        delegate?.let {
            val d = it.get() ?: return
            d.didSelectRecommended(selectRecommendInfo)
        }
    }

    override fun didSelectRelatedBookSeries(selectRecommendInfo: SelectedRecommendInfo) {
        delegate?.let {
            val d = it.get() ?: return
            d.didSelectRelatedBookVolume(selectRecommendInfo)
        }
    }

    override fun didSelectRelatedBookVolume(selectRecommendInfo: SelectedRecommendInfo) {
        delegate?.let {
            val d = it.get() ?: return
            d.didSelectRelatedBookVolume(selectRecommendInfo)
        }
    }

    fun getRelatedBookViewModel(): AnimeRelatedBookViewModel?{
        return animeRelatedBookView.viewModel
    }

    // Discards every child and re-inflates, so listeners, delegate and title must be applied again
    // to the new views. The wiring comes after inflation because setOnClickListener searches the
    // activity for the newly created views.
    fun reCreateView(activity: Activity, delegate: NoNextRecommendLayoutDelegate) {
        removeAllViews()
        ViewInflater.inflateView(context, R.layout.viewgroup_end_of_playback_no_next_recommend, this)

        animeRecommendView = findViewById(R.id.viewgroup_anime_recommend_view)!!
        animeRelatedBookView = findViewById(R.id.viewgroup_anime_related_book_view)!!
        animeTitle = findViewById<TextView>(R.id.no_next_recommend_video_title)
        guidanceClosableView = findViewById(R.id.no_next_recommend_guidance_closable_area)
        guidanceBackground = findViewById(R.id.no_next_recommend_guidance_background)
        guidanceSpace = findViewById(R.id.no_next_recommend_negative_margin)
        guidanceTail = findViewById(R.id.no_next_recommend_bubble_tail)
        guidanceText = findViewById(R.id.no_next_recommend_bubble_text)
        guidanceTailHide = findViewById(R.id.no_next_recommend_bubble_tail_hide)
        setting = findViewById(R.id.no_next_recommend_settings)
        setting?.isEnabled = false

        visualizeGuidanceIfNeeded()

        setOnClickListener(activity)
        setDelegate(delegate)
        // Passes the stored title back in, which also stores it again.
        setTitle(activity, animeTitleText)
    }

    override fun sendFAClickPlayerEndRecommend() {
        delegate?.let {
            val d = it.get() ?: return
            d.sendFAClickPlayerEndRecommend()
        }
    }

    override fun sendFAClickPlayerEndSeries(recommendComicKind: String) {
        delegate?.let {
            val d = it.get() ?: return
            d.sendFAClickPlayerEndSeries(recommendComicKind)
        }
    }

    fun setDelegate(delegate: NoNextRecommendLayoutDelegate) {
        this.delegate = WeakReference(delegate)
    }

    // Reads rect as offsets, not as a box: left becomes the start guideline's begin offset and
    // right becomes the end guideline's end offset, both in pixels. For example, Rect(24, 0, 16,
    // 0) places content from 24 px after the start to 16 px before the end. Top and bottom are
    // ignored.
    fun setGuideline(rect: Rect) {
        findViewById<Guideline>(R.id.no_next_recommend_guideline_begin)!!.apply {
            setGuidelineBegin(rect.left)
        }
        findViewById<Guideline>(R.id.no_next_recommend_guideline_end)!!.apply {
            setGuidelineEnd(rect.right)
        }
    }

    // Looks the views up through the activity rather than this layout, so this layout must already
    // be in the activity's view hierarchy. A missing id throws from !!.
    fun setOnClickListener(activity: Activity) {
        val closeBtn = activity.findViewById<View>(R.id.no_next_recommend_close_player_button)!!
        closeBtn.setOnClickListener {
            didSelectPlayerCloseFromRecommend()
        }
        val title = activity.findViewById<View>(R.id.no_next_recommend_video_title)!!
        // Tapping the title closes the recommendation through didSelectRecommendClose and its
        // analytics event.
        title.setOnClickListener {
            didSelectRecommendClose()
        }

        val guidanceClosableArea = activity.findViewById<View>(R.id.no_next_recommend_guidance_closable_area)!!
        guidanceClosableArea.setOnClickListener {
            didSelectGuidanceToHideRecommendOnTitleTap()
        }
    }

    // Uses the same offset reading as setGuideline, applied to the inner pair of guidelines.
    fun setRecommendNextContentViewGuideline(rect: Rect) {
        findViewById<Guideline>(R.id.no_next_recommend_guideline_inner_begin)!!.apply {
            setGuidelineBegin(rect.left)
        }
        findViewById<Guideline>(R.id.no_next_recommend_guideline_inner_end)!!.apply {
            setGuidelineEnd(rect.right)
        }
    }

    // Max lines come from an integer resource, so the value can differ by configuration. The text
    // is also stored for reCreateView.
    fun setTitle(activity: Activity, animeTitleText: String?) {
        with(activity) {
            val lines = this.resources.getInteger(R.integer.player_title_text_max_lines)
            animeTitle?.setMaxLines(lines)
            animeTitle?.text = animeTitleText
            this@NoNextRecommendLayout.animeTitleText = animeTitleText
        }
    }

    // Posts through MainThreadRunner and resolves the panel root inside the posted block, so the
    // lookup sees the tree as it is when the block runs. This layout is passed as the panel's
    // delegate.
    fun showAnimeRecommendView(viewModel: AnimeRecommendViewModel) {
        MainThreadRunner.post {
            val view = findViewById<ConstraintLayout>(R.id.viewgroup_anime_recommend_view)!!
            animeRecommendView.show(viewModel, this, view)
        }
    }

    // The view model and delegate are set right away, while showing the panel is posted, as in
    // showAnimeRecommendView.
    fun showRelatedBookView(viewModel: AnimeRelatedBookViewModel) {
        animeRelatedBookView.setViewInfo(viewModel, this)
        MainThreadRunner.post {
            val view = findViewById<ConstraintLayout>(R.id.viewgroup_anime_related_book_view)!!
            animeRelatedBookView.show(view)
        }
    }
}
