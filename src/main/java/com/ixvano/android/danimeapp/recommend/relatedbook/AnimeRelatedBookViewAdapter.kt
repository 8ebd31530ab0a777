/*
 * Shows the cells of an AnimeRelatedBookViewModel in a RecyclerView and picks one of three layouts
 * for each item from the class of its cell model. getItemViewType maps the model class to a
 * CellViewType code, and onCreateViewHolder inflates the matching layout and holder.
 * onBindViewHolder copies the image, text and badge visibility into a holder only when the model
 * and holder classes agree. A tap looks up the current model when it happens and passes it, with
 * an analytics label, to a weakly held delegate. updateViewModel swaps the model that all of these
 * read.
 */
package com.ixvano.android.danimeapp.recommend.relatedbook

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.recommend.BookRecommendImageView
import com.ixvano.android.danimeapp.recommend.SelectedRecommendInfo
import java.lang.ref.WeakReference
import unnamed.inflateViewAttached

/**
 * アニメ関連のSeriesやブックリストを表示するアダプタ
 */
internal class AnimeRelatedBookViewAdapter(private var viewModel: AnimeRelatedBookViewModel, delegate: AnimeRelatedBookViewDelegate):
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Held weakly so the adapter does not keep the delegate alive. Once it is collected, get()
     * returns null and taps are quietly dropped.
     */
    private val delegate = WeakReference(delegate)

    /**
     * getItemViewType returns these codes and onCreateViewHolder matches on them, so each code
     * must stay unique.
     */
    enum class CellViewType(val type: Int) {
        BIG_ORIGINAL_VOLUME(0),
        ORIGINAL_VOLUME(1),
        SERIES(2),
    }

    /**
     * Holder for the large original-volume cell. Unlike the other two holders, it also has
     * explanation and campaign text views. The non-null assertions throw when the holder is
     * created if the layout lacks any of these ids.
     */
    class BigOriginalViewHolder(v: View): RecyclerView.ViewHolder(v) {
        val imageView: BookRecommendImageView = v.findViewById(R.id.anime_related_big_cell_image)!!
        val titleView: TextView = v.findViewById(R.id.anime_related_big_cell_title)!!
        val explainTitleView: TextView = v.findViewById(R.id.anime_related_big_cell_explain_title)!!
        val campaignTextView: TextView = v.findViewById(R.id.anime_related_big_cell_campaign_text)!!
        val saleView: ImageView = v.findViewById(R.id.anime_related_big_cell_sale_image)!!
        val freeImageView: ImageView = v.findViewById(R.id.anime_related_big_cell_free_image)!!
        val extracampaignView: ImageView = v.findViewById(R.id.anime_related_big_cell_extra_campaign_image)!!
        val setImageView: ImageView = v.findViewById(R.id.anime_related_big_cell_set_image)!!
        val newView: TextView = v.findViewById(R.id.anime_related_big_cell_new_image)!!
    }

    /**
     * Holder for the small original-volume cell, whose ids come from its own layout.
     */
    class OriginalViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val imageView: BookRecommendImageView = view.findViewById(R.id.anime_related_book_original_cell_image_view)!!
        val titleView: TextView = view.findViewById(R.id.anime_related_book_original_title)!!
        val saleView: ImageView = view.findViewById(R.id.anime_related_original_book_sale)!!
        val freeImageView: ImageView = view.findViewById(R.id.anime_related_original_free_icon)!!
        val extracampaignView: ImageView = view.findViewById(R.id.anime_related_original_extra_campaign_icon)!!
        val setImageView: ImageView = view.findViewById(R.id.anime_related_original_set_icon)!!
        val newView: TextView = view.findViewById(R.id.anime_related_book_original_new)!!
    }

    /**
     * Holder for a series cell. It is also the fallback for unknown view types.
     */
    class SeriesViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val imageView: BookRecommendImageView = view.findViewById(R.id.anime_related_book_cell_image_view)!!
        val titleView: TextView = view.findViewById(R.id.anime_related_book_title)!!
        val saleView: ImageView = view.findViewById(R.id.anime_related_book_sale)!!
        val freeImageView: ImageView = view.findViewById(R.id.anime_related_free_icon)!!
        val extracampaignView: ImageView = view.findViewById(R.id.anime_related_extra_campaign_icon)!!
        val setImageView: ImageView = view.findViewById(R.id.anime_related_set_icon)!!
        val newView: TextView = view.findViewById(R.id.anime_related_book_new)!!
    }

    override fun getItemViewType(position: Int): Int {
        // A position with no model, such as one out of range, falls back to the big layout.
        // Binding then returns early, so that cell stays unfilled.
        val cellModel = viewModel.getCellModel(position) ?: return AnimeRelatedBookViewAdapter.CellViewType.BIG_ORIGINAL_VOLUME.type
        // Any class other than the two original-book kinds maps to the series layout. Example:
        // models [big, original, series, series] give codes 0, 1, 2, 2.
        return when (cellModel) {
            is AnimeRelatedBookOriginalBookBigCellViewModel -> AnimeRelatedBookViewAdapter.CellViewType.BIG_ORIGINAL_VOLUME.type
            is AnimeRelatedBookOriginalBookCellViewModel -> AnimeRelatedBookViewAdapter.CellViewType.ORIGINAL_VOLUME.type
            is AnimeRelatedBookCellViewModel -> AnimeRelatedBookViewAdapter.CellViewType.SERIES.type
            else -> AnimeRelatedBookViewAdapter.CellViewType.SERIES.type
        }
    }

    /**
     * Reads the same list as getCellModel, so every position below this count has a model.
     */
    override fun getItemCount(): Int = viewModel.size()

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View
        val holder: RecyclerView.ViewHolder
        when (viewType) {
            AnimeRelatedBookViewAdapter.CellViewType.BIG_ORIGINAL_VOLUME.type -> {
                view = LayoutInflater.from(viewGroup.context).inflateViewAttached(
                        R.layout.viewgroup_anime_related_book_original_big_cell,
                        viewGroup,
                        false)
                holder = AnimeRelatedBookViewAdapter.BigOriginalViewHolder(view)
            }
            AnimeRelatedBookViewAdapter.CellViewType.ORIGINAL_VOLUME.type -> {
                view = LayoutInflater.from(viewGroup.context).inflateViewAttached(
                        R.layout.viewgroup_anime_related_book_original_cell,
                        viewGroup,
                        false)
                holder = AnimeRelatedBookViewAdapter.OriginalViewHolder(view)
            }
            AnimeRelatedBookViewAdapter.CellViewType.SERIES.type -> {
                view = LayoutInflater.from(viewGroup.context).inflateViewAttached(
                        R.layout.viewgroup_anime_related_book_cell,
                        viewGroup,
                        false)
                holder = AnimeRelatedBookViewAdapter.SeriesViewHolder(view)
            }
            else -> {
                // Reached only for a code outside CellViewType. The code is logged and the item is
                // handled as a series cell, so a holder is still returned.
                Log.v("illegal cell view holder")
                view = LayoutInflater.from(viewGroup.context).inflateViewAttached(
                        R.layout.viewgroup_anime_related_book_cell,
                        viewGroup,
                        false)
                holder = AnimeRelatedBookViewAdapter.SeriesViewHolder(view)
            }
        }
        // One listener is set per created view. It does not capture a position, because holders
        // are recycled, so the item is looked up again on each tap.
        view.setOnClickListener {
            // While an item is being removed or before layout, this is RecyclerView.NO_POSITION
            // (-1). getCellModel then returns null and the tap is ignored.
            val adapterPosition = holder.adapterPosition
            val cellModel = viewModel.getCellModel(adapterPosition)
            if (cellModel == null) {
                return@setOnClickListener
            } else if (cellModel is AnimeRelatedBookCellViewModel) {
                // Series cells send "RelatedBlock" and open the series. Both original kinds below
                // open a volume and differ only in the label they send first.
                delegate.get()?.sendFAClickPlayerEndSeries("RelatedBlock")
                delegate.get()?.didSelectRelatedBookSeries(SelectedRecommendInfo(cellModel.jumpUrl))
            } else if (cellModel is AnimeRelatedBookOriginalBookCellViewModel) {
                delegate.get()?.sendFAClickPlayerEndSeries("OriginalSmallBlock")
                delegate.get()?.didSelectRelatedBookVolume(SelectedRecommendInfo(cellModel.jumpUrl))
            } else if (cellModel is AnimeRelatedBookOriginalBookBigCellViewModel) {
                delegate.get()?.sendFAClickPlayerEndSeries("OriginalLargeBlock")
                delegate.get()?.didSelectRelatedBookVolume(SelectedRecommendInfo(cellModel.jumpUrl))
            }
        }

        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Nothing is bound when there is no model at this position.
        val cellModel = viewModel.getCellModel(position) ?: return
        // Each branch checks both the model class and the holder class. If they disagree, for
        // example after the model was swapped, nothing is bound and the holder keeps its old
        // content. Only this big cell reads titleText, explainText and campaignText.
        if (cellModel is AnimeRelatedBookOriginalBookBigCellViewModel && holder is AnimeRelatedBookViewAdapter.BigOriginalViewHolder) {
            holder.imageView.setImage(cellModel.imageUrl, BookRecommendImageView.NoImageType.NO_IMAGE)
            holder.titleView.text = cellModel.titleText
            holder.explainTitleView.text = cellModel.explainText
            holder.campaignTextView.text = cellModel.campaignText
            if (cellModel.isExtraCampaign) {
                holder.extracampaignView.visibility = View.VISIBLE
            } else {
                holder.extracampaignView.visibility = View.GONE
            }
            if (cellModel.isFree) {
                holder.freeImageView.visibility = View.VISIBLE
            } else {
                holder.freeImageView.visibility = View.GONE
            }
            if (cellModel.isSale) {
                holder.saleView.visibility = View.VISIBLE
            } else {
                holder.saleView.visibility = View.GONE
            }
            // The new label uses INVISIBLE rather than GONE, so it keeps its space in the layout,
            // while the other badges collapse when hidden.
            if(cellModel.isNew) {
                holder.newView.visibility = View.VISIBLE
            } else {
                holder.newView.visibility = View.INVISIBLE
            }
            if (cellModel.existSet) {
                holder.setImageView.visibility = View.VISIBLE
            } else {
                holder.setImageView.visibility = View.GONE
            }
        }
        // Same badge rules as the big cell, without the explanation and campaign texts, and with
        // the title read from title.
        if(cellModel is AnimeRelatedBookOriginalBookCellViewModel && holder is AnimeRelatedBookViewAdapter.OriginalViewHolder) {
            holder.imageView.setImage(cellModel.imageUrl, BookRecommendImageView.NoImageType.NO_IMAGE)
            holder.titleView.text = cellModel.title
            if (cellModel.isExtraCampaign) {
                holder.extracampaignView.visibility = View.VISIBLE
            } else {
                holder.extracampaignView.visibility = View.GONE
            }
            if (cellModel.isFree) {
                holder.freeImageView.visibility = View.VISIBLE
            } else {
                holder.freeImageView.visibility = View.GONE
            }
            if (cellModel.isSale) {
                holder.saleView.visibility = View.VISIBLE
            } else {
                holder.saleView.visibility = View.GONE
            }
            if(cellModel.isNew) {
                holder.newView.visibility = View.VISIBLE
            } else {
                holder.newView.visibility = View.INVISIBLE
            }
            if (cellModel.existSet) {
                holder.setImageView.visibility = View.VISIBLE
            } else {
                holder.setImageView.visibility = View.GONE
            }
        }
        // Series binding follows the same image, title and badge rules as the small original cell.
        if (cellModel is AnimeRelatedBookCellViewModel && holder is AnimeRelatedBookViewAdapter.SeriesViewHolder) {
            holder.imageView.setImage(cellModel.imageUrl, BookRecommendImageView.NoImageType.NO_IMAGE)
            holder.titleView.text = cellModel.title
            if (cellModel.isExtraCampaign) {
                holder.extracampaignView.visibility = View.VISIBLE
            } else {
                holder.extracampaignView.visibility = View.GONE
            }
            if (cellModel.isFree) {
                holder.freeImageView.visibility = View.VISIBLE
            } else {
                holder.freeImageView.visibility = View.GONE
            }
            if (cellModel.isSale) {
                holder.saleView.visibility = View.VISIBLE
            } else {
                holder.saleView.visibility = View.GONE
            }
            if(cellModel.isNew) {
                holder.newView.visibility = View.VISIBLE
            } else {
                holder.newView.visibility = View.INVISIBLE
            }
            if (cellModel.existSet) {
                holder.setImageView.visibility = View.VISIBLE
            } else {
                holder.setImageView.visibility = View.GONE
            }
        }
    }

    /**
     * Only replaces the reference. From then on the item count, binding and tap lookups all read
     * the new model.
     */
    fun updateViewModel(viewModel: AnimeRelatedBookViewModel) {
        this.viewModel = viewModel
    }

}
