/*
 * Serves anime content records and per-content resume records from a SQLite database, keyed by URI
 * paths under one authority. The UriMatcher maps each path to a code. query, insert, update and
 * delete switch on that code to pick the contents table, the resume table, or the two joined on
 * content_id. DatabaseHelper creates the tables and steps the schema forward one version at a
 * time. Writes notify listeners on the URI they came in on, and resume writes also notify the
 * joined contents view, while the merge path runs an update or insert inside one transaction by
 * calling back into this provider's own methods.
 */
package com.ixvano.android.danimeapp.contents;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.ixvano.android.danimeapp.log.Log;
import com.ixvano.android.danimeapp.util.IOUtils;

public class AnimeContentProvider extends ContentProvider {

    /**
     * With NO_MATCH, an unknown URI matches -1, which every switch sends to its default branch and
     * an IllegalArgumentException.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher( UriMatcher.NO_MATCH );

    /**
     * These match codes carry no meaning beyond telling the paths apart.
     */
    private static final int CONTENTS = 1;
    private static final int CONTENT_ID = 2;
    private static final int SERIES = 3;
    private static final int MERGE = 4;
    private static final int RESUMES = 5;
    private static final int RESUME_ID = 6;
    private static final int CONTENTS_JOIN = 7;
    private static final int CONTENTS_JOIN_ID = 8;
    private static final int CONTENTS_OLD = 9;

    /**
     * Default columns for the two join URIs when the caller passes none. _id is qualified because
     * both tables have one and a bare _id would be ambiguous. content_id can stay bare because the
     * join uses USING (content_id).
     */
    private static final String[] PROJECTION = new String[] {
            "contents._id",
            "content_id",
            "title",
            "volume_text",
            "series_id",
            "series_name",
            "series_kana",
            "key_visual_url",
            "reading",
            "un_play",
            "duration",
            "file_size",
            "last_modification",
            "episode_name",
            "episode_number",
            "episode_measure",
            "episode_visual_url",
            "episode_sort_order",
            "license_expiration_date",
            "resume_point",
            "resume_point_lastupdate",
            "resume_info_url",
            "resume_info_url_expiration",
            "keep_alive",
            "multi_device_state",
            "entry_date",
            "chapters",
            "skip_wait_time",
            "min_time_to_skip"
    };

    static {
        // URI:コンテンツ情報をすべて提供する
        sUriMatcher.addURI( "com.ixvano.android.danimeapp.contents", "contents", CONTENTS );
        // URI:_idをキーとしてコンテンツ情報を提供する
        sUriMatcher.addURI( "com.ixvano.android.danimeapp.contents", "contents/#", CONTENT_ID );
        // URI:保持しているコンテンツ情報からseries_id, series_name, series_kanaを集計する
        sUriMatcher.addURI( "com.ixvano.android.danimeapp.contents", "contents/series", SERIES );
        // URI:content_idが既に存在するデータはUPDATEを行い、存在しなかったものはINSERTする
        sUriMatcher.addURI( "com.ixvano.android.danimeapp.contents", "contents/merge", MERGE );
        // URI:レジューム情報をすべて提供する
        sUriMatcher.addURI( "com.ixvano.android.danimeapp.contents", "resumes", RESUMES );
        // URI:_idをキーとしてレジューム情報を提供する
        sUriMatcher.addURI( "com.ixvano.android.danimeapp.contents", "resumes/#", RESUME_ID );
        // URI:LEFT OUTER JOINを利用して保持しているコンテンツ情報とレジューム状態を提供する
        sUriMatcher.addURI( "com.ixvano.android.danimeapp.contents", "contents/join", CONTENTS_JOIN );
        // URI:LEFT OUTER JOINを利用して保持しているコンテンツ情報とレジューム状態をID指定して提供する
        sUriMatcher.addURI( "com.ixvano.android.danimeapp.contents", "contents/join/#", CONTENTS_JOIN_ID );
        // URI:episode_visual_urlが未設定でライセンス期限内のコンテンツ情報を提供する
        sUriMatcher.addURI( "com.ixvano.android.danimeapp.contents", "contents/old", CONTENTS_OLD );
    }

    /**
     * Returns true when at least one contents row has this content_id. It goes through this
     * provider's own query on the same mOpenHelper database, so inside the merge transaction it
     * sees that transaction's changes. The cursor is closed in finally on every path.
     */
    private boolean existsContentId(String contentId) {
        Cursor cursor = null;
        try {
            String[] projection = new String[] {"contents._id"};
            String[] selectionArgs = {contentId};
            cursor = query(Contents.CONTENT_URI, projection, "content_id = ?", selectionArgs, null );
            if (cursor != null && cursor.moveToFirst()) {
                return true;
            }
        } finally {
            IOUtils.closeQuietly(cursor);
        }
        return false;
    }

