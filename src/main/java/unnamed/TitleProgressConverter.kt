package unnamed

import android.content.ContentValues

/** Turns a title_setting row into the ContentValues of its columns. */
class TitleProgressConverter {
    fun toContentValues(setting: TitleProgress): ContentValues = ContentValues().apply {
        put("title_id", setting.titleId)
        put("volume_order", setting.volumeOrder)
        put("owned_checked_flag", setting.isOwnedData)
    }
}
