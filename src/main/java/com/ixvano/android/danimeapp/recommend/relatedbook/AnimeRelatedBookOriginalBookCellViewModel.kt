/*
 * Holds the display data for one normal original-book cell: thumbnail, title, badge flags and the
 * URL opened when the cell is tapped.
 */
package com.ixvano.android.danimeapp.recommend.relatedbook

data class AnimeRelatedBookOriginalBookCellViewModel(
        val imageUrl: String, //サムネイルURL
        val title: String, //タイトル
        val isSale: Boolean, //配信中フラグ
        val isNew: Boolean, //NEWフラグ
        val isFree: Boolean, //作品が無料かどうか
        val existSet: Boolean, //セットが存在するかどうか
        val isExtraCampaign: Boolean, //エクストラキャンペーンフラグ
        val jumpUrl: String //タップ時に遷移するurl
)
