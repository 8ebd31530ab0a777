package unnamed

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.log.Log

/**
 * The book database (danime_book.db, BookDatabaseHelper) shared by the book stores. Each call
 * reports failure as false or null instead of throwing.
 */
object Database {
    private const val DATABASE_NAME = "danime_book.db"

    private var helper: BookDatabaseHelper? = null

    @Synchronized
    private fun db(): SQLiteDatabase {
        val h = helper ?: BookDatabaseHelper(MyApplication.getInstance(), DATABASE_NAME).also { helper = it }
        return h.writableDatabase
    }

    fun open() {
        db()
    }

    @Synchronized
    fun close() {
        helper?.close()
        helper = null
    }

    /** After the database files were deleted: the next call opens a new database. */
    fun reset() = close()

    fun execute(sql: String): Boolean = try {
        db().execSQL(sql)
        true
    } catch (e: Exception) {
        Log.e("failed to execute sql", e)
        false
    }

    fun query(sql: String, args: Array<String>? = null): Cursor? = rawQuery(sql, args)

    fun query(table: String, columns: Array<String>?, where: String?, args: Array<String>?): Cursor? = try {
        db().query(table, columns, where, args, null, null, null)
    } catch (e: Exception) {
        Log.e("failed to query $table", e)
        null
    }

    fun rawQuery(sql: String, args: Array<String>?): Cursor? = try {
        db().rawQuery(sql, args)
    } catch (e: Exception) {
        Log.e("failed to query", e)
        null
    }

    fun insert(table: String, values: ContentValues): Boolean = try {
        db().insert(table, null, values) != -1L || rollBackFailed()
    } catch (e: Exception) {
        Log.e("failed to insert into $table", e)
        rollBackFailed()
    }

    /** True when at least one row was updated. */
    fun update(table: String, values: ContentValues, where: String?, args: Array<String>?): Boolean = try {
        db().update(table, values, where, args) > 0 || rollBackFailed()
    } catch (e: Exception) {
        Log.e("failed to update $table", e)
        rollBackFailed()
    }

    /** True when the delete ran, even if no row matched. */
    fun delete(table: String, where: String?, args: Array<String>?): Boolean = try {
        db().delete(table, where, args)
        true
    } catch (e: Exception) {
        Log.e("failed to delete from $table", e)
        false
    }

    fun clearTable(table: String): Boolean = try {
        db().delete(table, null, null)
        true
    } catch (e: Exception) {
        Log.e("failed to clear $table", e)
        false
    }

    /**
     * A failed insert or update rolls back the transaction it ran in and gives false: the callers
     * throw without ending it, and a transaction left open keeps the database's one connection from
     * every other thread.
     */
    private fun rollBackFailed(): Boolean {
        runCatching { db().takeIf { it.inTransaction() }?.endTransaction() }
        return false
    }

    /** A transaction left open by an earlier failure is rolled back first. */
    fun beginTransaction() {
        val db = db()
        while (db.inTransaction()) db.endTransaction()
        db.beginTransaction()
    }

    fun commitTransaction() {
        val db = db()
        if (!db.inTransaction()) return
        db.setTransactionSuccessful()
        db.endTransaction()
    }

    /** Ends the open transaction, keeping the rows written in it. */
    fun endTransaction() = commitTransaction()
}
