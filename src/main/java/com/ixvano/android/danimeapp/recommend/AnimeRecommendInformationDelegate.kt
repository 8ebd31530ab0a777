package com.ixvano.android.danimeapp.recommend

/**
 * アニメお薦め情報取得処理デリゲートインタフェース
 *
 */
interface AnimeRecommendInformationDelegate {
    /**
     * 関連書籍情報取得処理完了通知
     */
    fun completionGetAnimeRelatedBook()

    /**
     * 原作書籍情報取得処理完了通知
     */
    fun completionGetAnimeRelatedBookOriginalBook()

}
