/*
 * Runs one download record on its own thread: it fetches the MPD manifest, trims it to the
 * record's quality, downloads the audio and then the video file that the manifest names into temp
 * paths, moves them into place and creates the content record. A progress stage is stored in the
 * database (MPD, audio, video, finish), so a later run skips the stages already done, and stored
 * byte counts plus the ETag let a part resume with an HTTP Range request. Each failure is thrown
 * as a StopRequest carrying a final status. run() catches it and, in its finally block, releases
 * the wake lock, sends analytics, cleans up files and writes the status and failure count.
 * Redirects are thrown as RetryDownload and looped in taskDownload. The network-change listener
 * callback sets a volatile flag that the transfer loop checks.
 */
package com.ixvano.android.danimeapp.downloads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.PowerManager;
import android.text.TextUtils;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.ixvano.android.danimeapp.MyApplication;
import com.ixvano.android.danimeapp.contents.ContentSyncThread;
import com.ixvano.android.danimeapp.contents.MpdXml;
import com.ixvano.android.danimeapp.analytics.AnalyticsTracker;
import com.ixvano.android.danimeapp.http.HttpClient;
import com.ixvano.android.danimeapp.http.OcspCertificateVerifier;
import com.ixvano.android.danimeapp.http.URLWrapper;
import com.ixvano.android.danimeapp.log.Log;
import com.ixvano.android.danimeapp.util.ContextUtils;
import com.ixvano.android.danimeapp.util.CookieHelper;
import com.ixvano.android.danimeapp.util.IOUtils;
import com.ixvano.android.danimeapp.util.XmlUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Objects;

import javax.net.ssl.SSLException;

import org.w3c.dom.Document;

import unnamed.DeepLinkHandler;
import unnamed.DownloadAnalytics;
import unnamed.ForegroundServiceStarter;
import unnamed.OperatingModeHolder;
import unnamed.ImageLoader;

/**
 * Task for starting / resuming / canceling downloaded data.
 */
class DownloadThread extends Thread implements DownloadNetworkManager.ChangeDownloadAllowedOnlyWifiSettingListener {
    /**
     * Used for the content resolver updates, the power service and the file and user-agent
     * helpers.
     */
    private final Context mContext;

    /**
     * Record of the download being run; mControl is read under the record's monitor, and this
     * thread writes mStatus, mProgress, mFailedCnt and the thread flags back into it.
     */
    private final DownloadRecord mRecord;

    /**
     * Written by the listener callback and read and cleared by transferData on this thread;
     * volatile so the read sees the write.
     */
    private volatile boolean downloadStopOnNetworkChanges = false;

    /**
     * Only used to send the download_success and download_failed events from sendEvent.
     */
    private final DeepLinkHandler mAdvertisementManager;

    /**
     * May be null; when present and restricted, transferData stops with
     * STATUS_DOWNLOAD_CANNOT_START_SERVICE_FOR_BG.
     */
    private final ForegroundServiceStarter mForegroundServiceEnabler;

    /**
     * Only stores its inputs and takes the manager from the application singleton; the thread does
     * nothing until started.
     */
    public DownloadThread(Context context, DownloadRecord record, ForegroundServiceStarter enabler) {
        super("Download thread");
        mContext = context;
        mRecord = record;
        mAdvertisementManager = MyApplication.getInstance().getAdvertisementManager();
        mForegroundServiceEnabler = enabler;
    }

    /**
     * A partly received part can only be resumed when the server sent an ETag, because the resume
     * request carries it in If-Match; for example 5000 bytes received with no ETag returns true,
     * while 0 bytes returns false whatever the ETag.
     */
    private boolean cannotResume(InnerState innerState) {
        return (innerState.mCurrentBytes > 0 && innerState.mHeaderETag == null);
    }

    /**
     * Takes a fresh DownloadableNetworkState on each call, so it reflects the network at that
     * moment; the waiting-for-network StopRequest also asks the network manager to restart the
     * download on a network change.
     */
    private void checkConnectivity() throws StopRequest {
        DownloadableNetworkState networkState = new DownloadableNetworkState();

        if (networkState.getState() != DownloadableState.DOWNLOADABLE) {
            throw new StopRequest(Downloads.STATUS_WAITING_FOR_NETWORK, "network connection unavailable.");
        }
    }

    /**
     * @return true if all three downloaded files exist
     */
    private boolean checkDownloadedFile(State state) {
        // Checks the temp paths, not the final ones, because run() calls it before syncDestination
        // moves the files into place.
        File mpdFile = new File(state.mTempFilePathMpd);
        File audioFile = new File(state.mTempFilePathAudio);
        File videoFile = new File(state.mTempFilePathVideo);
        return (mpdFile.exists() && audioFile.exists() && videoFile.exists());
    }

    /**
     * Checks run in a fixed order: control flags first (pause, then cancel), then a status set
     * elsewhere (canceled, service timeout), then the operating mode; whichever stop is raised,
     * current_bytes is saved first so setupDestinationFile can match the file length on the next
     * run.
     */
    private void checkPausedOrCanceled(InnerState innerState) throws StopRequest {
        try {
            // mControl is read under the record's monitor so pause and cancel are seen as one
            // consistent value.
            synchronized (mRecord) {
                if (mRecord.mControl == Downloads.CONTROL_PAUSED) {
                    throw new StopRequest(Downloads.STATUS_WAITING_FOR_USER_RESTART, "download paused by owner");
                } else if (mRecord.mControl == Downloads.CONTROL_CANCEL) {
                    throw new StopRequest(Downloads.STATUS_DOWNLOAD_CANCELED, "download canceled by control");
                }
            }
            if (mRecord.mStatus == Downloads.STATUS_DOWNLOAD_CANCELED) {
                throw new StopRequest(Downloads.STATUS_DOWNLOAD_CANCELED, "download canceled by status");
            }
            if (mRecord.mStatus == Downloads.STATUS_SERVICE_TIMEOUT) {
                throw new StopRequest(Downloads.STATUS_SERVICE_TIMEOUT, "download canceled by status");
            }
            // The download stops when the operating mode has changed to a restricted one
            if (OperatingModeHolder.Companion.isModeReserved()) {
                throw new StopRequest(Downloads.STATUS_DOWNLOAD_CANCELED, "download canceled by mode change");
            }
        } catch (StopRequest e) {
            // Only persists progress when a byte counter was given; the exception is rethrown
            // unchanged afterwards.
            if (innerState != null) {
                // Save the current download size before stopping.
                ContentValues values = new ContentValues();
                values.put("current_bytes", innerState.mCurrentBytes);
                mContext.getContentResolver().update(mRecord.getDownloadsUri(), values, null, null);
            }
            throw e;
        }
    }

    /**
     * The stream is closed for every status, but only statuses that Downloads.isStatusError
     * accepts delete the part files for the content id and clear the temp paths; other statuses
     * keep the partial files so a later run can resume.
     */
    private void cleanupDestination(int finalStatus, State state) {
        closeDestination(state);
        if (Downloads.isStatusError(finalStatus)) {
            ContextUtils.deletePartFile(mContext, state.mContentId);
            state.mTempFilePathMpd = null;
            state.mTempFilePathVideo = null;
            state.mTempFilePathAudio = null;
        }
    }

