/*
 * Shows the end-of-playback recommendation screen as a ConstraintLayout that inflates its own
 * layout into itself. It holds the next-content view and the related-book view, a title text, and
 * a guidance bubble whose visibility depends on a stored boolean preference. Selections from the
 * child views, together with analytics calls, are forwarded unchanged to a weakly held
 * NextRecommendLayoutDelegate. After construction the host must call setOnClickListener with the
 * activity and setDelegate. reCreateView repeats the inflation and both registrations, then
 * restores the cached title. The show methods post their work to the main thread through
 * MainThreadRunner.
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
import com.ixvano.android.danimeapp.recommend.nextanime.AnimeRecommendNextContentView
import com.ixvano.android.danimeapp.recommend.nextanime.AnimeRecommendNextContentViewDelegate
import com.ixvano.android.danimeapp.recommend.nextanime.AnimeRecommendNextContentViewModel
import com.ixvano.android.danimeapp.recommend.relatedbook.AnimeRelatedBookView
import com.ixvano.android.danimeapp.recommend.relatedbook.AnimeRelatedBookViewDelegate
import com.ixvano.android.danimeapp.recommend.relatedbook.AnimeRelatedBookViewModel
import com.ixvano.android.danimeapp.util.PreferenceHelper
import java.lang.ref.WeakReference
import unnamed.MainThreadRunner
import unnamed.inflateView

/**
 * 次回レコメンドレイアウトクラス
 */
