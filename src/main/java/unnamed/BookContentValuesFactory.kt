/*
 * Turns book data into ContentValues keyed by database column names. toVolumeValues maps a
 * BookRecord and toBookValues maps a BookContent onto the same column names. Both return null with
 * a verbose log when contentId is empty, so callers must handle null before writing. Enum-like
 * fields are stored as their value() numbers, and archive_status is fixed to NOARCHIVE whatever
 * the input holds. toBookValues writes fewer columns, so the keys it leaves out are simply absent
 * from its result.
 */
package unnamed

import android.content.ContentValues
import com.ixvano.android.danimeapp.log.Log

/**
 * 書籍データをデータベース保存用のContentValuesに変換するクラス。
 */
class BookContentValuesFactory {

    /**
     * 巻データをデータベース保存用のContentValuesに変換します。
     * contentIdが空の場合はnullを返します。
     */
    fun toVolumeValues(data: BookRecord): ContentValues? {
        // Only emptiness is checked, so any non-empty id, including one of only spaces, passes and
        // is written as content_id.
        if (data.contentId.isEmpty()) {
            Log.v("failed to generate query. contentId is empty")
            return null
        }

        return ContentValues().apply {
            put("content_id", data.contentId)
            put("title_id", data.titleId)
            put("book_title", data.bookTitle)
            put("book_title_kana", data.bookTitleKana)
            put("book_volume_title", data.bookVolumeTitle)
            put("book_volume_count", data.volumeNumber)
            put("episode_name", data.episodeName)
            put("episode_count", data.episodeNumber)
            put("thumbnail_url", data.thumbnailUrl)
            put("book_thumbnail_filepath", data.bookThumbnailFilePath)
            put("purchase_have_status", data.purchaseHaveStatus.value())
            put("book_reading_completed", data.bookReadingCompleted.value())
            // book_reading_completed_update_at is filled from bookSetting, and progress below from
            // displayFlag, so trace a column by this map rather than by matching names.
            put("book_reading_completed_update_at", data.bookSetting)
            put("set_position", data.setPosition)
            put("set_position_update_at", data.setPositionUpdateAt)
            put("progress", data.displayFlag)
            put("purchase_date_at", data.purchaseDateAt)
            put("display_limit_at", data.displayLimitAt)
            put("book_introduction_text_short", data.bookIntroductionTextShort)
            put("book_introduction_text_long", data.bookIntroductionTextLong)
            put("next_content_id", data.nextContentId)
            put("previous_content_id", data.previousContentId)
            put("content_data_type", data.contentDataType)
            // volume_detail_url_content is filled from seriesSalesUrl.
            put("volume_detail_url_content", data.seriesSalesUrl)
            put("volume_detail_url_vol", data.volumeDetailUrlVol)
            put("end_of_sales_flag", data.endOfSalesFlag.value())
            // This is not read from the record, so writing these values over an existing row sets
            // its archive status back to NOARCHIVE.
            put("archive_status", ArchiveStatus.NOARCHIVE.value())
            put("is_new", data.newBookState.value())
            put("end_time", data.endTime)
            put("is_sale", data.saleState.value())
            put("sale_end_time", data.saleEndTime)
            put("last_read_unixtime", data.lastReadUnixtime)
            put("free_volume_id", data.freeVolumeId)
            put("free_volume_title_id", data.freeVolumeTitleId)
            put("free_volume_end_time", data.freeVolumeEndTime)
            put("free_volume_purchase_have_status", data.freeVolumePurchaseHaveStatus.value())
            put("pre_ordering", data.preOrdering.value())
            put("book_reserved", data.bookReserved.value())
            put("published_date", data.publishedDate)
        }
    }

    /**
     * Builds the same row shape from a BookContent, but without episode_name, episode_count,
     * book_thumbnail_filepath, book_reading_completed_update_at and set_position_update_at, so
     * those keys are absent from the result.
     */
    fun toBookValues(data: BookContent): ContentValues? {
        if (data.contentId.isEmpty()) {
            Log.v("failed to generate query. contentId is empty")
            return null
        }

        return ContentValues().apply {
            put("content_id", data.contentId)
            put("title_id", data.titleId)
            put("book_title", data.bookTitle)
            put("book_title_kana", data.bookTitleKana)
            put("book_volume_title", data.bookVolumeTitle)
            put("book_volume_count", data.volumeNumber)
            put("thumbnail_url", data.thumbnailUrl)
            put("purchase_have_status", data.purchaseHaveStatus.value())
            put("book_reading_completed", data.bookReadingCompleted.value())
            put("set_position", data.setPosition)
            // Here progress comes from setNumber, where toVolumeValues uses displayFlag.
            put("progress", data.setNumber)
            put("purchase_date_at", data.purchaseDateAt)
            put("display_limit_at", data.displayLimitAt)
            put("book_introduction_text_short", data.bookIntroductionTextShort)
            put("book_introduction_text_long", data.bookIntroductionTextLong)
            put("next_content_id", data.nextContentId)
            put("previous_content_id", data.previousContentId)
            put("content_data_type", data.contentDataType)
            put("volume_detail_url_content", data.seriesSalesUrl)
            put("volume_detail_url_vol", data.volumeDetailUrlVol)
            put("end_of_sales_flag", data.endOfSalesFlag.value())
            // As in toVolumeValues, archive status is fixed rather than copied from the input.
            put("archive_status", ArchiveStatus.NOARCHIVE.value())
            put("is_new", data.newBookState.value())
            put("end_time", data.endTime)
            put("is_sale", data.saleState.value())
            put("sale_end_time", data.saleEndTime)
            // This reads lastReadUnixTime here but lastReadUnixtime on BookRecord, because the two
            // classes spell the property differently.
            put("last_read_unixtime", data.lastReadUnixTime)
            put("free_volume_id", data.freeVolumeId)
            put("free_volume_title_id", data.freeVolumeTitleId)
            put("free_volume_end_time", data.freeVolumeEndTime)
            put("free_volume_purchase_have_status", data.freeVolumePurchaseHaveStatus.value())
            put("pre_ordering", data.preOrdering.value())
            put("book_reserved", data.bookReserved.value())
            put("published_date", data.publishedDate)
        }
    }
}