    /**
     * Accepts null; clearing mStream makes writeDataToDestination reopen the temp file in append
     * mode on the next write.
     */
    private void closeDestination(State state) {
        if (state != null) {
            IOUtils.closeQuietly(state.mStream);
            state.mStream = null;
        }
    }

    /**
     * Called inside the content sync lock in run(), after the files have been moved and the total
     * length fixed.
     */
    private void createContentsData() {
        mRecord.createContentRecord();
    }

    /**
     * Steps must stay in this order: setupDestinationFile decides whether to resume and fills
     * innerState, the request headers depend on that, connectivity is checked before connecting,
     * and the status is handled before the headers and body are read. A new InnerState per attempt
     * means a redirect retry decides about resuming again from the file on disk.
     */
    private void executeDownload(State state, HttpURLConnection conn) throws RetryDownload, StopRequest {
        Log.v("executeDownload. id=" + mRecord.mId + ", uri=[" + state.getRequestUri() + "]");

        final InnerState innerState = new InnerState();
        // One buffer is reused for every read of this attempt.
        byte[] data = new byte[Downloads.DOWNLOAD_BUFFER_SIZE];

        setupDestinationFile(state, innerState);
        setupRequestHeaders(innerState, conn);

        checkConnectivity();

        sendRequest(state, conn); // HTTP Request  Executing connect
        handleExceptionalStatus(state, innerState, conn);
        processResponseHeaders(state, innerState, conn);
        InputStream entityStream = openResponseEntity(state, conn);
        transferData(state, innerState, data, entityStream);
    }

    /**
     * Stores the downloaded size as the total content length.
     */
    private void fixTotalContentLength() {
        // Reads back downloaded_file_bytes, the sum of the finished audio and video part sizes
        // written by handleEndOfStream, and stores it as total_content_length in both the record
        // and the database; if the query returns no row the total stays 0.
        long totalLength = 0;

        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(mRecord.getDownloadsUri(), new String[] { "downloaded_file_bytes" }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                totalLength = cursor.getLong(0);
            }
        } finally {
            IOUtils.closeQuietly(cursor);
        }

        mRecord.mTotalContentLength = totalLength;

