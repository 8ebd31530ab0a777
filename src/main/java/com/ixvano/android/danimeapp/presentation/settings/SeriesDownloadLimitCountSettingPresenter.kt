/*
 * Reads and writes the per-series download limit by passing straight through to
 * SeriesDownloadLimitCount, with no state of its own.
 */
package com.ixvano.android.danimeapp.presentation.settings

import com.ixvano.android.danimeapp.downloads.SeriesDownloadLimitCount

class SeriesDownloadLimitCountSettingPresenter {
    val seriesDownloadLimitCount: Int
        get() = SeriesDownloadLimitCount.get()

    fun updateSeriesDownloadLimitCount(
        count: Int
    ) {
        SeriesDownloadLimitCount.update(count)
    }
}
