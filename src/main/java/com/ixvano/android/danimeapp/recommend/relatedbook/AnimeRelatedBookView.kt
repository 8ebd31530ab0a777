/*
 * Displays a titled horizontal list of related original books. A caller first stores a view model
 * and delegate with setViewInfo, then calls show, or configurationChanged, which only repeats
 * show. show does nothing until both are set. Each show clears the children, inflates the inner
 * layout, makes this view visible, wires the RecyclerView and sets the title text.
 */
package com.ixvano.android.danimeapp.recommend.relatedbook

import android.content.Context
import android.util.AttributeSet
import android.view.View.VISIBLE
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
 * オリジナル作品表示View
 */
class AnimeRelatedBookView(context: Context, attrs: AttributeSet) :
        ConstraintLayout(context, attrs) {

    /** デリゲート*/
    private var delegate: WeakReference<AnimeRelatedBookViewDelegate>? = null

    /** ViewModel*/
    var viewModel: AnimeRelatedBookViewModel? = null
        /**
         * Readable from outside but replaced only through setViewInfo.
         */
        private set

    /**
     * Recycler View 描画
     */
    private fun setupRecyclerView(viewModel: AnimeRelatedBookViewModel, delegate: AnimeRelatedBookViewDelegate) {
        val recyclerView = findViewById<RecyclerView>(R.id.anime_related_book_recycler_View)
        // A missing RecyclerView is only logged, and show still sets the title afterwards.
        if (recyclerView == null) {
            Log.v("recycler view is null")
        } else {
            recyclerView.apply {
                // An existing adapter gets the new view model and a full refresh. Otherwise the
                // list is set up once with a horizontal layout, change animations off, the adapter
                // and item spacing.
                if (adapter != null) {
                    // If the adapter is of another type, the cast yields null and both calls are
                    // skipped.
                    val adapter = adapter as? AnimeRelatedBookViewAdapter
                    adapter?.updateViewModel(viewModel)
                    adapter?.notifyDataSetChanged()
                } else {
                    //layoutManager
                    layoutManager = LinearLayoutManager(MyApplication.getInstance(), LinearLayoutManager.HORIZONTAL, false)
                    //itemAnimator
                    (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
                    //adapter
                    adapter = AnimeRelatedBookViewAdapter(viewModel, delegate)
                    //item Decoration
                    addItemDecoration(AnimeRelatedBookViewItemDecoration())
                }
            }
        }

    }

    /** View更新*/
    fun configurationChanged(parentLayout: ConstraintLayout) {
        show(parentLayout)
    }

    /** ViewModelをセット*/
    fun setViewInfo(viewModel: AnimeRelatedBookViewModel, delegate: AnimeRelatedBookViewDelegate) {
        // Only stores the values; nothing is drawn until show is called.
        this.viewModel = viewModel
        this.delegate = WeakReference(delegate)
    }

    /** View表示*/
    fun show(parentLayout: ConstraintLayout) {
        // Returns with nothing changed if setViewInfo was never called or the delegate has been
        // collected.
        val viewModel = this.viewModel ?: return
        val delegate = this.delegate?.get() ?: return

        // Clearing first keeps repeated show calls, such as on a configuration change, from
        // stacking copies of the inner layout.
        this.removeAllViews()
        inflateView(context, R.layout.viewgroup_anime_related_book_view_inner, this)

        this.visibility = VISIBLE

        setupRecyclerView(viewModel, delegate)

        //タイトル
        val viewTitleText = findViewById<TextView>(R.id.anime_related_book_view_title_text)!!
        // The non-null assertion on the lookup above throws if the inner layout lacks the title
        // view.
        viewTitleText.text = viewModel.title

    }
}
