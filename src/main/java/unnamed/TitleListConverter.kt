package unnamed

/** Takes the title ids out of rows read by TitleTable.queryAll; rows without a title_id are skipped. */
class TitleListConverter(private val rows: List<Map<String, Any?>>) {
    fun convert(): List<String> = rows.mapNotNull { it["title_id"]?.toString() }
}