    static final String DB_TABLE_CONTENTS = "contents";
    private static final String DB_TABLE_RESUME = "resume";
    private static final String DB_NAME = "contents.db";

    /**
     * Owns the schema: it creates both tables in a fresh file and moves an older file up to
     * DB_VERSION.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * SQLiteOpenHelper compares DB_VERSION with the version stored in the file to choose
         * onCreate, onUpgrade or onDowngrade. Files at DB_DISCARD_MAX_VERSION or below are wiped
         * instead of migrated.
         */
        private static final int DB_VERSION = 7;
        private static final int DB_DISCARD_MAX_VERSION = 3;

        private DatabaseHelper( final Context context ) {
            super( context, DB_NAME, null, DB_VERSION );
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                // Only contents is dropped here; onUpgrade drops resume itself before calling
                // onCreate.
                db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_CONTENTS);
                // The column list here must equal the result of running every upgradeTo step,
                // because fresh installs never run those steps.
                db.execSQL("CREATE TABLE " + DB_TABLE_CONTENTS + "(" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "content_id TEXT UNIQUE, " +
                        "title TEXT, " +
                        "volume_text TEXT, " +
                        "series_id TEXT, " +
                        "series_name TEXT, " +
                        "series_kana TEXT, " +
                        "key_visual_url TEXT, " +
                        "reading TEXT, " +
                        "un_play INTEGER, " +
                        "duration BIGINT, " +
                        "file_size BIGINT, " +
                        "last_modification BIGINT, " +
                        "episode_name TEXT, " +
                        "episode_number TEXT, " +
                        "episode_measure BIGINT, " +
                        "episode_visual_url TEXT, " +
                        "episode_sort_order BIGINT, " +
                        "license_expiration_date BIGINT, " +
                        "entry_date BIGINT, " +
                        "chapters TEXT, " +
                        "skip_wait_time BIGINT, " +
                        "min_time_to_skip BIGINT);");
                // Resume rows link to contents only through content_id text, with no foreign key,
                // so deleting a contents row leaves its resume row in place.
                db.execSQL("CREATE TABLE " + DB_TABLE_RESUME + "(" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "content_id TEXT UNIQUE, " +
                        "resume_point INTEGER, " +
                        "resume_point_lastupdate BIGINT, " +
                        "resume_info_url TEXT, " +
                        "resume_info_url_expiration BIGINT, " +
                        "keep_alive INTEGER, " +
                        "multi_device_state INTEGER);");
            } catch (SQLException e) {
                // Logs and rethrows, so the database open fails and the caller sees the error.
                Log.w("failed.", e);
                throw e;
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion ) {
            onUpgrade( db, oldVersion, newVersion );
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Example: going from 3 to 7 drops and recreates both tables and loses all rows. Going
            // from 4 to 7 keeps the data and runs upgradeTo for 5, 6 and 7 in order.
            if (oldVersion <= DB_DISCARD_MAX_VERSION) {
                db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_CONTENTS);
                db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_RESUME);
                onCreate(db);
            } else {
                // Each step assumes the schema left by the step before, so the loop must run in
                // ascending order.
                for (int i = oldVersion + 1; i <= newVersion; i++) {
                    upgradeTo(db, i);
                }
            }
        }

        /**
         * Applies the changes that bring the schema to the given version; versions without a case
         * do nothing.
         */
        private void upgradeTo(SQLiteDatabase db, int version) {
            switch(version) {
                // Copies reading into series_kana, volume_text into episode_number and
                // last_modification into the new entry_date, then clears both visual URLs. The
                // ALTER that adds entry_date has to run before the UPDATE that fills it.
                case 5:
                    db.execSQL("UPDATE " + DB_TABLE_CONTENTS + " SET " +
                            "series_kana = reading");
                    db.execSQL("UPDATE " + DB_TABLE_CONTENTS + " SET " +
                            "episode_number = volume_text");
                    db.execSQL("ALTER TABLE " + DB_TABLE_CONTENTS + " ADD " +
                            "entry_date BIGINT");
                    db.execSQL("UPDATE " + DB_TABLE_CONTENTS + " SET " +
                            "entry_date = last_modification");
                    db.execSQL("UPDATE " + DB_TABLE_CONTENTS + " SET " +
                            "key_visual_url = NULL");
                    db.execSQL("UPDATE " + DB_TABLE_CONTENTS + " SET " +
                            "episode_visual_url = NULL");
                    break;
                case 6:
                    db.execSQL("ALTER TABLE " + DB_TABLE_CONTENTS + " ADD " +
                            "episode_sort_order BIGINT");
                    break;
                case 7:
                    db.execSQL("ALTER TABLE " + DB_TABLE_CONTENTS + " ADD " +
                            "chapters TEXT");
                    db.execSQL("ALTER TABLE " + DB_TABLE_CONTENTS + " ADD " +
                            "skip_wait_time BIGINT");
                    db.execSQL("ALTER TABLE " + DB_TABLE_CONTENTS + " ADD " +
                            "min_time_to_skip BIGINT");
                    break;
            }
        }
    }

    private DatabaseHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        // Only builds the helper. SQLiteOpenHelper opens the file, and runs create or upgrade, on
        // the first getReadableDatabase or getWritableDatabase call.
        mOpenHelper = new DatabaseHelper( getContext() );
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String groupBy = null;

        switch (sUriMatcher.match(uri)) {
            case CONTENTS:
                qb.setTables( DB_TABLE_CONTENTS );
                break;
            case CONTENT_ID:
                qb.setTables( DB_TABLE_CONTENTS );
                // The # pattern matches only digits, so segment 1 is a numeric id; for example,
                // contents/12 adds _id=12.
                qb.appendWhere( "_id=" + uri.getPathSegments().get(1) );
                break;
            case SERIES:
                qb.setTables( DB_TABLE_CONTENTS );
                // Grouping on these three columns returns one row per distinct series when the
                // caller projects them.
                groupBy = "series_id, series_name, series_kana";
                break;
            case RESUMES:
                qb.setTables( DB_TABLE_RESUME );
                break;
            case RESUME_ID:
                qb.setTables( DB_TABLE_RESUME );
                qb.appendWhere( DB_TABLE_RESUME + "._id=" + uri.getPathSegments().get(1) );
                break;
            case CONTENTS_JOIN:
                if (projection == null || projection.length == 0) {
                    projection = PROJECTION;
                }
                // The LEFT OUTER JOIN keeps every contents row, and resume columns come back null
                // for content that has no resume row.
                qb.setTables( "contents LEFT OUTER JOIN resume USING (content_id)" );
                break;
            case CONTENTS_JOIN_ID:
                if (projection == null || projection.length == 0) {
                    projection = PROJECTION;
                }
                qb.setTables( "contents LEFT OUTER JOIN resume USING (content_id)" );
                // The id is segment 2 because the path is contents/join/#, and _id is qualified
                // because both tables have one.
                qb.appendWhere( DB_TABLE_CONTENTS + "._id=" + uri.getPathSegments().get(2) );
                break;
            case CONTENTS_OLD:
                // Rows are returned only when license_expiration_date is greater than this
                // System.currentTimeMillis value.
                long now = System.currentTimeMillis();
                qb.setTables( DB_TABLE_CONTENTS );
                qb.appendWhere("episode_visual_url IS NULL AND " +
                        "license_expiration_date > " + now);
                break;
            default:
                throw new IllegalArgumentException( "Unknown URI " + uri );
        }

        // A null cursor, or a missing context, gets only a warning and returns what the query
        // gave. Views of the contents table (contents/series, contents/join ...) watch
        // contents itself, so a row inserted, changed or deleted there reloads them too.
        Cursor ret = qb.query(mOpenHelper.getReadableDatabase(), projection, selection, selectionArgs, groupBy, null, sortOrder);
        if (ret != null && getContext() != null) {
            ret.setNotificationUri(getContext().getContentResolver(),
                    "contents".equals(uri.getPathSegments().get(0)) ? Contents.CONTENT_URI : uri);
        } else {
            Log.w( "query failed in contents database." );
        }
        return ret;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case CONTENTS:
                return "vnd.android.cursor.dir/contents";
            case CONTENT_ID:
                return "vnd.android.cursor.item/contents";
            default:
                throw new IllegalArgumentException( "Unknown URI " + uri );
        }
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        String tableName;

        switch (sUriMatcher.match(uri)) {
            case CONTENTS:
                // Every new contents row starts with un_play = 1, overriding any value the caller
                // supplied, and this also changes the caller's ContentValues object.
                values.put( "un_play", 1 );
                tableName = DB_TABLE_CONTENTS;
                break;
            case RESUMES:
                tableName = DB_TABLE_RESUME;
                break;
            default:
                throw new IllegalArgumentException( "Unknown URI " + uri );
        }
        long rowID = db.insert(tableName, null, values);
        // SQLiteDatabase.insert returns -1 on failure, for example when a duplicate content_id
        // breaks the UNIQUE constraint. Nothing is notified in that case.
        if (rowID == -1) {
            Log.w( "couldn't insert into contents database." );
            return null;
        }

        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
            if (DB_TABLE_RESUME.equals(tableName)) {
                // Resume changes alter the joined view, so its listeners are told as well.
                getContext().getContentResolver().notifyChange(Contents.CONTENT_JOIN_URI, null);
            }
        }
        // Example: a row id of 5 inserted through contents returns contents/5.
        return ContentUris.withAppendedId(uri, rowID);
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;

        switch (sUriMatcher.match(uri)) {
            case CONTENTS:
                count = db.update(DB_TABLE_CONTENTS, values, where, whereArgs);
                break;
            case RESUMES:
                count = db.update(DB_TABLE_RESUME, values, where, whereArgs);
                if (getContext() != null) {
                    getContext().getContentResolver().notifyChange(Contents.CONTENT_JOIN_URI, null);
                }
                break;
            case RESUME_ID:
                String rowId = uri.getPathSegments().get(1);
                // The id comes from the path and the caller's where is wrapped in parentheses. So
                // "a = ? OR b = ?" becomes _id=12 AND (a = ? OR b = ?), and the OR cannot reach
                // rows with other ids.
                count = db.update(DB_TABLE_RESUME, values, "_id=" + rowId +
                        (!TextUtils.isEmpty(where) ? (" AND (" + where + ")") : ""),
                        whereArgs);
                if (getContext() != null) {
                    getContext().getContentResolver().notifyChange(Contents.CONTENT_JOIN_URI, null);
                }
                break;
            case CONTENT_ID:
                rowId = uri.getPathSegments().get(1);
                count = db.update(DB_TABLE_CONTENTS, values, "_id=" + rowId +
                        (!TextUtils.isEmpty(where) ? (" AND (" + where + ")") : ""),
                        whereArgs);
                break;
            case MERGE:
                // Upsert keyed on the content_id in values. The nested calls re-enter this
                // provider and use the same database on the same thread, so they run inside this
                // transaction. An exception skips setTransactionSuccessful, and endTransaction
                // then rolls everything back.
                try {
                    db.beginTransaction();
                    String contentId = values.getAsString("content_id");
                    // content_idが既に存在するか判定する
                    if (existsContentId(contentId)) {
                        // The update uses the caller's where and whereArgs, or matches on the
                        // content_id when no where is given.
                        count = TextUtils.isEmpty(where)
                                ? update(Contents.CONTENT_URI, values, "content_id = ?", new String[] {contentId})
                                : update(Contents.CONTENT_URI, values, where, whereArgs);
                    } else {
                        // Goes through the contents insert path, so the new row also gets un_play
                        // = 1 and contents listeners are notified.
                        insert(Contents.CONTENT_URI, values);
                        count = 1;
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            default:
                throw new IllegalArgumentException( "Unknown URI " + uri );
        }
        // Notifies the URI as given. A merge therefore notifies on the merge path as well as
        // through the notice the nested update or insert sends on Contents.CONTENT_URI.
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(@NonNull Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;

        switch (sUriMatcher.match(uri)) {
            case CONTENTS:
                count = db.delete(DB_TABLE_CONTENTS, where, whereArgs);
                break;
            case CONTENT_ID:
                String rowId = uri.getPathSegments().get(1);
                count = db.delete(DB_TABLE_CONTENTS, "_id=" + rowId +
                        (!TextUtils.isEmpty(where) ? (" AND (" + where + ")") : ""),
                        whereArgs);
                break;
            case RESUMES:
                count = db.delete(DB_TABLE_RESUME, where, whereArgs);
                if (getContext() != null) {
                    getContext().getContentResolver().notifyChange(Contents.CONTENT_JOIN_URI, null);
                }
                break;
            case RESUME_ID:
                rowId = uri.getPathSegments().get(1);
                count = db.delete(DB_TABLE_RESUME, "_id=" + rowId +
                        (!TextUtils.isEmpty(where) ? (" AND (" + where + ")") : ""),
                        whereArgs);
                if (getContext() != null) {
                    getContext().getContentResolver().notifyChange(Contents.CONTENT_JOIN_URI, null);
                }
                break;
            default:
                throw new IllegalArgumentException( "Unknown URI " + uri );
        }
        // Notifies even when no row was deleted.
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
