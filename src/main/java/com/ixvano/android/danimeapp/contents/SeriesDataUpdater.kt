/*
 * Applies one set of column values to every Contents row and every Downloads row that share a
 * series_id, so both tables carry the same series data after one call.
 */
package com.ixvano.android.danimeapp.contents

import android.content.ContentResolver
import android.content.ContentValues
import com.ixvano.android.danimeapp.downloads.Downloads

/**
 * シリーズ情報の更新を行うクラス
 * 動画シリーズ情報はContentやDownloadテーブルにも存在するため一括で更新が必要なため、
 * それらを一括更新するクラスを設けた。
 */
class SeriesDataUpdater(private val contentResolver: ContentResolver) {

    fun update(seriesIdParam: String?, valuesParam: ContentValues?) : Unit {

        // 情報が無いので処理を終了する
        val seriesId = seriesIdParam ?: return
        // A null series id returns before either table is touched; null values become an empty
        // ContentValues.
        val values = valuesParam ?: ContentValues()

        // 条件に合うContentsテーブルの情報を更新する
        contentResolver.update(
                Contents.CONTENT_URI,
                values,
                "series_id = ?",
                arrayOf(seriesId)
        )

        // 条件に合うDownloadsテーブルの情報を更新する
        contentResolver.update(
                Downloads.CONTENT_URI,
                values,
                "series_id = ?",
                arrayOf(seriesId)
        )
    }
}
