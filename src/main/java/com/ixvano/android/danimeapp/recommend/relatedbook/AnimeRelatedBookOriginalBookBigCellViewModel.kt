/*
 * Display data for a large original-book cell, which, unlike the regular cell, also carries
 * explanation, title and campaign text.
 */
package com.ixvano.android.danimeapp.recommend.relatedbook

data class AnimeRelatedBookOriginalBookBigCellViewModel(
    val imageUrl : String,
    val explainText : String,
    val isSale : Boolean,
    val isNew : Boolean,
    val titleText : String,
    val isFree : Boolean,
    val existSet : Boolean,
    val isExtraCampaign : Boolean,
    val campaignText : String,
    val jumpUrl : String
)