        ContentValues values = new ContentValues();
        values.put("total_content_length", totalLength);
        mContext.getContentResolver().update(mRecord.getDownloadsUri(), values, null, null);
    }

    /**
     * Chooses by priority: network not downloadable gives waiting-for-network; otherwise fewer
     * failures than retry delays gives waiting-to-retry and marks the run as a counted retry;
     * otherwise an HTTP data error. Example with three retry delays: mFailedCnt 2 retries,
     * mFailedCnt 3 fails for good.
     */
    private int getFinalStatusForHttpError(State state) {
        final DownloadableNetworkState networkState = new DownloadableNetworkState();
        final int finalStatus = networkState.getState() != DownloadableState.DOWNLOADABLE
                ? Downloads.STATUS_WAITING_FOR_NETWORK : (mRecord.mFailedCnt < mRecord.getRetries().length)
                ? Downloads.STATUS_CONNECTION_WAITING_TO_RETRY : Downloads.STATUS_DOWNLOAD_HTTP_DATA_ERROR;
        if (finalStatus == Downloads.STATUS_CONNECTION_WAITING_TO_RETRY) {
            state.mCountRetry = true;
        }
        if (finalStatus == Downloads.STATUS_DOWNLOAD_HTTP_DATA_ERROR) {
            Log.w("reached max retries for " + mRecord.mId);
        }
        return finalStatus;
    }

    /**
     * UserAgent
     *
     * @param requestUri
     *            HTTP
     * @return UserAgent
     */
    private String getUserAgent(String requestUri) {
        // A null user agent becomes an empty string so the User-Agent request property is always
        // given a string.
        String userAgent = ContextUtils.getUserAgent(requestUri);
        if (userAgent == null) {
            userAgent = "";
        }
        return userAgent;
    }

    /**
     * Handle the finished communication.
     */
    private void handleEndOfStream(State state, InnerState innerState) throws StopRequest {
        // Without a Content-Length (chunked), the received count becomes the content length. When
        // the count matches, current_bytes returns to 0 because this part is complete.
        // downloaded_file_bytes adds this part's bytes to the total of the parts finished before
        // it, which fixTotalContentLength later takes as the whole size.
        ContentValues values = new ContentValues();
        if (innerState.mHeaderContentLength == null) {
            values.put("current_bytes", innerState.mCurrentBytes);
            values.put("content_length", innerState.mCurrentBytes);
        } else if (Long.parseLong(innerState.mHeaderContentLength) == innerState.mCurrentBytes) {
            values.put("current_bytes", 0);
        }

        // A stream that ends short of the header length fails; example: Content-Length 10000 with
        // 8000 received stops with cannot-resume when no ETag exists, and otherwise with the
        // retry-or-network status from getFinalStatusForHttpError.
        if (innerState.mHeaderContentLength != null && innerState.mCurrentBytes != Long.parseLong(innerState.mHeaderContentLength)) {
            if (cannotResume(innerState)) {
                /** check Maybe it does not ResumeDownload */
                throw new StopRequest(Downloads.STATUS_DOWNLOAD_CANNOT_RESUME, "mismatched content length");
            }
            throw new StopRequest(getFinalStatusForHttpError(state), "closed socket before end of file");
        }
        // Adds this part to the sum of earlier parts; example: audio finished at 4000 bytes, then
        // video ends at 6000, so downloaded_file_bytes becomes 10000.
        state.mDownloadedFileBytes += innerState.mCurrentBytes;
        values.put("downloaded_file_bytes", state.mDownloadedFileBytes);
        mContext.getContentResolver().update(mRecord.getDownloadsUri(), values, null, null);
    }

    private void handleExceptionalStatus(State state, InnerState innerState, HttpURLConnection conn) throws RetryDownload, StopRequest {
        // Stays 0 only if getResponseCode throws, and that case leaves through the StopRequest
        // below.
        int responseCode = 0;
        try {
            responseCode = conn.getResponseCode(); // HTTP response codes acquired.
        } catch (IOException e) {
            throw new StopRequest(Downloads.STATUS_DOWNLOAD_UNKNOWN_ERROR, "failed to get the status code by IOException");
        }

        // 503 Service Unavailable, will retry later
        if (responseCode == 503) {
            // With the retry budget used up, the 503 falls through to the checks below and ends in
            // handleOtherStatus.
            if (mRecord.mFailedCnt < mRecord.getRetries().length) {

                state.mCountRetry = true;
                throw new StopRequest(Downloads.STATUS_CONNECTION_WAITING_TO_RETRY, "503 Service Unavailable, will retry later");
            }
        }
        // handleRedirect returns normally only when there is no Location header; that 3xx then
        // reaches handleOtherStatus as an unhandled redirect.
        if (HttpClient.isRedirect(responseCode)) {
            handleRedirect(state, conn, responseCode); // Redirect handler
        }

        if (innerState.mContinuingDownload) {
            if (responseCode != 206) { // If you get an HTTP status other than 206 during a continued download
                // Delete the temporary file.
                File file = new File(state.getTempFilePath());
                if (file.exists()) {
                    if (!file.delete()) {
                        Log.v("file delete failed. file=" + file);
                    }
                }
            }
        }
        // The expected code depends on the mode: 206 when resuming, 200 for a fresh request;
        // example: resuming and receiving 200 goes to handleOtherStatus and ends as cannot-resume.
        if (responseCode != (innerState.mContinuingDownload ? 206 : 200)) { // If it is not 200/206.
            handleOtherStatus(innerState, responseCode);
        }
    }

    /**
     * Handling by HTTP status.
     *
     * @param responseCode
     *            HTTP status
     */
    private void handleOtherStatus(InnerState innerState, int responseCode) throws StopRequest {
        // Codes that Downloads.isStatusError accepts become the final status as they are; the
        // other branches map the remaining codes to download-specific statuses.
        int finalStatus;
        if (Downloads.isStatusError(responseCode)) { // 1. In case of error status
            finalStatus = responseCode;
        } else if (responseCode >= 300 && responseCode < 400) { // 2. In case of redirect
            finalStatus = Downloads.STATUS_DOWNLOAD_UNHANDLED_REDIRECT;
        } else if (innerState.mContinuingDownload && responseCode == 200) { // 3. When 200 is obtained during the continued download
            finalStatus = Downloads.STATUS_DOWNLOAD_CANNOT_RESUME;
        } else {
            finalStatus = Downloads.STATUS_DOWNLOAD_UNHANDLED_HTTP_CODE;
        }
        throw new StopRequest(finalStatus, "http error " + responseCode);
    }

    /**
     * Redirect handler.
     */
    private void handleRedirect(State state, HttpURLConnection conn, int responseCode) throws RetryDownload, StopRequest {
        // mRedirectCount lives in State and is not reset between the audio and video stages, so
        // the limit counts the redirects of both parts of this run together.
        Log.v("HTTP redirect status=" + responseCode);
        // Limit the number of redirects to avoid loops.
        if (state.mRedirectCount >= Downloads.HTTP_MAX_REDIRECTS) {
            throw new StopRequest(Downloads.STATUS_DOWNLOAD_TOO_MANY_REDIRECTS, "too many redirects");
        }

        // If there is no url to be a Redirect destination, skip it.
        String location = conn.getHeaderField("Location");
        if (location == null) {
            return;
        }

        Log.v("Location=" + location);
        String newUri;
        try {
            // Create an absolute address for redirect.
            newUri = new URI(state.getRequestUri()).resolve(new URI(location)).toString();
        } catch (URISyntaxException se) {
            throw new StopRequest(Downloads.STATUS_DOWNLOAD_HTTP_DATA_ERROR, "Couldn't resolve redirect URI");
        }
        state.mRedirectCount++;
        // Stores the absolute URI in the audio or video slot for the current stage; withBaseUrl
        // returns such http(s) URIs unchanged on the next attempt.
        state.setRequestUri(newUri);
        throw new RetryDownload(); // Complete the current processing and process it again.
    }

    /**
     * Nothing is sent without a record or content id; STATUS_RUNNING causes no call at all.
     */
    private void ifNeedEndTrace(int finalStatus) {
        /*
         * for performance monitoring
         * End the trace on success, cancel it when the status is anything other than running or success.
         */
        if (mRecord == null) {
            return;
        }
        if (mRecord.mContentId == null) {
            return;
        }
        // Stop the download time trace only if the download is successful
        if (finalStatus == Downloads.STATUS_SUCCESS) {
            // Success calls cancelDownload for the content id.
            new DownloadAnalytics().cancelDownload(mRecord.mContentId);
        }
        if (finalStatus != Downloads.STATUS_RUNNING && finalStatus != Downloads.STATUS_SUCCESS) {
            Log.v("anime download time performance monitoring cancel : download status not running / success");
            new DownloadAnalytics().addDownload(mRecord.mContentId);
        }
    }

    private void makeDestinationDir() throws StopRequest {
        // Loops until the directory exists: each pass retries mkdirs, sleeps and then checks the
        // counter. Starting from N it throws on pass N+2, for example N=3 sees counter values 3,
        // 2, 1, 0 and then -1. An interrupted sleep is only logged and the loop goes on.
        File dir = new File(mRecord.mDestination);
        int counter = Downloads.MAKE_DIRECTORY_CHECK_RETRIES;
        while (!dir.exists()) {
            // Create a directory each time it is called to avoid passing through
            dir.mkdirs();
            try {
                Thread.sleep(Downloads.MAKE_DIRECTORY_CHECK_INTERVAL);
            } catch (InterruptedException e) {
                Log.w("failed. " + e);
            }
            if (counter < 0) {
                throw new StopRequest(Downloads.STATUS_DOWNLOAD_DEVICE_NOT_FOUND_ERROR, "unable to create external downloads directory " + dir.getPath());
            }
            counter--;

        }
    }

    /**
     * Received file.
     */
    private void moveFile(String orgName, String newName) {
        // orgName is the final path and newName the temp file; the temp file is opened in append
        // mode so fsync neither truncates nor loses data, then the old final file is deleted and
        // the temp file renamed onto it. Exceptions are only logged, so run() goes on to
        // fixTotalContentLength.
        FileOutputStream outputStream = null;
        try {
            // Flush the received file to disk before renaming it.
            outputStream = new FileOutputStream(newName, true);
            // Forces the written bytes to storage before the rename.
            outputStream.getFD().sync();
            File file = new File(orgName);
            if (file.exists()) {
                if (!file.delete()) {
                    Log.v("file delete failed. file=" + file);
                }
            }
            new File(newName).renameTo(file);
        } catch (Exception e) {
            Log.w("failed.", e);
        } finally {
            IOUtils.closeQuietly(outputStream);
        }
    }

    private void notifyCompleteToDB(int finalStatus, boolean countRetry) {
        // mRecord.mStatus is updated here as well as in the database so in-memory checks agree
        // with the stored row.
        ContentValues values = new ContentValues();
        mRecord.mStatus = finalStatus;
        values.put("status", finalStatus);
        values.put("last_modification", System.currentTimeMillis());

        /** Update the failure count unless the status is 600 **/
        if (finalStatus != Downloads.STATUS_SERVICE_TIMEOUT) {
            if (countRetry == false) {
                values.put("download_num_failed", 0);
            } else {
                values.put("download_num_failed", mRecord.mFailedCnt + 1);
            }
        }

        mContext.getContentResolver().update(mRecord.getDownloadsUri(), values, null, null);
    }

    /**
     * Passes the retry flag that getFinalStatusForHttpError, the 503 branch or
     * setupDestinationFile set on the state during this run.
     */
    private void notifyDownloadCompleted(int finalStatus, State state) {
        notifyCompleteToDB(finalStatus, state.mCountRetry);
    }

    private InputStream openResponseEntity(State state, HttpURLConnection conn) throws StopRequest {
        try {
            // A failure to open the body is mapped to the retry-or-network status.
            return conn.getInputStream();
        } catch (IOException e) {
            throw new StopRequest(getFinalStatusForHttpError(state), "while getting entity: " + e, e);
        }
    }

    private void processResponseHeaders(State state, InnerState innerState, HttpURLConnection conn) throws StopRequest {
        // When resuming, the size and ETag already come from the record and the temp file is
        // reopened in append mode by writeDataToDestination, so the headers are not read again.
        if (innerState.mContinuingDownload) {
            return;
        }

        readResponseHeaders(innerState, conn); // Handle the reception header
        try {
            // Opened without append, so a fresh request truncates any leftover temp file of a
            // different length.
            state.mStream = new FileOutputStream(state.getTempFilePath());
        } catch (FileNotFoundException exc) {
            throw new StopRequest(Downloads.STATUS_DOWNLOAD_FILE_ERROR, "while opening destination file: " + exc, exc);
        }
        updateDBFromHeaders(innerState);
    }

     private int readFromResponse(State state, InnerState innerState, byte[] data, InputStream entityStream) throws StopRequest {
        // -1 from read marks the end of the body for transferData.
        try {
            return entityStream.read(data);
        } catch (IOException ex) {
            // On a read failure current_bytes is saved first, then a lost network throws
            // waiting-for-network, then a part with no ETag throws cannot-resume, and anything
            // else gets the retry-or-network status.
            ContentValues values = new ContentValues();
            values.put("current_bytes", innerState.mCurrentBytes);
            mContext.getContentResolver().update(mRecord.getDownloadsUri(), values, null, null);
            checkConnectivity();
            if (cannotResume(innerState)) {
                /** check Maybe it does not ResumeDownload */
                final String message = "while reading response: " + ex + ", can't resume interrupted download with no ETag";
                throw new StopRequest(Downloads.STATUS_DOWNLOAD_CANNOT_RESUME, message, ex);
            }
            throw new StopRequest(getFinalStatusForHttpError(state), "while reading response: " + ex.getMessage(), ex);
        }
    }

    private void readResponseHeaders(InnerState innerState, HttpURLConnection conn) throws StopRequest {
        // A missing ETag leaves any earlier value in place; on a fresh request that value is null.
        final String hdrETag = conn.getHeaderField("ETag");
        if (hdrETag != null) {
            innerState.mHeaderETag = hdrETag;
        }

        String headerTransferEncoding = null;

        headerTransferEncoding = conn.getHeaderField("Transfer-Encoding");
        // When Transfer-Encoding is present the Content-Length header is not read at all, so
        // mHeaderContentLength stays null and handleEndOfStream takes the received count as the
        // length.
        if (headerTransferEncoding != null) {
            // Content-Length is ignored when Transfer-Encoding is set.
            Log.v("ignoring content-length because of transfer-encoding");
        } else {
            final String hdrContentLength = conn.getHeaderField("Content-Length");
            if (hdrContentLength != null) {
                innerState.mHeaderContentLength = hdrContentLength;
                // Also kept on the record so a later resume in setupDestinationFile can restore
                // the expected length.
                mRecord.mContentLength = Long.parseLong(innerState.mHeaderContentLength);
            }
        }
        Log.v("Content-Length: " + innerState.mHeaderContentLength);
        Log.v("ETag: " + innerState.mHeaderETag);
        Log.v("Transfer-Encoding: " + headerTransferEncoding);

        // A download is accepted only with a Content-Length or chunked encoding; example: no
        // Content-Length and Transfer-Encoding gzip gives up, while chunked is accepted.
        final boolean noSizeInfo = innerState.mHeaderContentLength == null
                && (headerTransferEncoding == null || !headerTransferEncoding.equalsIgnoreCase("chunked"));
        if (noSizeInfo) {
            throw new StopRequest(Downloads.STATUS_DOWNLOAD_HTTP_DATA_ERROR, "can't know size of download, giving up");
        }
    }

    /**
     * Record download progress in database for later retries.
     */
    private void reportProgress(InnerState innerState) {
        // Both thresholds must be passed before a database write; mTimeLastNotification starts at
        // 0, so the first write only waits for the byte step.
        final long now = System.currentTimeMillis();
        if (innerState.mCurrentBytes - innerState.mBytesNotified > Downloads.MIN_PROGRESS_STEP
            && now - innerState.mTimeLastNotification > Downloads.MIN_PROGRESS_TIME) {

            Log.v("progress : " + innerState.mCurrentBytes);

            ContentValues values = new ContentValues();
            values.put("current_bytes", innerState.mCurrentBytes);
            values.put("content_id", mRecord.mContentId);
            mContext.getContentResolver().update(mRecord.getDownloadsUri(), values, null, null);

            innerState.mBytesNotified = innerState.mCurrentBytes;
            innerState.mTimeLastNotification = now;
        }
    }

    /**
     * Reset download progress
     */
    private void resetProgress(State state) {
        // Run right after a new manifest is saved: it zeroes the per-part counters and the running
        // sum of finished parts in the database and in the state, so the audio and video stages
        // start from nothing.
        ContentValues values = new ContentValues();
        values.put("progress", Downloads.PROGRESS_MPD);
        values.put("downloaded_file_bytes", 0);
        values.put("content_length", 0);
        values.put("etag", 0);
        values.put("current_bytes", 0);
        mContext.getContentResolver().update(mRecord.getDownloadsUri(), values, null, null);
        state.mProgress = Downloads.PROGRESS_MPD;
        state.mDownloadedFileBytes = 0;
    }

    /**
     * MPD file saved.
     */
    private MpdXml saveMpd(String path) throws StopRequest, InterruptedException {
        try {
            // The manifest is fetched from the record's MPD URL each time this runs; a null
            // document, a failed save or an SSLException all end as STATUS_FAILED_GET_MPD.
            Document doc = XmlUtils.parse(mContext, mRecord.mMpdUrl);
            if (doc == null) {
                throw new StopRequest(Downloads.STATUS_FAILED_GET_MPD, "MPD file download failed.");
            }
            MpdXml mpdXml = new MpdXml(doc);
            // Keeps only the representation for the record's quality before saving, so the local
            // manifest lists the files this thread will fetch.
            mpdXml.removeOtherBandwidth(mRecord.mQuality);
            if (XmlUtils.save(doc, path)) {
                return mpdXml;
            }
            throw new StopRequest(Downloads.STATUS_FAILED_GET_MPD, "MPD file save failed.");
        } catch (SSLException e) {
            throw new StopRequest(Downloads.STATUS_FAILED_GET_MPD, "MPD file download ssl failed.");
        }
    }

    private void sendAdEventDownloadFailed() {
        mAdvertisementManager.sendEvent("download_failed", null);
    }

    private void sendAdEventDownloadSuccess() {
        mAdvertisementManager.sendEvent("download_success", null);
    }

    private void sendEvent(boolean result) {
        // Success and failure each send one analytics event and one advertisement event; the
        // failure event carries the record's error code.
        if (result) {
            AnalyticsTracker analyticsTracker = new AnalyticsTracker();
            analyticsTracker.sendSuccess(mRecord.mContentId);
            sendAdEventDownloadSuccess();
        } else {
            AnalyticsTracker analyticsTracker = new AnalyticsTracker();
            analyticsTracker.sendFailure(mRecord.getErrorCode(), mRecord.mContentId);
            sendAdEventDownloadFailed();
        }
    }

    private void sendRequest(State state, HttpURLConnection conn) throws StopRequest {
        try {
            // Connection failures get the retry-or-network status rather than a fixed error.
            conn.connect(); // HTTP Communication start
        } catch (IOException e) {
            throw new StopRequest(getFinalStatusForHttpError(state), "while trying to execute request: " + e, e);
        }
    }

    private void setupDestinationFile(State state, InnerState innerState) throws StopRequest {
        // Cases: no path does nothing; a missing or empty file starts fresh; a non-empty file
        // without an ETag is deleted together with the final file and stops with retry or
        // cannot-resume; with an ETag and a length equal to the recorded bytes the part resumes;
        // any other length starts fresh and is truncated later. Example: recorded 5000, file 5000,
        // ETag present gives Range bytes=5000- with If-Match.
        final String tempFileName = state.getTempFilePath();
        if (!TextUtils.isEmpty(tempFileName)) {
            final File file = new File(tempFileName);
            if (file.exists()) {
                long fileLength = file.length();

                Log.v("file=" + fileLength + ", meta=" + mRecord.mCurrentBytes + ", path=" + tempFileName);
                if (fileLength == 0) {
                    if (!file.delete()) {
                        // If the file size was originally 0, delete it just in case and continue processing.
                        Log.v("file delete failed. file=" + file);
                    }
                } else {
                    if (TextUtils.isEmpty(mRecord.mETag)) {
                        // Without an ETag the download cannot be resumed
                        File originalFile = new File(state.getOriginalFilePath());
                        if (!file.delete()) {
                            Log.v("file delete failed. file=" + file);
                        }
                        if (!originalFile.delete()) {
                            Log.v("file delete failed. file=" + originalFile);
                        }
                        // The retry budget decides between a counted retry and a final
                        // cannot-resume status.
                        if (mRecord.mFailedCnt < mRecord.getRetries().length) {
                            state.mCountRetry = true;
                            throw new StopRequest(Downloads.STATUS_CONNECTION_WAITING_TO_RETRY,
                                    "Trying to resume a download that can't be resumed, retry next.");
                        } else {
                            throw new StopRequest(Downloads.STATUS_DOWNLOAD_CANNOT_RESUME,
                                    "Trying to resume a download that can't be resumed, retry over.");
                        }

                    } else {
                        if (mRecord.mCurrentBytes == fileLength) {
                            // File size matches the recorded progress: resume by appending to the file.
                            try {
                                state.mStream = new FileOutputStream(tempFileName, true);
                            } catch (FileNotFoundException exc) {
                                throw new StopRequest(Downloads.STATUS_DOWNLOAD_FILE_ERROR, "can't open while opening destination for resuming: " + exc, exc);
                            }
                            innerState.mCurrentBytes = (int) fileLength;
                            // -1 on the record means no length is known, so the header length
                            // stays null and handleEndOfStream uses the received count.
                            if (mRecord.mContentLength != -1) {
                                innerState.mHeaderContentLength = Long.toString(mRecord.mContentLength);
                            }
                            innerState.mHeaderETag = mRecord.mETag;
                            innerState.mContinuingDownload = true;
                        } else {
                            Log.w("restart downloading, but file replaced.");
                        }
                    }
                }
            } else {
                Log.w("restart downloading, but file not found.");
            }
        }

        // The append stream opened for resuming is closed here; writeDataToDestination reopens the
        // file in append mode on the first write, so opening it here only checks early that the
        // file can be opened.
        if (state.mStream != null) {
            closeDestination(state);
        }
    }

    private void setupRequestHeaders(InnerState innerState, HttpURLConnection conn) {
        // Only a resumed request sends Range and If-Match; a fresh request asks for the whole
        // file.
        if (innerState.mContinuingDownload) {
            if (innerState.mHeaderETag != null) {
                conn.addRequestProperty("If-Match", innerState.mHeaderETag);
            }
            Log.v("header bytes=" + innerState.mCurrentBytes + "-");
            conn.addRequestProperty("Range", "bytes=" + innerState.mCurrentBytes + "-");
        }
    }

    /**
     * Received file.
     */
    private void syncDestination(State state) {
        // Each pair is moved from its temp path to its final path: manifest, audio, then video.
        moveFile(state.mOriginalFilePathMpd, state.mTempFilePathMpd);
        moveFile(state.mOriginalFilePathAudio, state.mTempFilePathAudio);
        moveFile(state.mOriginalFilePathVideo, state.mTempFilePathVideo);
    }

    private void taskDownload(State state) throws StopRequest {
        // Each call fetches the part for the current stage in State.mProgress.
        updateStatus(Downloads.STATUS_RUNNING);

        // Repeat the request while a redirect asks for a retry.
        boolean retry = false;
        // Each pass builds a new connection; a RetryDownload from a redirect sets retry, and
        // continue jumps to the loop condition, so the next pass uses the new URI. A normal finish
        // breaks out, and every other failure leaves as a StopRequest.
        do {
            HttpURLConnection conn = null;
            try {
                Log.v("Initiating request for download. id=" + mRecord.mId + ", uri=[" + state.getRequestUri() + "]");
                // Clears the process-wide default cookie handler so the connection manages no
                // cookies itself; the Cookie header is set explicitly from CookieHelper below.
                CookieHandler.setDefault(null);
                URL url = new URL(state.getRequestUri());


                OcspCertificateVerifier ocspCertificateVerifier = new OcspCertificateVerifier();
                final String requestUri = state.getRequestUri();
                if (requestUri == null) {
                    Log.w("url is null");
                    throw new MalformedURLException("url string null");
                }


                // isSslError runs the certificate check, and its result is read through
                // getMOcspCode; the four codes handled here become SSL statuses that carry the URL
                // for the SSL analytics event in run(), and any other code lets the request go
                // ahead.
                ocspCertificateVerifier.isSslError(new URLWrapper(requestUri));
                final int mOcspCode = ocspCertificateVerifier.getMOcspCode();
                if (mOcspCode == 1) {
                    Log.e("ssl error. status=STATUS_REVOKED, url=[" + url + "]");
                    throw new StopRequest(Downloads.STATUS_SSL_REVOKED,
                            "ssl check Library error. status:" + mOcspCode, Objects.toString(url));
                } else if (mOcspCode == 2) {
                    Log.e("ssl error. status=STATUS_UNKNOWN, url=[" + url + "]");
                    throw new StopRequest(Downloads.STATUS_SSL_UNKNOWN,
                            "ssl check Library error. status:" + mOcspCode, Objects.toString(url));
                } else if (mOcspCode == 91) {
                    Log.e("ssl error. OCSP_PARAMETER_EXCEPTION, url=[" + url + "]");
                    throw new StopRequest(Downloads.STATUS_SSL_PARAMETER_EXCEPTION,
                            "ssl check Library exception", Objects.toString(url));
                } else if (mOcspCode == 93) {
                    Log.e("ssl error. OCSP_RESPONSE_EXCEPTION, url=[" + url + "]");
                    throw new StopRequest(Downloads.STATUS_SSL_RESPONSE_EXCEPTION,
                            "ssl check Library exception", Objects.toString(url));
                }

                // Redirects are turned off so handleRedirect can count them, resolve them and
                // store the new URI in State.
                conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                conn.setInstanceFollowRedirects(false);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.setConnectTimeout(Downloads.HTTP_TIMEOUT);
                // Both timeouts use the same Downloads value, so a stalled read fails in
                // readFromResponse instead of blocking the loop.
                conn.setReadTimeout(Downloads.HTTP_TIMEOUT);
                conn.setRequestProperty("User-Agent", getUserAgent(state.getRequestUri()));
                String cookieValue = CookieHelper.getCookie(url.toString());
                if (!TextUtils.isEmpty(cookieValue)) {
                    conn.setRequestProperty("Cookie", cookieValue);
                }
                try {
                    executeDownload(state, conn);
                    retry = false;
                    break;
                } catch (RetryDownload exc) {
                    retry = true;
                    Log.v("download retry.", exc);
                    continue;
                }

            } catch (MalformedURLException exc) {
                // A malformed or null URL is mapped through the retry-or-network logic like other
                // connection failures.
                throw new StopRequest(getFinalStatusForHttpError(state), "request url is malformed " + exc, exc);
            } catch (IOException exc) {
                throw new StopRequest(getFinalStatusForHttpError(state), "while trying to execute request: " + exc, exc);
            } finally {
                // The finally block disconnects even when a redirect retry or a StopRequest leaves
                // this pass; any exception from disconnect is dropped.
                if (conn != null) {
                    try { conn.disconnect(); } catch (Exception ignored) {}
                }
            }
        } while (retry);
    }

    private void transferData(State state, InnerState innerState, byte[] data, InputStream entityStream) throws StopRequest {
        // Each pass, in order: foreground-service restriction, network-change flag, read, pause or
        // cancel check, end of stream, a second pause or cancel check before writing, write, count
        // and progress report.
        for (;;) {
            // Forcibly stop because no processing can be executed during startService()
            if (null != mForegroundServiceEnabler && mForegroundServiceEnabler.isRestricted()) {
                throw new StopRequest(Downloads.STATUS_DOWNLOAD_CANNOT_START_SERVICE_FOR_BG, "ForegroundServiceStartNotAllowedException happened");
            }

            // Stop when the network has changed during the download.
            if (downloadStopOnNetworkChanges) {
                // Progress is saved before stopping so the file length and current_bytes match
                // when the download restarts.
                ContentValues values = new ContentValues();
                values.put("current_bytes", innerState.mCurrentBytes);
                mContext.getContentResolver().update(mRecord.getDownloadsUri(), values, null, null);

                // Forced Stop. You can try the download again by the network.
                final StopRequest forceStop = new StopRequest(Downloads.STATUS_WAITING_FOR_NETWORK,
                        "network connection unavailable.");

                // The flag is cleared before throwing so a later transfer on this thread does not
                // stop at once.
                this.downloadStopOnNetworkChanges = false;

                throw forceStop;
            }

            // The pause and cancel check follows the read, so a pause issued during a blocking
            // read takes effect once that read returns.
            int bytesRead = readFromResponse(state, innerState, data, entityStream); // HTTP Communication (read)
            checkPausedOrCanceled(innerState); // During download, check for pause or cancel

            if (bytesRead == -1) { // Communication completed process
                handleEndOfStream(state, innerState); // Exception to disconnection may occur.
                return;
            }

            checkPausedOrCanceled(innerState); // Check again before writing.

            state.mGotData = true;
            writeDataToDestination(state, data, bytesRead); // File output
            // The count is raised only after a successful write, so current_bytes never counts
            // bytes that are not in the file.
            innerState.mCurrentBytes += bytesRead;
            reportProgress(innerState); // Progress output to db
        }
    }

    private void updateDBFromHeaders(InnerState innerState) {
        ContentValues values = new ContentValues();
        // An absent ETag leaves the stored one in place; content_length is written even when null,
        // as it is for chunked responses.
        if (innerState.mHeaderETag != null) {
            values.put("etag", innerState.mHeaderETag);
        }
        values.put("content_length", innerState.mHeaderContentLength);
        mContext.getContentResolver().update(mRecord.getDownloadsUri(), values, null, null);
    }

    private void updateProgress(int progress, State state) {
        // Only a real stage change writes anything; clearing content_length, etag and
        // current_bytes keeps the new part from resuming against the previous part's values.
        if (mRecord.mProgress != progress) {
            mRecord.mProgress = progress;

            ContentValues values = new ContentValues();
            values.put("progress", progress);
            values.put("content_length", 0);
            values.put("etag", 0);
            values.put("current_bytes", 0);

            mContext.getContentResolver().update(mRecord.getDownloadsUri(), values, null, null);
            state.mProgress = progress;
        }
    }

    private void updateStatus(int status) {
        // Writes only on a change, so repeated calls for the audio and video stages cost one
        // database update at most.
        if (mRecord.mStatus != status) {
            mRecord.mStatus = status;
            ContentValues values = new ContentValues();
            values.put("status", status);
            mContext.getContentResolver().update(mRecord.getDownloadsUri(), values, null, null);
        }
    }

    private void writeDataToDestination(State state, byte[] data, int bytesRead) throws StopRequest {
        // The temp file is reopened in append mode when needed and closed after every chunk, so no
        // stream stays open between reads.
        try {
            if (state.mStream == null) {
                state.mStream = new FileOutputStream(state.getTempFilePath(), true);
            }
            state.mStream.write(data, 0, bytesRead);
            closeDestination(state);
        } catch (IOException ex) {
            // Errors are classified in order: unmounted media gives device-not-found, free space
            // smaller than this chunk gives insufficient-space, and anything else gives a file
            // error.
            final DeviceStorage storage = DeviceStorage.INSTANCE;
            if (!storage.isExternalMediaMounted()) {
                throw new StopRequest(Downloads.STATUS_DOWNLOAD_DEVICE_NOT_FOUND_ERROR, "external media not mounted while writing destination file");
            }

            if (storage.getAvailableBytes(mRecord.mDestination) < bytesRead) {
                throw new StopRequest(Downloads.STATUS_DOWNLOAD_INSUFFICIENT_SPACE_ERROR, "insufficient space while writing destination file", ex);
            }
            throw new StopRequest(Downloads.STATUS_DOWNLOAD_FILE_ERROR, "while writing destination file: " + ex, ex);
        }
    }

    /**
     * Only sets the flag; transferData acts on it at the start of its next pass, before the next
     * read.
     */
    @Override
    public void downloadStopOnNetworkChanges() {
        // Stop when the network changes are detected in the middle of downloading
        this.downloadStopOnNetworkChanges = true;
    }

    @Override
    public void run() {
        // Every exit goes through the finally block, which stores the final status, fires events,
        // cleans up and clears mHasActiveThread.
        Log.v("download thread start : contentId = " + mRecord.mContentId);
        // Super low background priority
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        final State state = new State(mRecord);
        // Registered for the whole run and removed in the finally block, so network changes only
        // affect this thread while it runs.
        DownloadNetworkManager downloadNetworkManager = DownloadNetworkManager.Companion.getShared();
        if (null != downloadNetworkManager) {
            downloadNetworkManager.setChangeDownloadAllowedOnlyWifiSettingListener(this);
        }
        PowerManager.WakeLock wakeLock = null;
        // Stays at unknown error unless the run succeeds or a StopRequest supplies a status; any
        // other Throwable keeps this value.
        int finalStatus = Downloads.STATUS_DOWNLOAD_UNKNOWN_ERROR;
        try {
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                // A partial wake lock keeps the CPU running with the screen off during the
                // transfer; it is released in the finally block.
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myapp:animestore");
                wakeLock.acquire();
            }

            checkConnectivity();
            makeDestinationDir();

            MpdXml mpdXml = null;
            File mpdFile = new File(state.mTempFilePathMpd);
            // The manifest is fetched again when the temp manifest is missing or the stage is
            // still MPD; otherwise the saved manifest is parsed, and a parse failure ends as MPD
            // file not found.
            if (!mpdFile.exists() || mRecord.mProgress == Downloads.PROGRESS_MPD) {
                updateProgress(Downloads.PROGRESS_MPD, state);

                // Both images are preloaded only on the manifest stage, so a resumed run at the
                // audio or video stage skips them.
                ImageLoader.getInstance().preload(mContext, mRecord.mSeriesId, mRecord.getKeyVisualUrl());
                ImageLoader.getInstance().preload(mContext, mRecord.mContentId, mRecord.getEpisodeVisualUrl());

                mpdXml = saveMpd(state.mTempFilePathMpd);

                resetProgress(state);
            } else {
                Document doc = XmlUtils.parse(mpdFile);
                if (doc != null) {
                    mpdXml = new MpdXml(doc);
                }
            }
            if (mpdXml == null) {
                throw new StopRequest(Downloads.STATUS_FAILED_GET_MPD, "MPD file not found.");
            }

            // These are names taken from the manifest by MIME type; State.withBaseUrl prefixes the
            // manifest's base URL when a request is built.
            state.mRequestUriVideo = mpdXml.getFileName("video/mp4");
            state.mRequestUriAudio = mpdXml.getFileName("audio/mp4");

            // Audio (progress 1)
            if (mRecord.mProgress <= Downloads.PROGRESS_AUDIO) {
                updateProgress(Downloads.PROGRESS_AUDIO, state);
                taskDownload(state);
                // The manifest's audio entry is pointed at the record's local file name and saved
                // again, so the saved manifest refers to the downloaded file; the in-memory
                // failure count is then reset so the video part starts with a full retry budget.
                mpdXml.renameBaseUrl("audio/mp4", mRecord.getFileName());
                XmlUtils.save(mpdXml.getDocument(), state.mTempFilePathMpd);
                updateProgress(Downloads.PROGRESS_VIDEO, state);
                mRecord.mFailedCnt = 0;
            }

            // Video (progress 2)
            if (mRecord.mProgress <= Downloads.PROGRESS_VIDEO) {
                updateProgress(Downloads.PROGRESS_VIDEO, state);
                taskDownload(state);
                // Same as for audio: the video entry is renamed and the manifest saved before the
                // stage moves to finish.
                mpdXml.renameBaseUrl("video/mp4", mRecord.getFileName());
                XmlUtils.save(mpdXml.getDocument(), state.mTempFilePathMpd);
                updateProgress(Downloads.PROGRESS_FINISH, state);
            }

            // Check the existence of the downloaded file
            if (!checkDownloadedFile(state)) {
                throw new StopRequest(Downloads.STATUS_DOWNLOAD_FILE_ERROR, "Download file is not exist.");
            }

            // Completion process: move the downloaded files into place while holding the content sync lock.
            final Object syncLock = ContentSyncThread.getLockObject();
            synchronized (syncLock) {
                syncDestination(state);
                fixTotalContentLength();
                createContentsData();
                finalStatus = Downloads.STATUS_SUCCESS;
            }

        } catch (StopRequest error) {
            Log.w("Aborting request for download " + mRecord.mId
                    + " [" + error.mFinalStatus + "] : " + error.getMessage()
                    , error);

            // For statuses that Downloads.isStatusStartedThread accepts, a device in doze mode
            // turns the status into STATUS_DOWNLOAD_IN_DOZE, so the stored status shows that doze
            // stopped the download.
            if (Downloads.isStatusStartedThread(error.mFinalStatus)) {
                // If the device is in doze mode, change the final status to 413.
                PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                if (pm != null && pm.isDeviceIdleMode()) {
                    Log.w("Change the status from [" + error.mFinalStatus
                            + "] to [413] because DOZE mode. : ", error);
                    error.mFinalStatus = Downloads.STATUS_DOWNLOAD_IN_DOZE;
                }
            }

            // Only SSL statuses send the extra event, with the URL given by the SSL StopRequest
            // constructors.
            if (Downloads.isSslError(error.mFinalStatus)){
                new AnalyticsTracker().sendSslError(error.mFinalStatus, error.mSslErrorUrl);
            }

            finalStatus = error.mFinalStatus;
        } catch (Throwable error) {
            Log.w("failed. " + error);
        } finally {
            if (wakeLock != null) {
                wakeLock.release();
            }

            if (null != downloadNetworkManager) {
                downloadNetworkManager.clearChangeDownloadAllowedOnlyWifiSettingListener(this);
            }

            // Set before the events and cleanup below so they see the final status on the record.
            mRecord.mStatus = finalStatus;

            // Pause, cancel and service timeout send no success or failure events.
            if (!Downloads.isStatusPause(finalStatus) && !Downloads.isStatusCanceled(finalStatus)
                    && !Downloads.isStatusServiceTimeout(finalStatus)) {
                sendEvent(finalStatus == Downloads.STATUS_SUCCESS);
            }

            // Order matters: the trace call, then cleanup (which deletes the part files on error
            // statuses), then the database status and failure count.
            ifNeedEndTrace(finalStatus);
            cleanupDestination(finalStatus, state);
            notifyDownloadCompleted(finalStatus, state);

            // Cleared last, after the database write, marking the record as run and free for a new
            // thread.
            mRecord.mHasActiveThread = false;
            mRecord.mExecutedThread = true;
            Log.v("finalStatus=" + finalStatus);
            Log.v("download thread end");
        }
    }


    /**
     * Extends Throwable, not Exception, so it must be caught by name; run() catches it, and
     * mFinalStatus can be rewritten there for doze mode.
     */
    public static class StopRequest extends Throwable {

        /** Final download status */
        private int mFinalStatus;

        /** Error Url for SSL */
        private String mSslErrorUrl;

        /**
         * Constructing a waiting-for-network request already asks the network manager to restart
         * on a network change, even before it is thrown.
         */
        public StopRequest(int finalStatus, String message) {
            super(message);
            mFinalStatus = finalStatus;

            // Restart the download when the network changes.
            if (finalStatus == Downloads.STATUS_WAITING_FOR_NETWORK) {
                DownloadNetworkManager downloadNetworkManager = DownloadNetworkManager.Companion.getShared();
                if (null != downloadNetworkManager) {
                    downloadNetworkManager.restartDownloadWhenNetworkChanges();
                }
            }
        }

        /**
         * Same restart side effect as the two-argument constructor, and it keeps the cause.
         */
        public StopRequest(int finalStatus, String message, Throwable throwable) {
            super(message, throwable);
            mFinalStatus = finalStatus;
            // Restart the download when the network changes.
            if (finalStatus == Downloads.STATUS_WAITING_FOR_NETWORK) {
                DownloadNetworkManager downloadNetworkManager = DownloadNetworkManager.Companion.getShared();
                if (null != downloadNetworkManager) {
                    downloadNetworkManager.restartDownloadWhenNetworkChanges();
                }
            }

        }

        /**
         * Used by the certificate checks in taskDownload so run() can report the failing URL.
         */
        public StopRequest(int finalStatus, String message, String sslErrorUrl) {
            this(finalStatus, message);
            this.mSslErrorUrl = sslErrorUrl;
        }

        public StopRequest(int finalStatus, String message, Throwable throwable, String sslErrorUrl) {
            this(finalStatus, message, throwable);
            this.mSslErrorUrl = sslErrorUrl;
        }
    }

    /**
     * Per-request state: a new instance is made for each attempt in executeDownload, including
     * retries after a redirect.
     */
    public static class InnerState {
        /**
         * Bytes of the current part in the temp file, including bytes already there when resuming.
         */
        private long mCurrentBytes = 0;

        /**
         * Sent in If-Match when resuming and used by cannotResume to decide whether a partial part
         * can be kept.
         */
        private String mHeaderETag;

        /**
         * True only when setupDestinationFile reopened an existing temp file whose length matched
         * the recorded bytes.
         */
        private boolean mContinuingDownload = false;

        /**
         * Kept as the header string; null means chunked or unknown, which handleEndOfStream treats
         * as the received count.
         */
        private String mHeaderContentLength;

        /**
         * Byte count and time of the last progress write, used by reportProgress to space out
         * database updates.
         */
        private long mBytesNotified = 0;

        private long mTimeLastNotification = 0;

        private InnerState() {
        }
    }

    /**
     * Thrown by handleRedirect after the new URI is stored; taskDownload catches it and repeats
     * the request.
     */
    public static class RetryDownload extends Throwable {
        private RetryDownload() {
        }
    }

    /**
     * Per-run state shared by the audio and video stages; mProgress selects which request URI and
     * temp path the helpers use.
     */
    public static class State {
        final String mContentId;

        /**
         * The MPD URL is the source of mDownloadBaseUrl; the manifest itself is fetched from the
         * record's URL in saveMpd.
         */
        final String mRequestUriMpd;

        String mRequestUriVideo;

        String mRequestUriAudio;

        private final String mDownloadBaseUrl;

        final String mOriginalFilePathMpd;

        String mTempFilePathMpd;

        final String mOriginalFilePathVideo;

        String mTempFilePathVideo;

        final String mOriginalFilePathAudio;

        String mTempFilePathAudio;

        int mProgress;

        /** Bytes of the parts already finished, as stored when this thread started. */
        long mDownloadedFileBytes;

        boolean mCountRetry = false;
        int mRedirectCount = 0;
        /**
         * Open output stream for the current part, or null between chunks, because
         * writeDataToDestination closes it after each write.
         */
        FileOutputStream mStream;

        /**
         * Download data received
         */
        boolean mGotData = false;

        public State(DownloadRecord record) {
            mContentId = record.mContentId;
            mRequestUriMpd = record.mMpdUrl;
            mDownloadBaseUrl = mRequestUriMpd.replaceAll("\\d+\\.mpd$", "");
            mProgress = record.mProgress;
            mDownloadedFileBytes = record.mDownloadedFileBytes;

            // Indices 0, 1 and 2 give the manifest, audio and video paths; a temp name is made
            // only for a non-empty path, otherwise that temp path stays null.
            mOriginalFilePathMpd = record.getFilePath(0);
            if (!TextUtils.isEmpty(mOriginalFilePathMpd)) {
                mTempFilePathMpd = record.makeTempFilename(mOriginalFilePathMpd);
            }

            mOriginalFilePathAudio = record.getFilePath(1);
            if (!TextUtils.isEmpty(mOriginalFilePathAudio)) {
                mTempFilePathAudio = record.makeTempFilename(mOriginalFilePathAudio);
            }

            mOriginalFilePathVideo = record.getFilePath(2);
            if (!TextUtils.isEmpty(mOriginalFilePathVideo)) {
                mTempFilePathVideo = record.makeTempFilename(mOriginalFilePathVideo);
            }
        }

        private String getRequestUri() {
            // Only the audio and video stages have a request URI; any other stage returns null,
            // which taskDownload rejects as a malformed URL.
            switch (mProgress) {
                case Downloads.PROGRESS_AUDIO:
                    return withBaseUrl(mRequestUriAudio);
                case Downloads.PROGRESS_VIDEO:
                    return withBaseUrl(mRequestUriVideo);
            }
            return null;
        }

        /**
         * An absolute http(s) URI set by a redirect is used as is; a file name gets the base URL.
         */
        private String withBaseUrl(String name) {
            // Absolute http(s) URIs come from redirects, which setRequestUri stores; a plain name
            // from the manifest is appended to the base URL.
            if (name != null && (name.startsWith("http://") || name.startsWith("https://"))) {
                return name;
            }
            return mDownloadBaseUrl + name;
        }

        private void setRequestUri(String requestUri) {
            // Stages other than audio and video ignore the new URI.
            switch (mProgress) {
                case Downloads.PROGRESS_AUDIO:
                    mRequestUriAudio = requestUri;
                    break;
                case Downloads.PROGRESS_VIDEO:
                    mRequestUriVideo = requestUri;
                    break;
            }
        }

        private String getTempFilePath() {
            return getTempFilePath(mProgress);
        }

        private String getTempFilePath(int index) {
            // An unknown stage returns null, which setupDestinationFile treats like an empty path.
            switch (index) {
                case Downloads.PROGRESS_MPD: return mTempFilePathMpd;
                case Downloads.PROGRESS_AUDIO: return mTempFilePathAudio;
                case Downloads.PROGRESS_VIDEO: return mTempFilePathVideo;
            }
            return null;
        }

        private String getOriginalFilePath() {
            return getOriginalFilePath(mProgress);
        }

        private String getOriginalFilePath(int index) {
            // Mirrors getTempFilePath for the final paths; setupDestinationFile uses it to delete
            // the final file of a part that cannot be resumed.
            switch (index) {
                case Downloads.PROGRESS_MPD: return mOriginalFilePathMpd;
                case Downloads.PROGRESS_AUDIO: return mOriginalFilePathAudio;
                case Downloads.PROGRESS_VIDEO: return mOriginalFilePathVideo;
            }
            return null;
        }

    }

}
