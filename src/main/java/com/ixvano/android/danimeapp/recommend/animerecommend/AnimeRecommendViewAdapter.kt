/*
 * Binds each position of an AnimeRecommendViewModel to a cell with a title and a thumbnail.
 * getCellModel() returns null for out-of-range positions, and binding and taps then skip the cell.
 * A tap first sends the click tag and then the cell's jumpUrl to a weakly held delegate.
 * updateViewModel() swaps the model without notifying, so the caller must refresh afterwards.
 */
package com.ixvano.android.danimeapp.recommend.animerecommend

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.recommend.BookRecommendImageView
import com.ixvano.android.danimeapp.recommend.SelectedRecommendInfo
import java.lang.ref.WeakReference
import unnamed.inflateViewAttached

/**
 * アニメレコメンドの RecyclerView 用アダプタクラス
 *
 * @property viewModel : ViewModel
 * @property delegate  : 通知先
 */
internal class AnimeRecommendViewAdapter(private var viewModel: AnimeRecommendViewModel, delegate: AnimeRecommendViewDelegate) :
    RecyclerView.Adapter<AnimeRecommendViewAdapter.ViewHolder>() {

    /**
     * Held weakly, so delegate calls silently do nothing once the delegate is collected.
     */
    private val delegate: WeakReference<AnimeRecommendViewDelegate> = WeakReference(delegate)

    /**
     * Views are looked up once per holder. The !! throws if the cell layout lacks either id.
     */
    class ViewHolder(
        view: View
    ) : RecyclerView.ViewHolder(view) {
        /**
         * セルタイトル
         */
        val titleView: TextView = view.findViewById(R.id.anime_recommend_title)!!

        /**
         * サムネイル
         */
        val thumbnailView: BookRecommendImageView = view.findViewById(R.id.anime_recommend_cell_image_view)!!

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A position outside the model leaves the holder's old content in place.
        val cellModel = viewModel.getCellModel(position) ?: return

        holder.titleView.text = cellModel.title
        holder.thumbnailView.setImage(cellModel.imageUrl, BookRecommendImageView.NoImageType.NO_IMAGE)
    }

    /**
     * Each new holder gets its own listener.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = viewGroup.context.let {
            LayoutInflater.from(it)
        }.inflateViewAttached(R.layout.viewgroup_anime_recommend_cell, viewGroup, false)
        val holder = ViewHolder(view)
        // region クリックリスナーの設定
        view.setOnClickListener {
            // The position is read at tap time, so recycled holders report their current item.
            // NO_POSITION (-1) gives null and the tap is ignored.
            val cellModel = viewModel.getCellModel(holder.adapterPosition) ?: return@setOnClickListener
            this.delegate?.get()?.sendFAClickPlayerEndRecommend()
            // タップされたセルの URL を通知する。
            this.delegate?.get()?.didSelectRecommended(SelectedRecommendInfo(jumpUrl = cellModel.jumpUrl))
        }
        // endregion
        return holder
    }

    /**
     * The count follows whichever model was last set by updateViewModel().
     */
    override fun getItemCount() = viewModel.size()

    /**
     * Does not notify RecyclerView itself.
     */
    fun updateViewModel(viewModel: AnimeRecommendViewModel) {
        this.viewModel = viewModel
    }

}
