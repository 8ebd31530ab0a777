/*
 * Stores download records in a single SQLite table and exposes them through three URI patterns:
 * the whole table, one row by numeric id, and a trim path that only delete accepts. DatabaseHelper
 * creates the table on a fresh file and migrates older schemas one version at a time. insert,
 * update and delete get the database from that helper, notify content observers of changes and, in
 * some cases, start DownloadService through AnimeDownloadServiceExecutor so the downloader reacts
 * to new or changed rows. onCreate must have run before any other method, because it builds the
 * helper that all of them use.
 */
package com.ixvano.android.danimeapp.downloads;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvano.android.danimeapp.MyApplication;
import com.ixvano.android.danimeapp.downloads.download.AnimeDownloadServiceExecutor;
import com.ixvano.android.danimeapp.log.Log;

/**
 * The download provider class.
 */
public class DownloadProvider extends ContentProvider {

    /** The database file name */
    private static final String DB_NAME = "downloads.db";

    /** The database table name */
    private static final String DB_TABLE = "downloads";

    /** UriMatcher for all download records */
    private static final int DOWNLOADS = 1;

    /** UriMatcher for a single download record */
    private static final int DOWNLOAD_ID = 2;

    /** UriMatcher for trim request */
    private static final int DELETE_TRIM = 3;

    /** URI matcher */
    private static final UriMatcher uriMatcher;

    /** SQLiteOpenHelper */
    private DatabaseHelper mOpenHelper;
    static {
        // With NO_MATCH, an unregistered path matches as -1, which falls into each switch's
        // default branch and throws IllegalArgumentException. The "#" wildcard matches only
        // digits, so "downloads/trim" reaches DELETE_TRIM rather than DOWNLOAD_ID.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.ixvano.android.danimeapp.downloads", "downloads", DOWNLOADS);
        uriMatcher.addURI("com.ixvano.android.danimeapp.downloads", "downloads/#", DOWNLOAD_ID);
        uriMatcher.addURI("com.ixvano.android.danimeapp.downloads", "downloads/trim", DELETE_TRIM);
    }

    /**
     * Opens downloads.db at DB_VERSION. SQLiteOpenHelper calls onCreate for a new file, and
     * onUpgrade or onDowngrade when the stored version differs from DB_VERSION.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {

        /** The database version */
        private static final int DB_VERSION = 5;

        /** The last database version whose table is discarded on upgrade */
        private static final int DB_DISCARD_MAX_VERSION = 1;


        /**
         * Updates the database from version 3 to version 4.
         *
         * @param db The database
         */
        private void upgradeFrom3To4(final SQLiteDatabase db) {
            // Version 4 adds episode_sort_order. Rows that already exist get NULL in the new
            // column.
            db.execSQL("ALTER TABLE " + DB_TABLE + " ADD episode_sort_order BIGINT");
        }

        /**
         * Updates the database from version 2 to version 3.
         *
         * @param db The database
         */
        private void upgradeFrom2To3(final SQLiteDatabase db) {
            // add series id column
            db.execSQL("ALTER TABLE " + DB_TABLE + " ADD series_id TEXT");
            // update series id
            db.execSQL("UPDATE " + DB_TABLE + " SET series_id =  SUBSTR (content_id, 1, 5)");

            // add entry date
            db.execSQL("ALTER TABLE " + DB_TABLE + " ADD entry_date BIGINT");
            // update entry date
            db.execSQL("UPDATE " + DB_TABLE + " SET entry_date = last_modification");
            // update key visual url
            db.execSQL("UPDATE " + DB_TABLE + " SET key_visual_url = NULL");
            // update episode visual url
            db.execSQL("UPDATE " + DB_TABLE + " SET episode_visual_url = NULL");
        }

        /**
         * Updates the database from version 4 to version 5.
         *
         * @param db The database
         */
        private void upgradeFrom4To5(final SQLiteDatabase db) {
            // Version 5 adds three columns, and existing rows get NULL in each. The CREATE
            // statement in onCreate lists the same columns, so a fresh database and a migrated one
            // end up with the same layout.
            db.execSQL("ALTER TABLE " + DB_TABLE + " ADD chapters TEXT");
            db.execSQL("ALTER TABLE " + DB_TABLE + " ADD skip_wait_time BIGINT");
            db.execSQL("ALTER TABLE " + DB_TABLE + " ADD min_time_to_skip BIGINT");
        }

