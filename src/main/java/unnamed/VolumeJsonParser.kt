/*
 * Maps one volume JSON object to a BookEntry, or to null when content_id is missing, JSON null or
 * empty. Text fields go through str, which gives "" for a missing or null key. Status fields go
 * through int, which keeps a missing or null key as null, so each enum's from chooses the
 * fallback. Count fields and progress use optInt directly, so a missing, null or non-numeric value
 * becomes 0.
 */
package unnamed

import com.ixvano.android.danimeapp.log.Log
import org.json.JSONObject

/** Reads one element of the "volumes" array; the keys are the book_contents columns. */
class VolumeJsonParser(private val json: JSONObject) {

    /** Returns null when content_id is missing or empty. */
    fun parse(): BookEntry? {
        // A missing key and JSON null both come back as "", so the check below rejects both.
        val contentId = str("content_id")
        if (contentId.isEmpty()) {
            Log.i("empty content_id")
            return null
        }
        return BookEntry(
            contentId = contentId,
            freeVolumeId = str("free_volume_id"),
            titleId = str("title_id"),
            freeVolumeTitleId = str("free_volume_title_id"),
            bookTitle = str("book_title"),
            bookTitleKana = str("book_title_kana"),
            bookVolumeTitle = str("book_volume_title"),
            volumeNumber = json.optInt("book_volume_count"),
            episodeName = str("episode_name"),
            episodeNumber = json.optInt("episode_count"),
            thumbnailUrl = str("thumbnail_url"),
            bookThumbnailFilePath = str("book_thumbnail_filepath"),
            purchaseHaveStatus = OwnershipState.from(int("purchase_have_status")),
            freeVolumePurchaseHaveStatus = OwnershipState.from(int("free_volume_purchase_have_status")),
            bookReadingCompleted = ReadStatus2.from(int("book_reading_completed")),
            bookSetting = str("book_reading_completed_update_at"),
            setPosition = str("set_position"),
            setPositionUpdateAt = str("set_position_update_at"),
            displayFlag = json.optInt("progress"),
            purchaseDateAt = str("purchase_date_at"),
            displayLimitAt = str("display_limit_at"),
            freeVolumeEndTime = str("free_volume_end_time"),
            bookIntroductionTextShort = str("book_introduction_text_short"),
            bookIntroductionTextLong = str("book_introduction_text_long"),
            nextContentId = str("next_content_id"),
            previousContentId = str("previous_content_id"),
            contentDataType = str("content_data_type"),
            seriesSalesUrl = str("volume_detail_url_content"),
            volumeDetailUrlVol = str("volume_detail_url_vol"),
            endOfSalesFlag = SalesFlag.from(int("end_of_sales_flag")),
            newBookState = NewBookState.from(int("is_new")),
            endTime = str("end_time"),
            saleState = SaleState.from(int("is_sale")),
            saleEndTime = str("sale_end_time"),
            lastReadUnixtime = str("last_read_unixtime"),
            preOrdering = PreOrderState.from(int("pre_ordering")),
            bookReserved = ReservationState.from(int("book_reserved")),
            publishedDate = str("published_date"),
            archiveStatus = ArchiveStatus.from(int("archive_status"))
        )
    }

    /**
     * optString alone would turn JSON null into the text "null". The isNull check gives ""
     * instead, and it also covers missing keys. Other values come back as text, so 5 becomes "5".
     */
    private fun str(key: String): String = if (json.isNull(key)) "" else json.optString(key)

    /**
     * Null only when the key is missing or JSON null. A present value is parsed, so "3" gives 3
     * and "3.7" gives 3, while a non-numeric "x" gives 0 rather than null.
     */
    private fun int(key: String): Int? = if (json.has(key) && !json.isNull(key)) json.optInt(key) else null
}
