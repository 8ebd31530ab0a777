/*
 * Provides small static helpers for closing, streams, files and bitmaps, which mostly log failures
 * through the app Log instead of throwing. The two closeQuietly overloads are the cleanup step for
 * the other methods here and for ContextUtils.getMpdUrl. streamToBytes and streamToString buffer
 * an InputStream, writeFileToByte stores a byte array, bytesToBitmap decodes one, and deleteDir
 * removes a tree depth-first. Neither stream reader closes the InputStream it is given.
 */
package com.ixvano.android.danimeapp.util;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixvano.android.danimeapp.log.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class IOUtils {

    /**
     * 静かに閉じる.
     * @param cursor Cursor
     */
    public static void closeQuietly(Cursor cursor) {
        // Accepts null, so it can run after a query that returned no cursor.
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * 静かに閉じる.
     * @param closeable Closeable
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            // A null closeable throws NullPointerException here, which the catch also logs, so
            // callers can pass a stream that never opened.
            closeable.close();
        } catch (Exception e) {
            Log.w("failed.", e);
        }
    }

    /**
     * byte配列をBitmapに変換して返します。
     * @param bytes byte配列
     * @return Bitmapインスタンス
     */
    public static Bitmap bytesToBitmap(byte[] bytes) {
        if (bytes == null) {
            return null;
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Default options decode at full size; BitmapFactory returns null for bytes it cannot
            // decode.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        }
    }

    /**
     * ディレクトリ削除.
     * @param dir ディレクトリ
     * @return true:成功 false:失敗
     */
    public static boolean deleteDir(File dir) {
        if (dir == null) return false;
        // Children go first because File.delete only removes empty directories; a plain file goes
        // straight to the delete below.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (String child : children) {
                    // Stops at the first failure and returns false, leaving the remaining children
                    // and this directory in place.
                    if (!deleteDir(new File(dir, child))) {
                        return false;
                    }
                }
            }
        }
        // The result is logged either way and returned as the method's result.
        boolean rc = dir.delete();
        if (rc) {
            Log.v("deleteDir. deleted. file=" + dir.getAbsolutePath());
        } else {
            Log.w("deleteDir. delete failed. file=" + dir.getAbsolutePath());
        }

        return rc;
    }

    /**
     * 入力ストリームからbyte配列を取得します。
     * @param is 入力ストリーム
     * @return byte配列
     */
    public static byte[] streamToBytes(InputStream is) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(os);
            int b;
            // Reads one byte per call; the BufferedOutputStream batches those bytes into the
            // ByteArrayOutputStream.
            while ((b = is.read()) != -1) {
                bos.write(b);
            }
            // Flushing pushes the buffered bytes into os before toByteArray reads it.
            bos.flush();
        } catch (IOException e) {
            Log.w("failed.", e);
            // A read error returns null, not the partial data.
            return null;
        } finally {
            // Closing bos also closes os, which has no effect on a ByteArrayOutputStream, so
            // toByteArray still works afterwards.
            closeQuietly(bos);
        }
        return os.toByteArray();
    }

    /**
     * 入力ストリームから文字列に変換して返します。
     * @param is 入力ストリーム
     * @return 変換後の文字列
     * @throws IOException
     */
    public static String streamToString(InputStream is) throws IOException {
        // Decodes with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            // readLine strips line terminators and none are added back, so "a\nb" becomes "ab".
            builder.append(line);
        }
        // IOExceptions propagate to the caller, and neither the reader nor the stream is closed
        // here.
        return builder.toString();
    }

    /**
     * バイト配列をファイル出力します。
     * @param file ファイル
     * @param data バイト配列
     */
    public static void writeFileToByte(File file, byte[] data) {
        FileOutputStream fos = null;
        try {
            // Creates the file or truncates an existing one before writing.
            fos = new FileOutputStream(file);
            fos.write(data);
        } catch (FileNotFoundException e) {
            // Errors are only logged, so the caller cannot tell whether the write succeeded.
            Log.w("failed.", e);
        } catch (IOException e) {
            Log.w("failed.", e);
        } finally {
            // fos is still null if opening failed; closeQuietly then catches and logs the
            // NullPointerException.
            closeQuietly(fos);
        }
    }
}
