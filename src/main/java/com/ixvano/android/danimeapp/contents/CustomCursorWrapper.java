/*
 * Wraps a cursor so that per-row values for a current_bytes column can be overridden in memory
 * without changing the wrapped cursor. getLong returns the override for the row at the current
 * position, and getObject reads any column by its reported type through that getLong. copy
 * snapshots the rows into a MatrixCursor.
 */
package com.ixvano.android.danimeapp.contents;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MatrixCursor;
import android.util.SparseLongArray;

public class CustomCursorWrapper extends CursorWrapper {
    private final SparseLongArray mCurrentBytes;
    private final int             mCurrentByteColumnIndex;

    public CustomCursorWrapper(Cursor cursor) {
        super(cursor);
        mCurrentBytes = new SparseLongArray();
        // This is -1 when the wrapped cursor has no current_bytes column, and then no override is
        // ever applied.
        mCurrentByteColumnIndex = getWrappedCursor().getColumnIndex("current_bytes");
    }

    public Cursor copy() {
        String[] columnNames = getColumnNames();
        MatrixCursor cursor = new MatrixCursor(columnNames);
        // Copying moves this cursor's own position and leaves it past the last row. Rows whose _id
        // is missing or null are dropped from the copy.
        if (moveToFirst()) {
            do {
                int index = getColumnIndex(Contents._ID);
                if (index != -1 && getObject(index) != null) {
                    MatrixCursor.RowBuilder rowBuilder = cursor.newRow();
                    for (String columnName : columnNames) {
                        if ((index = getColumnIndex(columnName)) >= 0) {
                            rowBuilder.add(columnName, getObject(index));
                        }
                    }
                }
            } while (moveToNext());
        }
        return cursor;
    }

    @Override
    public long getLong(int columnIndex) {
        if (columnIndex == mCurrentByteColumnIndex) {
            // The map is keyed by row position, and -1 is the sentinel for "no override", so a
            // stored value of -1 falls through to the real column.
            long currentBytes = mCurrentBytes.get(getPosition(), -1);
            if (currentBytes != -1) {
                return currentBytes;
            }
        }
        return super.getLong(columnIndex);
    }

    public Object getObject(int index) {
        switch (getType(index)) {
        case FIELD_TYPE_INTEGER:
            // Integer columns go through the overridden getLong, so overridden byte counts also
            // show up in copy() and in any caller of getObject.
            return getLong(index);
        case FIELD_TYPE_FLOAT:
            return getFloat(index);
        case FIELD_TYPE_STRING:
            return getString(index);
        case FIELD_TYPE_BLOB:
            return getBlob(index);
        default:
            return null;
        }
    }

    public void setCurrentBytes(int position, long currentBytes) {
        mCurrentBytes.put(position, currentBytes);
    }
}
