/*
 * Shows a titled, horizontally scrolling list of anime recommendations. show() clears this view,
 * inflates the inner layout, stores the view model and a weak reference to the delegate, makes the
 * view visible, then builds or refreshes the RecyclerView and sets the title.
 * configurationChanged() replays show() with the stored model and delegate. It does nothing until
 * show() has run once, or after the delegate has been garbage-collected.
 */
package com.ixvano.android.danimeapp.recommend.animerecommend

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.log.Log
import java.lang.ref.WeakReference
import unnamed.inflateView

/**
 * アニメレコメンドビューコントローラー
 *
 */
class AnimeRecommendView(
    context: Context,
    attrs: AttributeSet
) : ConstraintLayout(context, attrs) {
    /**
     * ViewModel
     *
     * レコメンド表示に必要なデータ
     */
    private var viewModel: AnimeRecommendViewModel? = null
    /**
     * イベントの通知先
     *
     */
    private var delegate: WeakReference<AnimeRecommendViewDelegate>? = null

    /**
     * The first call sets up the layout manager, adapter and decoration. Later calls that find an
     * adapter already attached only swap in the new model and refresh everything.
     */
    private fun setupRecyclerView(viewModel: AnimeRecommendViewModel, delegate: AnimeRecommendViewDelegate) {
        val recyclerView = findViewById<RecyclerView>(R.id.anime_recommend_recycler_View)
        // A missing list is only logged. show() still goes on to set the title afterwards.
        if (recyclerView == null) {
            Log.v("recycler view is null")
        } else if (recyclerView.adapter != null) {
            // adapter の更新
            val recommendViewAdapter = recyclerView.adapter as? AnimeRecommendViewAdapter
            // The as? cast yields null for any other adapter type, so both calls below are then
            // skipped.
            recommendViewAdapter?.updateViewModel(viewModel)
            // A full refresh is used because the new model may have a different size and content.
            recommendViewAdapter?.notifyDataSetChanged()
        } else {
            // レイアウトマネージャーの設定
            recyclerView.layoutManager =
                LinearLayoutManager(MyApplication.getInstance(), LinearLayoutManager.HORIZONTAL, false)
            // アニメーションを無効
            (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            // コンテンツ設定
            recyclerView.adapter = AnimeRecommendViewAdapter(viewModel, delegate)
            // The decoration is added only alongside the first adapter, so repeated calls do not
            // stack it.
            recyclerView.addItemDecoration(AnimeRecommendViewItemDecoration())
        }
    }


    // region Lifecycle

    fun configurationChanged(parentLayout: ConstraintLayout) {
        // Without an earlier show() there is no model to redraw.
        val viewModel = this.viewModel ?: return
        // The delegate is held weakly. If it has been collected, no redraw happens.
        this.delegate?.get()?.let {
            show(viewModel, it, parentLayout)
        }
    }
    // endregion


    fun show(
        viewModel: AnimeRecommendViewModel,
        delegate: AnimeRecommendViewDelegate,
        parentLayout: ConstraintLayout
    ) {
        removeAllViews()
        inflateView(context, R.layout.viewgroup_anime_recommend_view_inner, parentLayout)
        this.viewModel = viewModel
        // A weak reference keeps this view from holding the delegate alive.
        this.delegate = WeakReference(delegate)
        visibility = VISIBLE
        setupRecyclerView(viewModel, delegate)
        // The !! throws if the inner layout lacks the title view, unlike the missing list, which
        // is only logged.
        findViewById<TextView>(R.id.anime_recommend_view_title_text)!!.text = viewModel.title
    }

}
