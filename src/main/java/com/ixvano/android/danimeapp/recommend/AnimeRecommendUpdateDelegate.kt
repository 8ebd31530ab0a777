package com.ixvano.android.danimeapp.recommend

import com.ixvano.android.danimeapp.recommend.animerecommend.AnimeRecommendViewModel
import com.ixvano.android.danimeapp.recommend.nextanime.AnimeRecommendNextContentViewModel
import com.ixvano.android.danimeapp.recommend.relatedbook.AnimeRelatedBookViewModel

/**
 * アニメお薦め情報取得処理更新デリゲートインタフェース
 *
 */
interface AnimeRecommendUpdateDelegate {
    /**
     * アニメお薦め一覧View更新完了
     *
     * @param viewModel アニメお薦め一覧View表示モデル
     */
    fun completionRecommendView(viewModel: AnimeRecommendViewModel)

    /**
     * 次にお薦め一覧View更新完了
     *
     * @param viewModel 次にお薦め一覧View表示モデル
     */
    fun completionRecommendNextContentView(viewModel: AnimeRecommendNextContentViewModel)

    /**
     * 関連書籍一覧View更新完了
     *
     * @param viewModel 関連書籍情報一覧View表示モデル
     */
    fun completionNextRelatedBookView(viewModel: AnimeRelatedBookViewModel)

    /**
     * 関連書籍なし一覧View更新完了
     *
     * @param viewModel 関連書籍情報一覧View表示モデル
     */
    fun completionNoNextRelatedBookView(viewModel: AnimeRelatedBookViewModel)
}
