/*
 * Reads columns of a Cursor's current row by name, turning a missing column into -1, null or a
 * caller's default instead of an error. getString can hand back the caller's previous String
 * instance when the column text is unchanged, comparing through two reusable CharArrayBuffer
 * fields so that equal text allocates no new string. The buffers are instance state shared by
 * every getString call, and the cursor is neither moved nor closed here.
 */
package com.ixvano.android.danimeapp.util;

import android.database.CharArrayBuffer;
import android.database.Cursor;

/**
 * Cursorからの値の取得
 */
public abstract class Fetch {
    /**
     * Positioned and closed by the caller; every getter reads whichever row it currently points
     * at.
     */
    private final Cursor mCursor;
    /**
     * Receives the column text copied from the cursor; it starts at 128 chars, and
     * copyStringToBuffer enlarges it when a value is longer.
     */
    private CharArrayBuffer mNewChars;
    /**
     * Holds the characters of oldValue during the comparison.
     */
    private CharArrayBuffer mOldChars;

    /**
     * コンストラクタ
     * @param cursor カーソル
     */
    public Fetch(Cursor cursor) {
        mCursor = cursor;
    }

    /**
     * String型、カラムインデックスから値を返す
     * @param columnName param
     * @return Integer型の値
     */
    public Integer getInt(String columnName) {
        int index = mCursor.getColumnIndex(columnName);
        // A missing column yields -1, which cannot be told apart from a stored -1.
        return (index == -1) ? -1 : mCursor.getInt(index);
    }

    /**
     * インデックスがない場合にdefalutの値を返す
     * @param columnName indexに対する対象名param
     * @param defaultValue indexが無い場合のデフォルト値
     * @return 対象値かデフォルトの値
     */
    public Integer getIntOrDefault(String columnName, Integer defaultValue) {
        int index = mCursor.getColumnIndex(columnName);
        // A SQL NULL also falls back to defaultValue, so getIntOrDefault("x", 0) returns 0 for a
        // null cell.
        return (index == -1 || mCursor.isNull(index))  ? defaultValue : mCursor.getInt(index);
    }

    /**
     * long型、カラムインデックスから値を返す
     * @param columnName param
     * @return Long型の値
     */
    public Long getLong(String columnName) {
        int index = mCursor.getColumnIndex(columnName);
        // The int -1 is widened to long before boxing, so a missing column yields -1L.
        return (index == -1) ? -1 : mCursor.getLong(index);
    }

    /**
     * String型、カラムインデックスから値を返す
     * @param oldValue 前回の値（内容が同じ場合はこのインスタンスを返す）
     * @param fetchColumn カラム名
     * @return String型の値
     */
    public String getString(String oldValue, String fetchColumn) {
        int position = mCursor.getColumnIndex(fetchColumn);
        if (position == -1)
            return null;

        // Without a previous value there is nothing to compare against, so a fresh String is
        // returned.
        if (oldValue == null) {
            return mCursor.getString(position);
        }
        if (mNewChars == null)
            mNewChars = new CharArrayBuffer(128);
        mCursor.copyStringToBuffer(position, mNewChars);
        int length = mNewChars.sizeCopied;
        // Different lengths mean different text, so a new String is built without comparing
        // characters.
        if (length != oldValue.length()) {
            return new String(mNewChars.data, 0, length);
        }

        if (mOldChars == null || mOldChars.sizeCopied < length) {
            mOldChars = new CharArrayBuffer(length);
        }
        char[] oldArray = mOldChars.data;
        char[] newArray = mNewChars.data;
        oldValue.getChars(0, length, oldArray, 0);
        // Compares from the last character back, and the first mismatch returns the new text: old
        // "abc" against cursor "abd" differs at index 2 and gives "abd". Cursor "abc" returns the
        // same oldValue instance, so callers can detect no change by reference.
        for (int i = length - 1; i >= 0; --i) {
            if (oldArray[i] != newArray[i]) {
                return new String(newArray, 0, length);
            }
        }
        return oldValue;
    }
}
