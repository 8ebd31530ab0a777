/*
 * Callbacks the related-book adapter calls on a tap: first an analytics call with a block label,
 * then a series or volume selection carrying the cell's jumpUrl.
 */
package com.ixvano.android.danimeapp.recommend.relatedbook

import com.ixvano.android.danimeapp.recommend.SelectedRecommendInfo

/**
 * アニメ関連のSeriesやブックリストでの操作を通知するインターフェース
 *
 * [didSelectRelatedBookVolume] ユーザが巻を選択した時の処理
 * [didSelectRelatedBookSeries] ユーザがシリーズを選択した時の処理
 * [sendFAClickPlayerEndSeries] ユーザが選択した項目のクリックイベントを送信する
 */
interface AnimeRelatedBookViewDelegate {
    fun didSelectRelatedBookVolume(info: SelectedRecommendInfo)
    fun didSelectRelatedBookSeries(info: SelectedRecommendInfo)
    fun sendFAClickPlayerEndSeries(locLabel: String)
}