class NextRecommendLayout : ConstraintLayout, AnimeRelatedBookViewDelegate,
    AnimeRecommendNextContentViewDelegate {
    /**
     * lateinit because it is assigned only after inflation; reCreateView reassigns it, since each
     * inflation creates new child views.
     */
    private lateinit var animeRecommendNextContentView: AnimeRecommendNextContentView
    /**
     * Notifications are dropped while this is null (before setDelegate) or after the receiver has
     * been collected.
     */
    private var delegate: WeakReference<NextRecommendLayoutDelegate>? = null
    /**
     * Caches the last title given to setTitle, so that reCreateView can reapply it after
     * removeAllViews discards the old TextView.
     */
    private var animeTitleText: String? = null
    private lateinit var animeRelatedBookView: AnimeRelatedBookView
    /**
     * The guidance and title views are nullable and are used only through safe calls, so a missing
     * id leaves them null instead of throwing.
     */
    private var animeTitle: TextView? = null
    private var guidanceClosableView: View? = null
    private var guidanceBackground: View? = null
    private var guidanceSpace: View? = null
    private var guidanceTail: View? = null
    private var guidanceText: View? = null
    private var guidanceTailHide: View? = null
    /**
     * Only the constructor looks this button up and disables it; reCreateView does not touch this
     * field.
     */
    private var setting:ImageButton? = null

    /**
     * The layout must be inflated before the lookups, because findViewById searches this view's
     * children; the two non-null assertions throw if either child view is missing.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflateView(context, R.layout.viewgroup_end_of_playback_recommend, this)
        animeRelatedBookView = findViewById(R.id.anime_recommend_next_related_book_view)!!
        animeRecommendNextContentView =
            findViewById(R.id.anime_recommend_next_content_view)!!
        animeTitle = findViewById(R.id.next_recommend_video_title)
        guidanceClosableView = findViewById(R.id.next_recommend_guidance_closable_area)
        guidanceBackground = findViewById(R.id.next_recommend_guidance_background)
        guidanceSpace = findViewById(R.id.next_recommend_negative_margin)
        guidanceTail = findViewById(R.id.next_recommend_bubble_tail)
        guidanceText = findViewById(R.id.next_recommend_bubble_text)
        guidanceTailHide = findViewById(R.id.next_recommend_bubble_tail_hide)
        setting = findViewById(R.id.next_recommend_settings)
        setting?.setEnabled(false)
        // Guidance visibility is decided once for each inflation.
        visualizeGuidanceIfNeeded()
    }

    /**
     * Hides all six guidance views. Nothing in this class writes the preference, so the next
     * inflation checks the flag again.
     */
    private fun didSelectGuidanceToHideRecommendOnTitleTap() {
        guidanceClosableView?.setVisibility(GONE)
        guidanceBackground?.setVisibility(GONE)
        guidanceSpace?.setVisibility(GONE)
        guidanceTail?.setVisibility(GONE)
        guidanceText?.setVisibility(GONE)
        guidanceTailHide?.setVisibility(GONE)
    }

    /**
     * プレイヤー終了を通知する
     */
    private fun didSelectPlayerCloseFromRecommend() {
        delegate?.get()?.didSelectPlayerClose()
    }

    /**
     * レコメンド終了を通知する
     */
    private fun didSelectRecommendClose() {
        // The analytics event is sent before the close notification, and both happen only when a
        // delegate is present.
        delegate?.get()?.let {
            it.sendFAClickPlayerEndTitleSwitchRecommend("Player_continuation", "Close")
            it.didSelectRecommendClose()
        }
    }

    /**
     * Reads the flag with a default of false, so the guidance is shown until the flag is stored as
     * true. This method only ever makes views visible; when the flag is true, the layout's own
     * initial visibility stays in effect.
     */
    private fun visualizeGuidanceIfNeeded() {
        val cxt = MyApplication.getInstance()
        val preferenceHelper = PreferenceHelper(cxt)
        val isShownRecommendTitleGuidance =
            preferenceHelper.loadBoolean("isShownRecommendTitleGuidance", false)
        if (!isShownRecommendTitleGuidance) {
            guidanceClosableView?.setVisibility(VISIBLE)
            guidanceBackground?.setVisibility(VISIBLE)
            guidanceSpace?.setVisibility(VISIBLE)
            guidanceTail?.setVisibility(VISIBLE)
            guidanceText?.setVisibility(VISIBLE)
            guidanceTailHide?.setVisibility(VISIBLE)
        }
    }

    /**
     * 画面回転時に各環境に合わせたレイアウトとする
     */
    fun configurationChanged() {
        // Looks up the same ids as the two fields, so each argument is the same view the field
        // refers to, typed as a ConstraintLayout.
        val layoutContent =
            findViewById<ConstraintLayout>(R.id.anime_recommend_next_content_view)!!
        val layoutRelate =
            findViewById<ConstraintLayout>(R.id.anime_recommend_next_related_book_view)!!
        animeRecommendNextContentView.configurationChanged(layoutContent!!)
        animeRelatedBookView.configurationChanged(layoutRelate!!)
    }

    /**
     * 次回レコメンドDelegate:次回コンテンツを選択したことを通す
     */
    override fun didSelectNextContent() {
        // Forwarded unchanged, and dropped when no delegate is set.
        delegate?.get()?.didSelectNextContent()
    }

    /**
     * 次回レコメンドDelegate:関連書籍シリーズが選択されたことを通す
     * @param selectRecommendInfo SelectedRecommendInfo 選択されたitemの遷移情報
     */
    override fun didSelectRelatedBookSeries(selectRecommendInfo: SelectedRecommendInfo) {
        delegate?.get()?.didSelectRelatedBookSeries(selectRecommendInfo)
    }

    /**
     * 次回レコメンドDelegate:関連書籍Vol.が選択されたことを通す
     * @param selectRecommendInfo SelectedRecommendInfo 選択されたitemの遷移情報
     */
    override fun didSelectRelatedBookVolume(selectRecommendInfo: SelectedRecommendInfo) {
        delegate?.get()?.didSelectRelatedBookVolume(selectRecommendInfo)
    }

    /**
     * インスタンスの現在の関連書籍ビューモデルを返却する
     * @return AnimeRelatedBookViewModel?:nil
     */
    fun getRelatedBookViewModel(): AnimeRelatedBookViewModel? {
        return animeRelatedBookView.viewModel
    }

    /**
     * 各ViewのRe生成を行う
     */
    fun reCreateView(activity: Activity, delegate: NextRecommendLayoutDelegate) {
        // Removing the old children first keeps the new inflation from stacking a second copy of
        // the layout inside this view.
        removeAllViews()
        val context = this.getContext()
        inflateView(context, R.layout.viewgroup_end_of_playback_recommend, this)
        animeRelatedBookView = findViewById(R.id.anime_recommend_next_related_book_view)!!
        animeRecommendNextContentView =
            findViewById(R.id.anime_recommend_next_content_view)!!
        animeTitle = findViewById(R.id.next_recommend_video_title)
        guidanceClosableView = findViewById(R.id.next_recommend_guidance_closable_area)
        guidanceBackground = findViewById(R.id.next_recommend_guidance_background)
        guidanceSpace = findViewById(R.id.next_recommend_negative_margin)
        guidanceTail = findViewById(R.id.next_recommend_bubble_tail)
        guidanceText = findViewById(R.id.next_recommend_bubble_text)
        guidanceTailHide = findViewById(R.id.next_recommend_bubble_tail_hide)
        visualizeGuidanceIfNeeded()

        // Listeners are registered after the new inflation because setOnClickListener looks the
        // views up through the activity and must find the new children. setTitle then reapplies
        // the cached animeTitleText.
        setOnClickListener(activity)
        setDelegate(delegate)
        setTitle(activity, animeTitleText)
    }


    /**
     * 次回レコメンドDelegate:プレイヤー終了時の続き再生クリックのFA計測を通す
     */
    override fun sendFAClickPlayerEndContinue() {
        delegate?.get()?.sendFAClickPlayerEndContinue()
    }

    /**
     * Forwards the comic kind unchanged to the delegate.
     */
    override fun sendFAClickPlayerEndSeries(recommendComicKind: String) {
        delegate?.get()?.sendFAClickPlayerEndSeries(recommendComicKind)
    }

    /**
     * 通知先を登録
     * @param delegate NextRecommendLayoutDelegate 通知先
     */
    fun setDelegate(delegate: NextRecommendLayoutDelegate) {
        this.delegate = WeakReference(delegate)
    }

    /**
     * The Rect is used as a pair of insets, not as coordinates. For Rect(48, 0, 32, 0), the begin
     * guideline sits 48 px from the start edge and the end guideline 32 px from the end edge.
     */
    fun setGuideline(rect: Rect) {
        findViewById<Guideline>(R.id.next_recommend_guideline_begin)!!.setGuidelineBegin(rect.left)
        findViewById<Guideline>(R.id.next_recommend_guideline_end)!!.setGuidelineEnd(rect.right)
    }

    /**
     * クリックリスナーを登録
     * @param activity Activity アクティビティー
     */
    fun setOnClickListener(activity: Activity) {
        // Looks up through the activity, so this layout must already be in the activity's view
        // tree; each non-null assertion throws if its id is not found.
        activity.findViewById<View>(R.id.next_recommend_close_player_button)!!
            .setOnClickListener(OnClickListener { //レコメンド画面を閉じると共にプレイヤーを終了する
                didSelectPlayerCloseFromRecommend()
            })
        // A tap on the title closes only the recommendation screen, not the player.
        activity.findViewById<View>(R.id.next_recommend_video_title)!!
            .setOnClickListener { didSelectRecommendClose() }

        activity.findViewById<View>(R.id.next_recommend_guidance_closable_area)!!
            .setOnClickListener { didSelectGuidanceToHideRecommendOnTitleTap() }
    }

    /**
     * Works like setGuideline, but for the inner pair of guidelines.
     */
    fun setRecommendNextContentViewGuideline(rect: Rect) {
        findViewById<Guideline>(R.id.next_recommend_guideline_inner_begin)!!.setGuidelineBegin(
            rect.left
        )
        findViewById<Guideline>(R.id.next_recommend_guideline_inner_end)!!.setGuidelineEnd(
            rect.right
        )
    }

    /**
     * 動画タイトルをセットする
     */
    fun setTitle(activity: Activity, animeTitleText: String?) {
        // The line limit comes from an integer resource, so it can vary with the resource
        // qualifiers in effect.
        val maxLines =
            activity.resources.getInteger(R.integer.player_title_text_max_lines)
        
        animeTitle?.setMaxLines(maxLines)
        animeTitle?.setText(animeTitleText)


        // Stored after the view is updated, so that reCreateView can pass the same text back in.
        this.animeTitleText = animeTitleText
    }

    /**
     * 次回レコメンドのコンテンツ情報を更新する
     * @param viewModel AnimeRecommendNextContentViewModel 更新とする情報
     */
    fun showRecommendNextContentView(viewModel: AnimeRecommendNextContentViewModel) {
        // The lookup runs inside the posted block, so it finds whichever view tree exists when the
        // block runs, not when this method is called.
        MainThreadRunner.runOnUiThread {
            val viewGroup =
                findViewById<ConstraintLayout>(R.id.anime_recommend_next_content_view)!!
            animeRecommendNextContentView.show(viewModel, this, viewGroup!!)
        }
    }

    /**
     * 関連書籍情報を更新する
     */
    fun showRelatedBookView(viewModel: AnimeRelatedBookViewModel) {
        // setViewInfo runs on the calling thread before anything is posted; only show is deferred
        // to the UI thread.
        animeRelatedBookView.setViewInfo(viewModel, this)
        MainThreadRunner.runOnUiThread {
            val viewGroup =
                findViewById<ConstraintLayout>(R.id.anime_recommend_next_related_book_view)!!
            animeRelatedBookView.show(viewGroup!!)
        }

    }
}
