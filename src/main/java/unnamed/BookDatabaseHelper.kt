/*
 * Creates, opens and migrates the SQLite database of book contents and its per-title lists. A new
 * database gets the current schema straight from onCreate. An existing one goes through onUpgrade,
 * which calls migrate once for each version after the stored one, in ascending order, inside one
 * transaction. Downgrades take the same path. onOpen turns off write-ahead logging on every open,
 * and the companion deleteDatabaseFiles removes the database file and its journal from disk and
 * then resets Database.
 */
package unnamed

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.util.PreferenceHelper

/**
 * Opens the database under the given name at schema version 13. SQLiteOpenHelper compares this
 * number with the stored version and calls onCreate, onUpgrade or onDowngrade to match.
 */
class BookDatabaseHelper constructor(
    context: Context,
    databaseName: String
) : SQLiteOpenHelper(
    context, databaseName, null, 13
) {

    // Applies the schema changes of a single version step
    fun migrate(db: SQLiteDatabase, newVersion: Int) {
        // Each branch assumes the schema left by the branch before it, since onUpgrade calls this
        // method for every version in between. A version with no branch, such as 1 or anything
        // above 13, changes nothing.
        when (newVersion) {
            2 -> {
                // The preference is removed outside SQLite, so if a later step fails and the
                // transaction rolls back, the removed key is not restored.
                val application = MyApplication.getInstance()
                val pref = PreferenceHelper(application)
                pref.remove(PreferenceKeys.FIRST_SERVICE_READY.key())
                // Rows already in the table take the column default, so each existing book starts
                // with the value of ArchiveStatus.NOARCHIVE.
                db.execSQL(
                    "ALTER TABLE book_contents " +
                            "ADD archive_status INTEGER NOT NULL DEFAULT ${ArchiveStatus.NOARCHIVE.value}"
                )
            }
            3 -> {
                Log.v("Book database is updated to version 3")
                // IF NOT EXISTS lets this step pass even when the table is already there.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS 'book_library_update_date' (\n'_id' INTEGER NOT NULL UNIQUE,\n'book_contents_library_updated_at' TEXT,\nPRIMARY KEY('_id' AUTOINCREMENT)\n)"
                )
            }
            4 -> {
                Log.v("Book database is updated to version 4")
                db.execSQL(
                    "ALTER TABLE book_contents " +
                            "ADD is_new INTEGER NOT NULL DEFAULT ${NewBookState.NOT_NEW.value}"
                )
            }
            5 -> {
                Log.v("Book database is updated to version 5")
                db.execSQL(
                    "ALTER TABLE book_contents " +
                            "ADD end_time TEXT DEFAULT '' "
                )
            }
            6 -> {
                Log.v("Book database is updated to version 6")
                db.execSQL(
                    "ALTER TABLE book_contents " +
                            "ADD sale_end_time TEXT NOT NULL DEFAULT '' "
                )
                // SQLite adds one column per ALTER TABLE statement, so the two new columns need
                // separate statements.
                db.execSQL(
                    "ALTER TABLE book_contents " +
                            "ADD is_sale INTEGER NOT NULL DEFAULT ${SaleState.NOT_SALE.value}"
                )
            }
            7 -> {
                Log.v("Book database is updated to version 7")
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS 'title_sale' (\n'_id' INTEGER NOT NULL UNIQUE,\n'title_id' TEXT NOT NULL UNIQUE,\nPRIMARY KEY('_id' AUTOINCREMENT)\n)"
                )
            }
            8 -> {
                Log.v("Book database is updated to version 8")
                db.execSQL(
                    "ALTER TABLE book_contents " +
                            "ADD last_read_unixtime TEXT NOT NULL DEFAULT '' "
                )
                // Fills the new column for rows already present. A row whose
                // set_position_update_at is NULL gets '', and any other row gets that value copied
                // over.
                db.execSQL(
                    "UPDATE book_contents SET " +
                            "last_read_unixtime = coalesce(set_position_update_at, '')"
                )
            }
            9 -> {
                Log.v("Book database is updated to version 9")
                // The status table is created before the statement that fills it.
                // book_contents_new is created before rows are copied into it.
                db.execSQL(BookDownloadStatusSchemaCreation.sql)
                db.execSQL(DownloadSchema.insertDownloadStatusSql)
                db.execSQL(DownloadSchema.createBookContentsNewSql)
                // Rebuilds book_contents by copying it into a table defined by DownloadSchema.
                // Only the named columns are copied, so any other column of the new table gets its
                // own default.
                db.execSQL(
                    "INSERT INTO book_contents_new (" +
                            "content_id, " +
                            "title_id, " +
                            "book_title, " +
                            "book_title_kana, " +
                            "book_volume_title, " +
                            "book_volume_count, " +
                            "episode_name, " +
                            "episode_count, " +
                            "thumbnail_url, " +
                            "book_thumbnail_filepath, " +
                            "purchase_have_status, " +
                            "book_reading_completed, " +
                            "book_reading_completed_update_at, " +
                            "set_position, " +
                            "set_position_update_at, " +
                            "progress, " +
                            "purchase_date_at, " +
                            "display_limit_at, " +
                            "book_introduction_text_short, " +
                            "book_introduction_text_long, " +
                            "next_content_id, " +
                            "previous_content_id, " +
                            "content_data_type, " +
                            "volume_detail_url_content, " +
                            "volume_detail_url_vol, " +
                            "end_of_sales_flag, " +
                            "archive_status, " +
                            "is_new, " +
                            "end_time, " +
                            "is_sale, " +
                            "sale_end_time, " +
                            "last_read_unixtime " +
                            ") SELECT " +
                            "content_id, " +
                            "title_id, " +
                            "book_title, " +
                            "book_title_kana, " +
                            "book_volume_title, " +
                            "book_volume_count, " +
                            "episode_name, " +
                            "episode_count, " +
                            "thumbnail_url, " +
                            "book_thumbnail_filepath, " +
                            "purchase_have_status, " +
                            "book_reading_completed, " +
                            "book_reading_completed_update_at, " +
                            "set_position, " +
                            "set_position_update_at, " +
                            "progress, " +
                            "purchase_date_at, " +
                            "display_limit_at, " +
                            "book_introduction_text_short, " +
                            "book_introduction_text_long, " +
                            "next_content_id, " +
                            "previous_content_id, " +
                            "content_data_type, " +
                            "volume_detail_url_content, " +
                            "volume_detail_url_vol, " +
                            "end_of_sales_flag, " +
                            "archive_status, " +
                            "is_new, " +
                            "end_time, " +
                            "is_sale, " +
                            "sale_end_time, " +
                            "last_read_unixtime " +
                            "FROM book_contents"
                )
                // The old table must be dropped before the rename, because the name book_contents
                // stays taken until then.
                db.execSQL(
                    "DROP TABLE book_contents"
                )
                // After the rename, later steps and queries that name book_contents reach the
                // rebuilt table.
                db.execSQL(
                    "ALTER TABLE book_contents_new " +
                            "RENAME TO book_contents"
                )
            }
            10 -> {
                Log.v("Book database is updated to version 10")
                db.execSQL(
                    "ALTER TABLE book_contents " +
                            "ADD free_volume_id TEXT NOT NULL DEFAULT '' "
                )
                db.execSQL(
                    "ALTER TABLE book_contents " +
                            "ADD free_volume_title_id TEXT NOT NULL DEFAULT '' "
                )
                db.execSQL(
                    "ALTER TABLE book_contents " +
                            "ADD free_volume_end_time TEXT NOT NULL DEFAULT '' "
                )
                // The ownership column for the free volume starts at OwnershipState.UNOWNED for
                // every existing row. Step 13 later tests it together with purchase_have_status.
                db.execSQL(
                    "ALTER TABLE book_contents " +
                            "ADD free_volume_purchase_have_status INTEGER NOT NULL DEFAULT ${OwnershipState.UNOWNED.value}"
                )
            }
            11 -> {
                Log.v("Book database is updated to version 11")
                db.execSQL(
                    "ALTER TABLE book_contents " +
                            "ADD pre_ordering INTEGER NOT NULL DEFAULT ${PreOrderState.NOT_RESERVABLE.value}"
                )
                db.execSQL(
                    "ALTER TABLE book_contents " +
                            "ADD book_reserved INTEGER NOT NULL DEFAULT ${ReservationState.NOT_RESERVED.value}"
                )
                db.execSQL(
                    "ALTER TABLE book_contents " +
                            "ADD published_date TEXT NOT NULL DEFAULT ''"
                )
            }
            12 -> {
                Log.v("Book database is updated to version 12")
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS 'title_reservable' (\n'_id' INTEGER NOT NULL UNIQUE,\n'title_id' TEXT NOT NULL UNIQUE,\nPRIMARY KEY('_id' AUTOINCREMENT)\n)"
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS 'title_new_book' (\n'_id' INTEGER NOT NULL UNIQUE,\n'title_id' TEXT NOT NULL UNIQUE,\nPRIMARY KEY('_id' AUTOINCREMENT)\n)"
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS 'title_continuous_book' (\n'_id' INTEGER NOT NULL UNIQUE,\n'title_id' TEXT NOT NULL UNIQUE,\nPRIMARY KEY('_id' AUTOINCREMENT)\n)"
                )
            }
            13 -> {
                Log.v("Book database is updated to version 13")
                // Indexes title_id, which the deletions below group by and look up by.
                db.execSQL(
                    "\n        CREATE INDEX idx_book_contents_title_id \n            ON book_contents (title_id)\n        "
                )
                // Archived rows are deleted first, so they no longer count as owned in the checks
                // that follow.
                db.execSQL("DELETE FROM book_contents WHERE archive_status = 1")
                // Deletes every row of any title in which no row is owned, whether bought or
                // through the free volume. Example: a title with three rows, all with 0 in both
                // ownership columns, sums to 0 and is removed. If even one row is owned, all three
                // are kept.
                db.execSQL(
                    "DELETE FROM book_contents WHERE title_id IN (SELECT t.title_id FROM book_contents AS t GROUP BY t.title_id HAVING SUM(CASE WHEN t.purchase_have_status = 1 OR t.free_volume_purchase_have_status = 1 THEN 1 ELSE 0 END ) = 0);"
                )
                // This runs after the book_contents deletions, so it sees only the rows they left.
                // Example: title A has an owned but archived row and an unowned row. The first
                // deletion removes the archived row, the second removes the other one, and this
                // statement removes A's title_setting row.
                db.execSQL(
                    "DELETE FROM title_setting WHERE NOT EXISTS (SELECT t.title_id FROM book_contents AS t WHERE t.title_id = title_setting.title_id AND (t.purchase_have_status = 1 OR t.free_volume_purchase_have_status = 1));"
                )
            }
        }
    }

    // テーブル作成
    override fun onCreate(db: SQLiteDatabase) {
        // Builds the current schema in one pass, creating the tables and the title_id index that
        // migrate adds step by step. A new database therefore never runs migrate.
        db.execSQL(DownloadSchema.createBookContentsSql)
        // title_setting is created only here. No migration step creates it, though step 13 deletes
        // from it.
        db.execSQL(
            "CREATE TABLE title_setting (_id INTEGER PRIMARY KEY,title_id TEXT,volume_order INTEGER,owned_checked_flag INTEGER)"
        )
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS 'book_library_update_date' (\n'_id' INTEGER NOT NULL UNIQUE,\n'book_contents_library_updated_at' TEXT,\nPRIMARY KEY('_id' AUTOINCREMENT)\n)"
        )
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS 'title_sale' (\n'_id' INTEGER NOT NULL UNIQUE,\n'title_id' TEXT NOT NULL UNIQUE,\nPRIMARY KEY('_id' AUTOINCREMENT)\n)"
        )
        db.execSQL(BookDownloadStatusSchemaCreation.sql)
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS 'title_reservable' (\n'_id' INTEGER NOT NULL UNIQUE,\n'title_id' TEXT NOT NULL UNIQUE,\nPRIMARY KEY('_id' AUTOINCREMENT)\n)"
        )
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS 'title_new_book' (\n'_id' INTEGER NOT NULL UNIQUE,\n'title_id' TEXT NOT NULL UNIQUE,\nPRIMARY KEY('_id' AUTOINCREMENT)\n)"
        )
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS 'title_continuous_book' (\n'_id' INTEGER NOT NULL UNIQUE,\n'title_id' TEXT NOT NULL UNIQUE,\nPRIMARY KEY('_id' AUTOINCREMENT)\n)"
        )
        db.execSQL(
            "\n        CREATE INDEX idx_book_contents_title_id \n            ON book_contents (title_id)\n        "
        )
    }

    /**
     * Handled like an upgrade; no migration step runs when the requested version is lower.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onUpgrade(db, oldVersion, newVersion)
    }

    override fun onOpen(db: SQLiteDatabase) {
        // Runs before super.onOpen, so the journal mode is set on every open before the superclass
        // hook. With write-ahead logging off, SQLite uses a -journal file beside the database, the
        // file that deleteDatabaseFiles removes.
        db.disableWriteAheadLogging()
        super.onOpen(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.beginTransaction()
        try {
            // Example: stored version 10 and target 13 give the range 11..13, so migrate runs for
            // 11, 12 and 13 in that order.
            IntRange(oldVersion + 1, newVersion).forEach { version ->
                migrate(db, version)
            }
            // Reached only if every step returned without throwing. Otherwise endTransaction rolls
            // back all steps of this upgrade together, so no step's changes are kept on their own.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    companion object {
        /**
         * Any exception is caught and logged, so callers get no signal of failure. Database.reset
         * runs only if nothing threw before it. A missing database file is logged as an error but
         * does not stop the journal check.
         */
        fun deleteDatabaseFiles() {
            try {
                val application = MyApplication.getInstance()
                val dbFile = application.getDatabasePath("danime_book.db")
                if (dbFile.exists()) {
                    dbFile.delete()
                    Log.v("delete dbFile")
                } else {
                    Log.e("dbFile not exist")
                }
                val journalFile = application.getDatabasePath("danime_book.db-journal")
                if (journalFile.exists()) {
                    journalFile.delete()
                    Log.v("delete journalFile")
                } else {
                    Log.e("journalFile not exist")
                }
                Database.reset()
            } catch (e: Exception) {
                Log.e("delete db failed", e)
            }
        }
    }
}
