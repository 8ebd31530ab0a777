/*
 * Lets NextRecommendLayout report to its host: closing the recommendation screen or the player,
 * choosing next content or a related book series or volume, and analytics events. The layout holds
 * the implementer only weakly.
 */
package com.ixvano.android.danimeapp.recommend

/**
 * 次回レコメンドDelegate
 */
interface NextRecommendLayoutDelegate {
    /**
     * レコメンド終了を通知
     */
    fun didSelectRecommendClose()

    /**
     * 次回コンテンツ選択を通知
     */
    fun didSelectNextContent()

    /**
     * プレイヤー終了を通知
     */
    fun didSelectPlayerClose()

    /**
     * 関連書籍シリーズ選択を通知
     */
    fun didSelectRelatedBookSeries(selectRecommendInfo: SelectedRecommendInfo)

    /**
     * 関連書籍Vol.選択を通知
     */
    fun didSelectRelatedBookVolume(selectRecommendInfo: SelectedRecommendInfo)

    /**
     * プレイヤー（終了時）のレコメンド切替クリックをFA計測する
     */
    fun sendFAClickPlayerEndTitleSwitchRecommend(categoryName:String, actionName:String)

    /**
     * NextRecommendLayout relays this call from its child view delegates without adding anything.
     */
    fun sendFAClickPlayerEndContinue()
    /**
     * The kind string arrives unchanged from the child view, through NextRecommendLayout.
     */
    fun sendFAClickPlayerEndSeries(recommendComicKind: String)
}
