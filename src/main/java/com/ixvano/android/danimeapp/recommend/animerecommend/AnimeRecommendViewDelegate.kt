package com.ixvano.android.danimeapp.recommend.animerecommend

import com.ixvano.android.danimeapp.recommend.SelectedRecommendInfo

/**
 * アニメレコメンドビューの delegate 定義
 *
 */
interface AnimeRecommendViewDelegate {
    /**
     * レコメンドが選択されたことを通知する
     *
     * @param info : 選択アニメセルの情報
     */
    fun didSelectRecommended(info: SelectedRecommendInfo)

    /**
     * レコメンドクリックのタグ送信
     *
     */
    fun sendFAClickPlayerEndRecommend()
}
