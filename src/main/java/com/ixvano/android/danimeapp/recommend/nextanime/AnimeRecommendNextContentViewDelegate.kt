/*
 * Receives the play-button tap: analytics first, then next-content selection.
 */
package com.ixvano.android.danimeapp.recommend.nextanime

interface AnimeRecommendNextContentViewDelegate {
    fun didSelectNextContent()

    fun sendFAClickPlayerEndContinue()
}
