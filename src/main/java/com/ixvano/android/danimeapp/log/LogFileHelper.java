package com.ixvano.android.danimeapp.log;

import android.content.Context;

import com.ixvano.android.danimeapp.util.ContextUtils;
import com.ixvano.android.danimeapp.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import unnamed.DummyCharTable;

class LogFileHelper {

    private static final String LOG_FILE_EXTENSION = ".log";
    private static final int SAVE_LIMIT_COUNT = 5;

    // The log key is not in the tree: an all-zero AES-128 placeholder in the hex form that
    // generatedKey reads (the earlier non-hex placeholder stopped every log upload).
    private static final String KEY = "00000000000000000000000000000000";

    public LogFileHelper() {
    }

    private static int[] decryptKey(int[] secret) {
        int length = secret.length;
        int[] result = new int[length];

        for (int i = 0; i < length; i++) {
            int a = secret[i];
            result[i] = a ^ leftShift4(a);
        }

        for (int i = 0; i < length; i++) {
            int a = result[i];
            result[i] = a ^ a >>> 4;
        }

        return result;
    }

    /**
     * Enc API.
     * @param filename filename
     * @param body line_split_log_lines
     * @return encrpt data
     */
    private static String encrypt(String filename, String body) {
        String iv = generatedIV(filename);
        String key = generatedKey();
        if (iv != null) {
            return DummyCharTable.encrypt(key, body, iv);
        }
        return null;
    }

    /**
     * Create a log file name.
     *
     * @return log file name, "yyyyMMddHHmmss_(IMEI)_a_(version name)"
     */
    public static String generateLogFileName(Context context) {
        String dateTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
        String imei = ContextUtils.getImei(context);
        String versionName = ContextUtils.getVersionName(context);
        return dateTime + "_" + imei + "_a_" + versionName;
    }

    /**
     * Generate IV.
     * @return IV
     */
    private static String generatedIV(String filename) {
        String hashed = DummyCharTable.digest(filename);
        if (hashed == null) {
            return null;
        }
        int[] ivs = DummyCharTable.toIntArray(hashed);
        int[] half = new int[ivs.length / 2];
        return DummyCharTable.fromIntArray(DummyCharTable.fold(ivs, half));
    }

    /**
     * Generate Key.
     * @return Key
     */
    private static String generatedKey() {
        int[] encrypted = DummyCharTable.toIntArray(KEY);
        int[] decrypted = decryptKey(encrypted);
        return DummyCharTable.fromIntArray(decrypted);
    }

    /**
     * Retrieving a list of stored logs.
     * Sorted by latest descending order, up to 5 files.
     *
     * @param context context
     * @return File[]
     */
    public static File[] getLogList(Context context) {
        File[] files = getLogFileDir(context).listFiles();
        if (files == null || files.length < 1) {
            return null;
        }
        return sortFiles(files, true, SAVE_LIMIT_COUNT);
    }

    private static File getLogFileDir(Context context) {
        return new File(context.getFilesDir(), ".errorlogs");
    }

    private static int leftShift4(int a) {
        StringBuilder bin = new StringBuilder(Integer.toBinaryString(a));
        while (bin.length() < 8) {
            bin.insert(0, 0);
        }
        bin.append("0000");
        bin = new StringBuilder(bin.substring(bin.length() - 8));
        return Integer.parseInt(bin.toString(), 2);
    }

    /**
     * Zip file and return as Byte array.
     *
     * @param filename filename
     * @param body line_split_log_lines
     * @return zip file as Byte array
     */
    public static byte[] makeZip(String filename, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            ZipOutputStream zip = new ZipOutputStream(out);
            zip.putNextEntry(new ZipEntry(filename + LOG_FILE_EXTENSION));
            String enc = encrypt(filename, body);
            if (enc != null) {
                zip.write(enc.getBytes());
            }
            zip.closeEntry();
            zip.finish();
            zip.close();
            return out.toByteArray();
        } catch (IOException e) {
            Log.w("failed.", e);
        }

        return null;
    }

    /**
     * Delete all logs.
     *
     * @param context context
     */
    public static void removeAllLog(Context context) {
        IOUtils.deleteDir(getLogFileDir(context));
        LogStacker.getInstance().clear();
        Log.v("error zip and memory in logs removed.");
    }

    /**
     * Remove files.
     * Keeps the newest files up to the limit and deletes the older ones.
     *
     * @param targetDir a target directory
     * @param limit save count limit
     */
    private static void removeLimitOverFile(File targetDir, int limit) {
        File[] files = targetDir.listFiles();

        if (files == null || files.length <= limit) {
            return;
        }

        File[] target = sortFiles(files, true, files.length);
        if (target == null) {
            return;
        }
        for (int i = limit; i < target.length; i++) {
            if (target[i].delete()) {
                Log.v("error zip deleted. file=" + target[i].getName());
            } else {
                Log.w("error zip delete failed. file=" + target[i].getName());
            }
        }
    }

    /**
     * Save log file.
     *
     * @param context context
     * @param filename log filename
     * @param zipData zipped log data
     */
    public static void save(Context context, String filename, byte[] zipData) {
        File targetDir = getLogFileDir(context);
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            Log.w("mkdirs failed. dir=" + targetDir.getPath());
            return;
        }

        removeLimitOverFile(targetDir, SAVE_LIMIT_COUNT - 1);

        File saveFile = new File(targetDir, filename);
        IOUtils.writeFileToByte(saveFile, zipData);
        Log.v("error zip created. file=" + saveFile.getName());
    }

    private static File[] sortFiles(File[] files, final boolean isDesc, int limit) {
        if (limit < 1) {
            return null;
        }

        List<File> target = Arrays.asList(files);
        target.sort(new Comparator<File>() {
            @Override
            public int compare(File file1, File file2) {
                return isDesc ? Long.compare(file2.lastModified(), file1.lastModified()) : Long.compare(file1.lastModified(), file2.lastModified());
            }
        });

        final int count = files.length <= limit ? files.length : limit;
        File[] result = new File[count];
        for (int i = 0; i < count; i++) {
            result[i] = files[i];
        }

        return result;
    }
}