        /**
         * This function upgrades the download database to a certain version.
         * Note that only one version increments at the same time.
         *
         * @param db The database
         * @param version The version
         */
        private void upgradeTo(final SQLiteDatabase db, final int version) {
            // version is the target of a single step; for example, 4 applies only the 3-to-4
            // change. Targets with no step of their own (2, or anything above 5) do nothing.
            switch (version) {
                case 3: {
                    upgradeFrom2To3(db);
                    break;
                }
                case 4: {
                    upgradeFrom3To4(db);
                    break;
                }
                case 5: {
                    upgradeFrom4To5(db);
                    break;
                }
                default: {
                    // no actions are required.
                    break;
                }
            }
        }

        /**
         * Creates a DatabaseHelper.
         *
         * @param context a Context
         */
        public DatabaseHelper(final Context context) {
            // A null cursor factory gives default cursors. Passing DB_VERSION here is what decides
            // whether onCreate, onUpgrade or onDowngrade runs on the first open.
            super(context, DB_NAME, null, DB_VERSION);
        }

        /**
         * Drops and creates the table.
         */
        @Override
        public void onCreate(final SQLiteDatabase db) {
            try {
                // Dropping the table first lets onUpgrade reuse this method to rebuild it,
                // whatever state the old table was in.
                db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
                String sql = "CREATE TABLE " + DB_TABLE + "("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "control INTEGER, "
                        + "content_title TEXT, " + "content_destination TEXT, "
                        + "notified INTEGER, " + "status INTEGER, " + "download_num_failed INTEGER, "
                        + "last_modification BIGINT, " + "content_length BIGINT, "
                        + "current_bytes BIGINT, " + "pv_result TEXT, " + "etag TEXT, "
                        + "content_id TEXT, " + "quality INTEGER, " + "start_status INTEGER, "
                        + "resume_point INTEGER, " + "resume_point_lastupdate BIGINT, "
                        + "resume_info_url TEXT, "
                        + "resume_info_url_expiration BIGINT, " + "multi_device_state INTEGER, "
                        + "series_name TEXT, " + "series_kana TEXT, " + "key_visual_url TEXT, "
                        + "episode_name TEXT, " + "episode_number TEXT, "
                        + "episode_measure BIGINT, " + "episode_visual_url TEXT, "
                        + "episode_sort_order BIGINT, "
                        + "license_expiration_date BIGINT, " + "mpd_url TEXT, "
                        + "progress INTEGER," + "downloaded_file_bytes BIGINT,"
                        + "total_content_length BIGINT,"  + "series_id TEXT, " + "entry_date BIGINT,"
                        + "chapters TEXT,"
                        + "skip_wait_time BIGINT,"
                        + "min_time_to_skip BIGINT"
                        + ");";

                // The CREATE statement already holds every column added by the migration steps, so
                // a new database goes straight to version 5 with no upgrade steps.
                db.execSQL(sql);
            } catch (SQLException e) {
                // The exception is logged and then rethrown, so the failure reaches
                // SQLiteOpenHelper and the open fails instead of going on without a table.
                Log.w("failed.", e);
                throw e;
            }
        }

        /**
         * Updates the database.
         */
        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            // Stored versions 0 and 1 are not migrated. For example, oldVersion 1 drops all rows
            // and recreates the table in the version 5 layout, and the loop below is skipped.
            if (oldVersion <= DB_DISCARD_MAX_VERSION) {
                // discard since this version.
                db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
                onCreate(db);
                return;
            }

