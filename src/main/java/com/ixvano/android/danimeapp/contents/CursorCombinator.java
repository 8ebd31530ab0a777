/*
 * Merges two cursors into one in-memory cursor. CursorJoiner pairs the rows of both on the given
 * merge columns, and each left-only, right-only or matched result becomes a Row, built through the
 * subclass's getColumnNames and initializeValue. Rows are keyed by the value of the merge column
 * passed to the constructor. A row whose key was already seen is folded into the earlier one
 * through the subclass's merge. Result turns the collected rows into a MatrixCursor, either in map
 * order or reversed.
 */
package com.ixvano.android.danimeapp.contents;

import android.database.Cursor;
import android.database.CursorJoiner;
import android.database.MatrixCursor;

import androidx.annotation.NonNull;

import com.ixvano.android.danimeapp.log.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public abstract class CursorCombinator {
    private final String mMergeColumnName;

    public CursorCombinator(@NonNull String mergeColumnName) {
        mMergeColumnName = mergeColumnName;
    }

    public abstract String[] getColumnNames();

    public abstract Object initializeValue(String columnName, Object value, int status);

    public abstract Object merge(String columnName, Object value1, Object value2);

    public Result combine(Cursor left, Cursor right, String[] mergeColumns) {
        // CursorJoiner expects both cursors to be sorted ascending on mergeColumns; otherwise it
        // may miss matches and report them as LEFT and RIGHT.
        CursorJoiner joiner = new CursorJoiner(left, mergeColumns, right, mergeColumns);
        Map<String, Row> rows = new LinkedHashMap<>();
        int id = 0;
        for (CursorJoiner.Result result : joiner) {
            Row row;
            switch (result) {
            case LEFT:
                row = new Row(left);
                break;
            case RIGHT:
                row = new Row(right);
                break;
            case BOTH:
                // For a matched pair, the left row's values are combined column by column with the
                // right row's, and the left row keeps its own id.
                row = new Row(left).mergeRow(new Row(right));
                break;
            default:
                Log.e("CursorJoiner.Result is illegal");
                continue;
            }
            // Several joined results can share one merge-column value. The later row is folded
            // into the earlier one, which keeps its id. Because the entry is removed and then put
            // back, it moves to the end of the LinkedHashMap's order.
            if (rows.containsKey(row.mUniqueValue)) {
                Row oldRow = rows.get(row.mUniqueValue);
                if (oldRow != null) {
                    rows.remove(row.mUniqueValue);
                    Row newRow = oldRow.mergeRow(row);
                    rows.put(row.mUniqueValue, newRow);
                }
            } else {
                // Only new keys get an id, numbered 0, 1, 2 and so on in the order first seen. For
                // example, keys A, B, A give A id 0 and B id 1.
                rows.put(row.mUniqueValue, row.newId(id));
                id++;
            }
        }
        return new Result(rows);
    }

    public class Row {
        final Object[] mValues;
        final String   mUniqueValue;

        public Row(@NonNull Cursor cursor) {
            String[] columnNames = getColumnNames();
            mValues = new Object[columnNames.length];
            // Without a status column, every value is initialized with status 0.
            int statusIndex = cursor.getColumnIndex("status");
            int status = 0;
            if (statusIndex != -1) {
                status = cursor.getInt(statusIndex);
            }
            for (int i = 0; i < mValues.length; i++) {
                try {
                    // A column the cursor lacks makes getColumnIndexOrThrow throw
                    // IllegalArgumentException, and the catch below initializes that column from
                    // null instead.
                    int columnIndex = cursor.getColumnIndexOrThrow(columnNames[i]);
                    CustomCursorWrapper wrapper = new CustomCursorWrapper(cursor);
                    Object value = wrapper.getObject(columnIndex);
                    mValues[i] = initializeValue(columnNames[i], value, status);
                } catch (IllegalArgumentException e) {
                    mValues[i] = initializeValue(columnNames[i], null, status);
                }
            }
            // The merge column itself is not caught. If the cursor lacks it, the constructor
            // throws IllegalArgumentException.
            mUniqueValue = cursor.getString(cursor.getColumnIndexOrThrow(mMergeColumnName));
        }

        @NonNull
        public Row mergeRow(Row right) {
            String[] columnNames = getColumnNames();
            Object[] values = right.mValues;
            // The loop starts at index 1 to skip column 0, which holds the id that newId assigns.
            // The merge changes this row in place.
            for (int i = 1; i < values.length; i++) {
                mValues[i] = merge(columnNames[i], mValues[i], values[i]);
            }
            return this;
        }

        public Row newId(int id) {
            // This assumes the first entry of getColumnNames is the id column.
            mValues[0] = id;
            return this;
        }
    }

    public class Result {

        private final Map<String, Row> mRows;

        public Result(Map<String, Row> rows) {
            mRows = rows;
        }

        public Cursor createCursor() {
            MatrixCursor cursor = new MatrixCursor(getColumnNames());
            for (Row value : mRows.values()) {
                cursor.addRow(value.mValues);
            }
            return new CustomCursorWrapper(cursor);
        }

        public Cursor createCursorReversed() {
            MatrixCursor cursor = new MatrixCursor(getColumnNames());
            List<Row> rowList = new ArrayList<>(mRows.values());
            // The iterator starts past the last element and walks backward, so the rows come out
            // in the reverse of map order.
            ListIterator<Row> iterator = rowList.listIterator(mRows.size());
            while (iterator.hasPrevious()) {
                cursor.addRow(iterator.previous().mValues);
            }
            return new CustomCursorWrapper(cursor);
        }
    }
}
