/*
 * Display data for one related-book cell, filled in by AnimeRelatedBookList for each fetched book.
 */
package com.ixvano.android.danimeapp.recommend.relatedbook

data class AnimeRelatedBookCellViewModel(
    val imageUrl : String,
    val title : String,
    val isSale : Boolean,
    val isNew : Boolean,
    val isFree : Boolean,
    val existSet : Boolean,
    val isExtraCampaign : Boolean,
    val jumpUrl : String
)
