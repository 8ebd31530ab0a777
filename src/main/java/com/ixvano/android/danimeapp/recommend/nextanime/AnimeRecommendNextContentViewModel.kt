/*
 * Display strings for one recommendation card, each bound directly to a view by show.
 */
package com.ixvano.android.danimeapp.recommend.nextanime

data class AnimeRecommendNextContentViewModel(
        val infoTitle : String,
        val contentNumber : String,
        val contentTitle : String,
        val summary : String,
        val imageUrl : String
)
