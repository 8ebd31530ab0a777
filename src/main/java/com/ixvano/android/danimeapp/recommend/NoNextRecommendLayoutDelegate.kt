/*
 * Receives the no-next end screen's events from NoNextRecommendLayout: analytics click reports,
 * close requests, and selections carrying a SelectedRecommendInfo with a jump URL.
 */
package com.ixvano.android.danimeapp.recommend

interface NoNextRecommendLayoutDelegate {
    fun sendFAClickPlayerEndRecommend()
    fun sendFAClickPlayerEndSeries(recommendComicKind: String)
    fun sendFAClickPlayerEndTitleSwitchRecommend(category: String, action: String)
    fun didSelectRecommendClose()
    fun didSelectPlayerClose()
    fun didSelectRecommended(selectRecommendInfo: SelectedRecommendInfo)
    fun didSelectRelatedBookSeries(selectRecommendInfo: SelectedRecommendInfo)
    fun didSelectRelatedBookVolume(selectRecommendInfo: SelectedRecommendInfo)
}
