/*
 * Carries the jump URL of the recommendation or book that was selected.
 */
package com.ixvano.android.danimeapp.recommend

class SelectedRecommendInfo(val jumpUrl: String) {
}
