package com.ixvano.android.danimeapp.recommend.animerecommend

/**
 * アニメレコメンドセル表示用の Model データ
 *
 * @property title     : セルのタイトル
 * @property imageUrl  : サムネイルの URL
 * @property jumpUrl   : ジャンプ先の URL
 */
data class AnimeRecommendCellViewModel(val title: String, val imageUrl: String, val jumpUrl: String)