            // Steps run in ascending order from oldVersion + 1. For example, 2 to 5 runs steps 3,
            // 4 and 5. The 3 step fills entry_date from last_modification, which the CREATE
            // statement defines.
            for (int version = oldVersion + 1; version <= newVersion; ++version) {
                upgradeTo(db, version);
            }
        }

        /**
         * Updates the database.
         */
        @Override
        public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            // When oldVersion is greater than newVersion and above 1, the loop in onUpgrade runs
            // zero times, so the table is left as it is.
            onUpgrade(db, oldVersion, newVersion);
        }
    }

    /**
     * Works out one WHERE clause for the URI, passes it to the notifier before deleting, then
     * notifies observers and starts the service if any rows were removed.
     */
    @Override
    public int delete(@NonNull final Uri uri, final String selection,
                      final String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        String where = selection;
        String[] args = selectionArgs;

        int match = uriMatcher.match(uri);
        switch (match) {
            case DOWNLOADS: {
                // Do nothing
                break;
            }
            case DOWNLOAD_ID: {
                // Segment 1 is the id after "downloads", and the matcher guarantees it is digits.
                // Any caller selection is wrapped in parentheses, so an OR inside it cannot reach
                // rows other than this id.
                String segment = uri.getPathSegments().get(1);
                if (TextUtils.isEmpty(selection)) {
                    where = "_id=" + segment;
                } else {
                    where = "_id=" + segment + " AND (" + selection + ")";
                }
                break;
            }
            // Picks at most one row: the one with the smallest last_modification among rows whose
            // status is at least 200 and below 300. The caller's selection and arguments are
            // replaced, and args becomes empty because this clause has no placeholders.
            case DELETE_TRIM: {
                // removes the oldest completed download
                where = "_id IN (SELECT _id FROM " + DB_TABLE
                        + " WHERE (status >= '" + 200 + "') AND ("
                        + "status < '" + 300 + "')"
                        + " ORDER BY last_modification LIMIT 1)";
                args = new String[0];
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        // Receives the same table, clause and arguments as the delete, and runs before it while
        // the matching rows still exist.
        new CompleteDownloadNotifier(getContext()).cancel(db, DB_TABLE, where, args);

        // count is the number of rows removed; an unmatched id or an empty trim gives 0.
        int count = db.delete(DB_TABLE, where, args);

        if(getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        // The service is started only when rows were actually removed. The result of execute is
        // not checked here.
        if (count > 0) {
            Context context = MyApplication.getInstance();
            Intent intent = new Intent(context, DownloadService.class);
            AnimeDownloadServiceExecutor executor = new AnimeDownloadServiceExecutor();
            executor.execute(context, intent);
        }

        return count;
    }

    /**
     * Only the table and single-row patterns have a MIME type. The trim URI falls to the default
     * branch and throws.
     */
    @Override
    public String getType(@NonNull final Uri uri) {
        // Find the proper type name
        switch (uriMatcher.match(uri)) {
            case DOWNLOADS: {
                return "vnd.android.cursor.dir/downloads";
            }
            case DOWNLOAD_ID: {
                return "vnd.android.cursor.item/downloads";
            }
            default: {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }
    }

    @Override
    public Uri insert(@NonNull final Uri uri, final ContentValues values) {
        // filteredValue refers to the same ContentValues object as values, so the puts below also
        // change the caller's object.
        ContentValues filteredValue = values;

        final int match = uriMatcher.match(uri);
        switch (match) {
            case DOWNLOADS: {
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        // These fields are set no matter what the caller passed, so every new row starts pending
        // with zero bytes. last_modification and entry_date get the same timestamp.
        filteredValue.put("current_bytes", 0);
        filteredValue.put("notified", 0);
        filteredValue.put("status", Downloads.STATUS_PENDING);
        long lastModification = System.currentTimeMillis();
        filteredValue.put("last_modification", lastModification);
        filteredValue.put("entry_date", lastModification);
        filteredValue.put("progress", Downloads.PROGRESS_MPD);
        filteredValue.put("downloaded_file_bytes", 0);

        // start service
        final Context context = MyApplication.getInstance();
        Intent intent = new Intent(context, DownloadService.class);
        AnimeDownloadServiceExecutor serviceExecutor = new AnimeDownloadServiceExecutor();
        // The service is started before the row is written. If it cannot be started, nothing is
        // inserted and null is returned.
        if (!serviceExecutor.execute(context, intent)) {
            Log.w("couldn't start service before insert into downloads database");
            return null;
        }

        // SQLiteDatabase.insert returns -1 on failure instead of throwing, so the row id is
        // checked here.
        long rowId = db.insert(DB_TABLE, null, filteredValue);
        if (rowId == -1) {
            Log.w("couldn't insert into downloads database");
            return null;
        }

        // start service
        if (!new AnimeDownloadServiceExecutor().execute(context, new Intent(context, DownloadService.class))) {
            Log.w("couldn't start service before notify changes");
            return null;
        }

        // Observers are notified only after both service starts succeed. If the second start
        // fails, the row stays in the table but the method returns null without notifying anyone.
        context.getContentResolver().notifyChange(uri, null);
        // The returned URI is built from Downloads.CONTENT_URI plus the new row id, not from the
        // uri passed in.
        return ContentUris.withAppendedId(Downloads.CONTENT_URI, rowId);
    }

    @Override
    public boolean onCreate() {
        // Building the helper does not open the file. The database is opened by the first
        // getReadableDatabase or getWritableDatabase call.
        mOpenHelper = new DatabaseHelper(getContext());

        return true;
    }

    @Override
    public Cursor query(@NonNull final Uri uri, final String[] projection,
                        final String selection, final String[] selectionArgs,
                        final String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(DB_TABLE);

        int match = uriMatcher.match(uri);
        switch (match) {
            case DOWNLOADS: {
                // Do nothing
                break;
            }
            case DOWNLOAD_ID: {
                String segment = uri.getPathSegments().get(1);
                // SQLiteQueryBuilder ANDs this clause with the caller's selection, so a selection
                // can only narrow the result to this row.
                qb.appendWhere("_id=" + segment);
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor ret = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        // Setting the notification URI lets a cursor's observers hear the notifyChange calls made
        // by insert, update and delete. The warning is logged both when the query returned null
        // and when there is no context.
        if (ret != null && getContext() != null) {
            ret.setNotificationUri(getContext().getContentResolver(), uri);
        } else {
            Log.w("query failed in downloads database");
        }

        return ret;
    }

    @Override
    public int update(@NonNull final Uri uri, final ContentValues values, final String selection,
                      final String[] selectionArgs) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        String myWhere;
        int count;
        int match = uriMatcher.match(uri);

        switch (match) {
            case DOWNLOADS: {
                myWhere = selection;
                // With the table URI the caller's selection is passed through unchanged. A null
                // selection updates every row.
                count = db.update(DB_TABLE, values, myWhere, selectionArgs);
                break;
            }
            case DOWNLOAD_ID: {
                String segment = uri.getPathSegments().get(1);
                if (TextUtils.isEmpty(selection)) {
                    myWhere = "_id=" + segment;
                } else {
                    myWhere = "_id=" + segment + " AND (" + selection + ")";
                }
                count = db.update(DB_TABLE, values, myWhere, selectionArgs);
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        // Observers are told about an update only when values holds at least one of these six
        // keys. Other updates change rows without any notification.
        boolean hasStatus = values.containsKey("status");
        if (getContext() != null) {
            if (hasStatus || values.containsKey("control")
                    || values.containsKey("current_bytes")
                    || values.containsKey("content_length")
                    || values.containsKey("key_visual_url")
                    || values.containsKey("license_expiration_date")) {
                // A progress report holds exactly the two keys content_id and current_bytes. It
                // goes out as a local broadcast instead of a content change; for example,
                // {content_id "x", current_bytes 1024L} sends contentId "x" and currentBytes 1024.
                // current_bytes must have been put as a Long, or the cast throws.
                if (values.containsKey("current_bytes")
                        && values.containsKey("content_id")
                        && values.keySet().size() == 2) {
                    // progress-only updates are reported by a local broadcast
                    final Intent intent =
                            new Intent("com.ixvano.android.danimeapp.intent.REPORT_PROGRESS");
                    intent.putExtra("contentId",
                            (String) values.get("content_id"));
                    intent.putExtra("currentBytes",
                            ((Long) values.get("current_bytes")).longValue());
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                } else {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
            }
        }

        // hasStatus is checked first, so the status value is read only when that key is present.
        boolean isPending = hasStatus
                && values.getAsInteger("status") == Downloads.STATUS_PENDING;
        boolean hasNumFailed = values.containsKey("download_num_failed");

        // The service is started when a row is set back to pending or its failure count changes.
        // This happens even when count is 0, and the result of execute is not checked.
        if (isPending || hasNumFailed) {
            // starts service
            final Context context = MyApplication.getInstance();
            final Intent intent = new Intent(context, DownloadService.class);
            AnimeDownloadServiceExecutor serviceExecutor = new AnimeDownloadServiceExecutor();
            serviceExecutor.execute(context, intent);
        }

        return count;
    }
}
