/*
 * Uploads zipped logs to the error log server by HTTP POST, passing each log's name in a header.
 * send builds one zip from the current LogStacker buffer, clearing it, and if the upload fails it
 * saves the zip through LogFileHelper. sendFiles reads those saved files back and uploads each
 * one, deleting only those that succeed. Both paths share uploadBytes, which counts only
 * HttpClient.STATUS_CODE_SUCCESS as success.
 */
package com.ixvano.android.danimeapp.log;

import android.content.Context;

import com.ixvano.android.danimeapp.AccessPoint;
import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.downloads.DeviceStorage;
import com.ixvano.android.danimeapp.http.HttpClient;
import com.ixvano.android.danimeapp.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.nio.file.Files;

/**
 * Sends log files to the log server.
 */
class LogSender {

    private static final String ZIP_FILE_EXTENSION = ".zip";
    private static final int CONNECTION_TIMEOUT = 30;
    /**
     * Free space the files directory must have before send builds a zip: 500 * 1024 * 1024 =
     * 524288000 bytes, which still fits in an int before widening.
     */
    private static final long DISC_LIMIT_SIZE = 500 * 1024 * 1024;  // 500 MB

    private final Context mContext;

    /**
     * Constructor.
     * @param context context
     */
    public LogSender(Context context) {
        mContext = context;
    }

    /**
     * Clearing right after reading means these lines go into exactly one zip; if its upload fails
     * they survive only in the saved file.
     */
    private String getLogAndClear() {
        String log = LogStacker.getInstance().getLog();
        LogStacker.getInstance().clear();
        return log;
    }

    private String getLogServerUrl() {
        return AccessPoint.getUrl(R.id.error_log_server);
    }

    /**
     * Remove the extension from a file name.
     * @param fileName file name with extension
     * @return Removed string.
     */
    private String ignoreExtension(String fileName) {
        // Cuts at the last dot, so "a.b.zip" gives "a.b"; a name with no dot comes back unchanged.
        int index = fileName.lastIndexOf(".");
        if (index == -1) {
            return fileName;
        }
        return fileName.substring(0, index);
    }

    private boolean uploadBytes(String urlString, byte[] zipData, String fileName) {
        HttpClient client = new HttpClient(mContext);
        // Seconds to milliseconds: 30 gives 30000.
        client.setTimeout(CONNECTION_TIMEOUT * 1000);
        client.setMethod(HttpClient.METHOD_POST);
        // The header carries the name without the .zip extension; sendFiles strips it so a resent
        // file goes out under the same name send used.
        client.addHeader("x-danime-log-file-name", fileName);
        return client.request(urlString, zipData).getStatusCode() == HttpClient.STATUS_CODE_SUCCESS;
    }

    /**
     * Perform zip of log to be sent together with other information.
     *
     * Create zip from the file name created from the application information, device information and the log data,
     * and send the created zip to the log server.
     *
     * If upload failed, stored in the file.
     *
     */
    public void send() {
        DeviceStorage storage = DeviceStorage.INSTANCE;
        // When space is short, nothing is zipped and the buffer is not cleared, so its lines stay
        // for a later send.
        if (!storage.availableFor(DISC_LIMIT_SIZE, mContext.getFilesDir().getPath())) {
            Log.w("error zip size limit over. limit=" + DISC_LIMIT_SIZE + ", c=" + storage.getAvailableBytes(mContext.getFilesDir().getPath()));
            return;
        }

        String fileName = LogFileHelper.generateLogFileName(mContext);
        byte[] zipData = LogFileHelper.makeZip(fileName, getLogAndClear());
        if (zipData == null) {
            Log.w("create failed.");
            return;
        }

        // On failure the zip is saved with ".zip" appended; save first trims the directory to the
        // four newest files, so at most five are kept.
        if (!uploadBytes(getLogServerUrl(), zipData, fileName)) {
            Log.w("error zip upload failed. fileName=" + fileName);
            String saveFileName = fileName + ZIP_FILE_EXTENSION;
            LogFileHelper.save(mContext, saveFileName, zipData);
        }
    }

    /**
     * Send stored logs.
     */
    public void sendFiles() {

        // getLogList gives at most five files, newest first, or null when the directory is empty
        // or can't be listed.
        File[] files = LogFileHelper.getLogList(mContext);
        if (files == null) {
            Log.v("error zip is none.");
            return;
        }

        for (File file : files) {
            BufferedInputStream fileInput = null;
            try {
                fileInput = new BufferedInputStream(Files.newInputStream(file.toPath()));
                byte[] data = IOUtils.streamToBytes(fileInput);
                String fileName = file.getName();
                if (data == null) {
                    Log.w("file stream data failed. fileName=" + fileName);
                    continue;
                }
                String fileNameWithoutExtension = ignoreExtension(fileName);

                // A file is deleted only after a successful upload; a failed one stays for the
                // next resend.
                if (uploadBytes(getLogServerUrl(), data, fileNameWithoutExtension)) {
                    if (!file.delete()) {
                        Log.w("upload after delete failed. fileName=" + fileName);
                    }
                } else {
                    Log.w("error zip files upload failed. fileName=" + fileName);
                }
            } catch (Exception e) {
                // An exception on one file is logged and the loop goes on to the next file.
                Log.w("failed.", e);
            } finally {
                IOUtils.closeQuietly(fileInput);
            }
        }
    }
}
