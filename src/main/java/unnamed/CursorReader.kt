/*
 * Reads title progress rows from a database cursor into TitleProgress objects, turning nullable
 * integer and string columns into Kotlin nulls and skipping incomplete rows.
 */
package unnamed

import android.database.Cursor
import com.ixvano.android.danimeapp.log.Log

internal class CursorReader(
    private val cursor: Cursor
) {
    private fun Cursor.getNullableInt(columnName: String): Int? {
        val column = this.getColumnIndexOrThrow(columnName)
        return if (this.isNull(column)) {
            null
        } else {
            this.getInt(column)
        }
    }

    private fun Cursor.getTitleId(): String? {
        val column = this.getColumnIndexOrThrow("title_id")
        return if (this.isNull(column)) {
            null
        } else {
            this.getString(column)
        }
    }




    /**
     * Moves forward from the cursor's current position, so an already exhausted cursor yields an
     * empty list. A row with a null title_id, volume_order or owned_checked_flag is skipped by the
     * continue inside the argument list. A missing column throws from getColumnIndexOrThrow; the
     * catch logs it and the rows collected so far are still returned.
     */
    fun readTitleEntries(): List<TitleProgress?> {
        val entries = mutableListOf<TitleProgress>()

        try {
            while (cursor.moveToNext()) {
                val entry = TitleProgress(
                    titleId = cursor.getTitleId() ?: continue,
                    volumeOrder = cursor.getNullableInt("volume_order") ?: continue,
                    isOwnedData = cursor.getNullableInt("owned_checked_flag") ?: continue
                )

                entries.add(entry)
            }
        } catch (e:Exception){
            Log.v("failed db get $e")
        }

        return entries
    }




}
