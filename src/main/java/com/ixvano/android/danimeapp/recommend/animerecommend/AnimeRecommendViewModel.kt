package com.ixvano.android.danimeapp.recommend.animerecommend

/**
 * アニメレコメンド表示用の Model データ
 *
 * @property title         : レコメンドのタイトル
 * @property cellInfoes    : セルの情報
 */
class AnimeRecommendViewModel(
    val title: String,
    private val cellInfoes: Array<AnimeRecommendCellViewModel>
) {
    /**
     * A negative or past-end index, such as -1, returns null instead of throwing.
     */
    fun getCellModel(index: Int): AnimeRecommendCellViewModel? {
        return cellInfoes.getOrNull(index)
    }

    fun size(): Int {
        return cellInfoes.size
    }
}
