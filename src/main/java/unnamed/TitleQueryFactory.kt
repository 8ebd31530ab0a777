/*
 * Builds two title-ID query pieces on the title_id column: an IN filter over a list of IDs, and a
 * ContentValues holding only one ID.
 */
package unnamed

import android.content.ContentValues

class TitleQueryFactory {

    /**
     * タイトルIDをフィルターして返却するDeleteQuery
     */
    fun createTitleIdFilter(titleIds: List<String>): InClause {
        return InClause("title_id", titleIds)
    }

    /**
     * タイトルIDの内容だけのレコードを返却する
     */
    fun createTitleIdValues(titleId: String): ContentValues {
        val values = ContentValues()
        values.put("title_id", titleId)
        return values
    }
}
