/*
 * Obtains DRM licenses for episodes through the player library: single streaming or download
 * requests, locally stored episodes, and batches of content ids. The list path asks the
 * license-meta endpoint for per-episode data, writes it into the Contents, Downloads, series and
 * resume stores, and then runs the per-episode path for each entry. The per-episode path loads the
 * MPD, reads its key id, and fetches custom data holding a token and an expiration date. It then
 * calls MediaPlayer.acquireLicense and blocks on a CountDownLatch until the player callback
 * finishes, so every overload runs synchronously on its calling thread. Results and failures
 * travel as LicenseResult objects, which are both passed to listeners and thrown, and finish()
 * stops any later per-episode acquisitions.
 */
package com.ixvano.android.danimeapp.drm;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.common.collect.Lists;
import com.ixvano.android.danimeapp.AccessPoint;
import com.ixvano.android.danimeapp.MyApplication;
import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.activity.StoreActivity;
import com.ixvano.android.danimeapp.contents.Contents;
import com.ixvano.android.danimeapp.contents.MpdXml;
import com.ixvano.android.danimeapp.contents.ResumeRecord;
import com.ixvano.android.danimeapp.contents.SeriesDataUpdater;
import com.ixvano.android.danimeapp.downloads.Downloads;
import com.ixvano.android.danimeapp.analytics.FADispatcher;
import com.ixvano.android.danimeapp.http.HttpClient;
import com.ixvano.android.danimeapp.log.Log;
import com.ixvano.android.danimeapp.network.Network;
import com.ixvano.android.danimeapp.util.ContextUtils;
import com.ixvano.android.danimeapp.util.JSONObjectEx;
import com.ixvano.android.danimeapp.util.MiscUtils;
import com.ixvano.android.danimeapp.util.OcspUtils;
import com.ixvano.android.danimeapp.util.XmlUtils;

import ini.dcm.mediaplayer.MediaPlayer;
import ini.dcm.mediaplayer.PlayerConfiguration;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.AnalyticsEvent;
import unnamed.CrashlyticsTraceLog;
import unnamed.ErrorCategory3;
import unnamed.ErrorDomain;
import unnamed.ErrorMessage2;
import unnamed.ErrorReason2;
import unnamed.ImageLoader;
import unnamed.OperatingModeHolder;

/**
 * NeoLicenseManager.
 *
 */
public class NeoLicenseManager extends LicenseManager {
    /**
     * Acquisition modes; the number is sent as the mode query parameter of the license-meta
     * request, and it also selects how the MPD is loaded: from its URL for streaming and download,
     * from a local file with a server fallback otherwise.
     */
    private static final int MODE_LOCAL = 0;
    private static final int MODE_BATCH = 1;
    private static final int MODE_STREAMING = 2;
    private static final int MODE_DOWNLOAD = 3;

    /**
     * Values of resultCode in the license-meta JSON; "0" carries content entries and "1" carries a
     * login redirect URL. showToast also compares RESULT_OK with a result's error code.
     */
    private static final String RESULT_OK = "0";
    private static final String RESULT_NG = "1";

    /**
     * DRM scheme identifiers passed to MediaPlayer.acquireLicense; the acquiring overload picks
     * one per call from OperatingModeHolder.
     */
    private static final UUID LICENSE_UUID_WIDEVINE =
            new UUID(-1301668207276963122L, -6645017420763422227L);
    private static final UUID LICENSE_UUID_PLAYREADY =
            new UUID(-7348484286925749626L, -6083546864340672619L);

    private final Context mContext;

    /**
     * Batch counters, reset at the start of each batch and updated from the listener that the list
     * overload of acquireLicense calls once per episode.
     */
    private int mSuccessCount = 0;
    private int mTotalCount = 0;

    /**
     * Set by finish(); each per-episode acquisition checks it before starting and reports 466
     * instead, but acquisitions already running are not interrupted.
     */
    private boolean mForceFinish;
    /**
     * Result slot for the blocking execute(Request); the listener fills it before acquireLicense
     * returns.
     */
    private LicenseResult mLicenseResult;
    /**
     * Collects one entry per player license callback with its status and response.
     */
    private final CrashlyticsTraceLog mEventTraceLogCrashlytics = new CrashlyticsTraceLog();

    /**
     * constructor.
     *
     * @param context context
     */
    public NeoLicenseManager(final Context context) {
        mContext = context;
    }

    /**
     * Acquires licenses for every listed content on a background thread and reports one summary
     * through notifyBatchLicenseComplete. A redirect instead opens the login screen without any
     * summary. mIsBatchRunning stays true until a terminal outcome has been reported.
     */
    @Override
    public void executeBatch(@NonNull final List<String> contentIds) {
        // ルート端末の場合、処理をスキップ
        if (MiscUtils.isRooted()) {
            // Rooted devices get 467 synchronously on the caller's thread, and mIsBatchRunning is
            // never set.
            notifyBatchLicenseComplete(new LicenseResult(467));
            return;
        }

        mIsBatchRunning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Inside the Runnable, this is the anonymous Runnable itself, so this lock is
                // separate from the manager-level lock taken by execute(Request).
                synchronized (this) {
                    if (contentIds == null || contentIds.isEmpty()) {
                        notifyBatchLicenseComplete(new LicenseResult(HttpURLConnection.HTTP_OK,
                                0, 0, false));
                        mIsBatchRunning = false;
                        return;
                    }

                    // Counters live on the manager, so they are cleared here before each batch
                    // starts counting.
                    mSuccessCount = 0;
                    mTotalCount = 0;

                    // The listener runs once per returned meta entry, or once with the thrown
                    // failure. Returning from it only ends that callback; the loop over the
                    // remaining entries continues.
                    acquireLicense(MODE_BATCH, contentIds, new OnLicenseCompleteListener() {
                        @Override
                        public void onComplete(final LicenseResult result) {
                            // Each per-episode result carries the size of the server's meta list,
                            // so after the first callback this holds how many entries the server
                            // actually returned.
                            mTotalCount = result.mTotalCount;
                            if (result.isOK()) {
                                mSuccessCount++;
                            } else if (!TextUtils.isEmpty(result.mRedirectUrl)) {
                                showLoginView(result.mRedirectUrl);
                                mIsBatchRunning = false;
                                return;
                            } else if (result.isSSLError() || mTotalCount <= 0) {
                                notifyBatchLicenseComplete(result);
                                mIsBatchRunning = false;
                                return;
                            }
                        }
                    });

                    // Only reached with the flag still set when no terminal case fired. The last
                    // argument flags shrinkage. Example: 5 ids requested, 3 entries returned and 2
                    // licensed gives LicenseResult(200, 3, 2, true).
                    if (mIsBatchRunning) {
                        notifyBatchLicenseComplete(new LicenseResult(HttpURLConnection.HTTP_OK,
                                mTotalCount, mSuccessCount, mTotalCount < contentIds.size()));
                        mIsBatchRunning = false;
                    }
                }
            }
        }).start();
    }

    /**
     * Blocking single-content acquisition in download mode. The per-episode overload waits on its
     * latch, so the listener has already stored the outcome when the call returns.
     */
    @Override
    public LicenseResult execute(final Request request) {
        // ルート端末の場合、処理をスキップ
        synchronized (this) {
            if (MiscUtils.isRooted()) {
                return new LicenseResult(467);
            }
            // Preset to the generic license failure code. It is returned unchanged if the wait on
            // the latch is interrupted before any result is stored.
            mLicenseResult = new LicenseResult(465);
            acquireLicense(MODE_DOWNLOAD,
                    request.mContentId,
                    request.mMpdUrl,
                    request.mLicenseUrl,
                    request.mCustomDataUrl,
                    request.mOneTimeKey,
                    new OnLicenseCompleteListener() {
                        @Override
                        public void onComplete(final LicenseResult result) {
                            mLicenseResult = result;
                        }
                    });
            // Returned while the manager lock is still held; concurrent callers of this method run
            // one after another.
            return mLicenseResult;
        }
    }

    /**
     * Asynchronous single-content acquisition. A request without an MPD URL is treated as a
     * finished download and goes through the list path; otherwise it streams with the request's
     * own URLs.
     */
    @Override
    public void execute(@NonNull final Request request, @NonNull final OnLicenseCompleteListener listener) {
        // ルート端末の場合、処理をスキップ
        if (MiscUtils.isRooted()) {
            // The rooted-device result is delivered on the caller's thread before any worker
            // thread is started.
            listener.onComplete(new LicenseResult(467));
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Local playback wraps the id in a one-element list, so the server's meta data is
                // refreshed and stored before the license is fetched.
                if (request.mMpdUrl == null) {
                    // ダウンロードが完了したコンテンツの再生
                    acquireLicense(MODE_LOCAL, Lists.newArrayList(request.mContentId),
                            new OnLicenseCompleteListener() {
                        @Override
                        public void onComplete(final LicenseResult result) {
                            // On a redirect the caller's listener is never invoked; only the login
                            // screen is opened.
                            if (!TextUtils.isEmpty(result.mRedirectUrl)) {
                                showLoginView(result.mRedirectUrl);
                            } else {
                                listener.onComplete(result);
                            }
                        }
                    });
                } else {
                    // ストリーミング再生
                    acquireLicense(MODE_STREAMING, request.mContentId, request.mMpdUrl,
                            request.mLicenseUrl, request.mCustomDataUrl, request.mOneTimeKey, listener);
                }
            }
        }).start();
    }

    /**
     * Runs the list flow: fetch meta data for all ids, store each entry, preload its images, then
     * license it from the local MPD path. A LicenseResult thrown by the meta request is passed
     * straight to the listener.
     */
    private void acquireLicense(final int mode,
                                final List<String> contentIds,
                                final OnLicenseCompleteListener listener) {
        try {
            // Throws on HTTP, SSL, JSON or result-code failures, so when the loop runs every entry
            // is a successfully parsed server record.
            final LicenseMetaList metaList = requestLicenseMetaInfo(mode, contentIds);
            for (final LicenseMetaData data : metaList.licenseMetaList) {
                updateMetaData(data);
                // The key visual is cached under the series id derived from the content id, and
                // the episode visual under the content id itself.
                if (data.mKeyVisualUrl != null) {
                    ImageLoader.getInstance().preload(mContext, MiscUtils.toSeriesId(data.mContentId),
                            data.mKeyVisualUrl);
                }
                if (data.mEpisodeVisualUrl != null) {
                    ImageLoader.getInstance().preload(mContext, data.mContentId, data.mEpisodeVisualUrl);
                }
                // Passes a local file path as the MPD location; the per-episode overload falls
                // back to the server MPD URL when this file does not exist.
                final String mpdPath = ContextUtils.getMpdFilePath(mContext, data.mContentId).getAbsolutePath();
                acquireLicense(mode, data.mContentId, mpdPath, data.mLicenseUrl, data.mCustomDataUrl,
                        data.mOneTimeKey, new OnLicenseCompleteListener() {
                            @Override
                            public void onComplete(final LicenseResult result) {
                                // Each per-episode result is tagged with its entry's display data
                                // and the total entry count before it is forwarded.
                                if (listener != null) {
                                    result.updatedData = createUpdateContentInfo(data);
                                    result.mTotalCount = metaList.licenseMetaList.size();
                                    listener.onComplete(result);
                                }
                            }
                        });
            }
        } catch (final LicenseResult result) {
            listener.onComplete(result);
        }
    }

    /**
     * Validates network and finish state, loads the MPD, extracts its key id, then hands off to
     * the acquiring overload and waits on the latch. This makes the call synchronous even though
     * the player reports through a callback.
     */
    private void acquireLicense(final int mode,
                                final String contentIds,
                                final String mpdUrl,
                                final String licenseUrl,
                                final String customDataUrl,
                                final String oneTimeKey,
                                @NonNull final OnLicenseCompleteListener listener) {
        // A single count: the acquiring overload counts it down once, including after an internal
        // retry, because a retrying callback returns early and leaves the countdown to the retry's
        // own callback.
        final CountDownLatch latch = new CountDownLatch(1);

        if (!Network.getInstance().isNetworkOk()) {
            listener.onComplete(new LicenseResult(470));
            return;
        }

        // Checked after the network check, so with no network the result is 470 even after
        // finish().
        if (mForceFinish) {
            listener.onComplete(new LicenseResult(466));
            return;
        }

        String url = mpdUrl;
        try {
            MpdXml mpdXml;
            // Streaming and download parse the MPD from its URL. Local and batch modes read the
            // stored file when it exists.
            if (mode == MODE_STREAMING || mode == MODE_DOWNLOAD) {
                mpdXml = new MpdXml(XmlUtils.parse(mContext, mpdUrl));
            } else {
                final File mpdFile = new File(mpdUrl);
                if (mpdFile.exists()) {
                    mpdXml = new MpdXml(XmlUtils.parse(mpdFile));
                } else {
                    // url is reassigned so that the license request and any SSL error report use
                    // the server MPD URL instead of the missing local path.
                    url = ContextUtils.getMpdUrl(mContext, contentIds);
                    mpdXml = new MpdXml(XmlUtils.parse(mContext, url));
                }
            }

            final String kid = mpdXml.getKid();
            // Without a key id no custom data can be requested, so the result is 462 and the latch
            // is never awaited.
            if (TextUtils.isEmpty(kid)) {
                listener.onComplete(new LicenseResult(462));
                return;
            }

            // muse is true for the first attempt; the acquiring overload uses it to allow one
            // retry.
            acquireLicense(mode, contentIds, url, licenseUrl, customDataUrl, oneTimeKey, kid, listener,
                    latch, true);
            // Not reached when the acquiring overload throws, for example from a failed
            // custom-data request; that LicenseResult is caught below.
            latch.await();
        } catch (final InterruptedException e) {
            Log.w("failed. " + e);
        } catch (final LicenseResult result) {
            listener.onComplete(result);
        } catch (final SSLException e) {
            // The SSL exception's message is parsed as an integer OCSP code and looked up in
            // OCSP_ERROR_MAP. The same text and the MPD URL are kept in the result.
            final String status = e.getMessage() != null ? e.getMessage() : "";
            listener.onComplete(
                    new LicenseResult(OCSP_ERROR_MAP.get(Integer.parseInt(status)), null, status, url));
        }
    }

    /**
     * Posts to the main looper because toasts must be shown from the UI thread, while the license
     * work runs on worker threads.
     */
    private void showToast(final String text) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MyApplication.getInstance(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Fetches custom data, builds the player configuration for the current operating mode, and
     * starts the player's license request. The callback turns the player status into a
     * LicenseResult, retries once on status -2024 while muse is true, and counts the latch down.
     */
    private void acquireLicense(final int mode,
                                final String contentIds,
                                final String mpdUrl,
                                final String licenseUrl,
                                final String customDataUrl,
                                final String oneTimeKey,
                                final String kid,
                                @NonNull final OnLicenseCompleteListener listener,
                                final CountDownLatch latch, final boolean muse) throws LicenseResult {
        // Throws 464 or an OCSP-mapped LicenseResult before the player is called; in that case the
        // latch is not counted down here.
        final CustomInfo customInfo = requestCustomData(customDataUrl, oneTimeKey, kid);

        // ライセンス取得
        String customData = oneTimeKey;
        final PlayerConfiguration config = new PlayerConfiguration();
        UUID uuid;
        String userAgentData;
        // In reserved mode the software PlayReady path is used and the one-time key itself is sent
        // as custom data. Otherwise Widevine is used with the server-issued token and no
        // user-agent header.
        if (OperatingModeHolder.Companion.isModeReserved()) {
            config.setBoolean("USE_SOFTWARE_PLAYREADY", true);
            // The offline time reference is the current time in whole seconds. Example: 12,345,678
            // ms becomes 12,345.
            config.setInt("DRM_OFFLINE_TIME_REFERENCE", (int) (new Date().getTime() / 1000));
            uuid = LICENSE_UUID_PLAYREADY;
            userAgentData = ContextUtils.getUserAgentForHttpsWithHeaderName();
        } else {
            uuid = LICENSE_UUID_WIDEVINE;
            customData = customInfo.mCustomData;
            userAgentData = null;
        }

        Log.v("MediaPlayer.acquireLicense mpdUrl=" + mpdUrl
                + " / licenseUrl=" + licenseUrl
                + " / customData=" + customData);
        MediaPlayer.acquireLicense(
                mContext,
                uuid,
                mpdUrl,
                licenseUrl,
                userAgentData,
                customData,
                new MediaPlayer.OnLicenseAcquiredListener() {
                    @Override
                    public void onLicenseAcquired(
                            final int status,
                            final HttpResponse response,
                            final Throwable throwable) {
                        mEventTraceLogCrashlytics.log("onLicenseAcquired(" + status + ", " + response + ")");
                        // The status text shown to users comes from MiscUtils.absIntToLong of the
                        // player status. The error text is empty when no throwable was given.
                        String statusText = String.valueOf(MiscUtils.absIntToLong(status));
                        String errorText = throwable == null
                                ? "" : throwable + " " + Arrays.toString(throwable.getStackTrace());
                        // Status 0 is success. The license expiration comes from the custom-data
                        // response, not from the player.
                        if (status == 0) {
                            long expirationDate = calendarStringToLong(customInfo.mExpirationDate);
                            final LicenseResult result = new LicenseResult(HttpURLConnection.HTTP_OK);
                            result.mLicenseExpiration = expirationDate;
                            // Download mode leaves the stored expiration to the caller, and an
                            // unparsable date, which gives -1, is not written.
                            if (MODE_DOWNLOAD != mode && expirationDate >= 0) {
                                updateExpirationDate(contentIds, customInfo.mExpirationDate);
                            }
                            listener.onComplete(result);
                        } else if (muse && status == -2024) {
                            try {
                                writeLogForDrmKeyResponseFailed(response);
                                // When the retry throws before reaching the player, the catch
                                // reports it and execution falls through to the countdown below,
                                // so the waiting caller is released.
                                acquireLicense(mode, contentIds, mpdUrl, licenseUrl, customDataUrl,
                                        oneTimeKey, kid, listener, latch, false);
                                return;
                            } catch (final LicenseResult result) {
                                listener.onComplete(result);
                            }
                        } else {
                            // On a final -2024 the HTTP status of the key response is appended
                            // after a hyphen, giving a status text of the form
                            // "<status>-<httpCode>".
                            if (status == -2024) {
                                final Integer statusCode = writeLogForDrmKeyResponseFailed(response);
                                if (statusCode != null) {
                                    statusText += "-" + statusCode;
                                }
                            }
                            listener.onComplete(
                                    new LicenseResult(
                                            465,
                                            null,
                                            statusText,
                                            throwable,
                                            status,
                                            errorText));
                        }
                        // Runs for success and final failure, and for a retry that threw,
                        // releasing the thread waiting in the per-episode overload.
                        latch.countDown();
                    }
                },
                config);
    }

    /**
     * Parses "yyyy/MM/dd HH:mm:ss" in the default locale and time zone into epoch milliseconds. A
     * parse failure returns -1, which callers treat as "no expiration to store".
     */
    private long calendarStringToLong(final String date) {
        try {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat sdf =
                    new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
            Date cal = sdf.parse(date);
            if (null != cal) {
                calendar.setTime(cal);
            }
            // If parse returned null, the Calendar still holds the current time, so the current
            // time in milliseconds is returned.
            return calendar.getTimeInMillis();
        } catch (final ParseException e) {
            Log.w("failed. " + e);
            return -1;
        }
    }

    /**
     * Turns the license-meta JSON into a LicenseMetaList. Result "0" yields the parsed entries,
     * "1" throws 461 with the redirect URL, and any other code throws 463 with the server message
     * or a default one.
     */
    private LicenseMetaList checkLicenseMeta(@NonNull final JSONObjectEx root)
            throws LicenseResult, JSONException {
        final LicenseMetaList licenseMetaList = new LicenseMetaList();
        licenseMetaList.resultCode = root.getString("resultCode");
        licenseMetaList.resultMessage = root.optString("resultMessage");
        // A missing resultCode makes getString throw JSONException, which requestLicenseMetaInfo
        // turns into 463.
        if (RESULT_OK.equals(licenseMetaList.resultCode)) {
            final JSONArray contentIds = root.getJSONArray("contentIds");
            for (int i = 0; i < contentIds.length(); i++) {
                final LicenseMetaData data = new LicenseMetaData();
                // Each entry is re-parsed into a JSONObjectEx so its optIntEx and optLongEx
                // helpers can be used. Fields read with get* are required, and one missing field
                // fails the whole response.
                final JSONObjectEx content = new JSONObjectEx(contentIds.getJSONObject(i).toString());
                data.mContentId = content.getString("contentId");
                data.mTitle = content.getString("title");
                data.mSeriesName = content.getString("seriesName");
                data.mSeriesKana = content.getString("seriesKana");
                data.mKeyVisualUrl = content.getString("keyVisualUrl");
                data.mEpisodeName = content.getString("episodeName");
                data.mEpisodeNumber = content.getString("episodeNumber");
                data.mEpisodeMeasure = content.getLong("episodeMeasure");
                data.mEpisodeVisualUrl = content.getString("episodeVisualUrl");
                data.mEpisodeSortOrder = content.getLong("episodeSortOrder");
                data.mLicenseUrl = content.getString("licenseUrl");
                data.mCustomDataUrl = content.getString("customDataUrl");
                data.mOneTimeKey = content.getString("oneTimeKey");
                data.mStartStatus = content.optString("startStatus");
                // The resume fields are boxed and stay null when absent; updateResumeData skips
                // the resume write if any of them is null.
                data.mResumePoint = content.optIntEx("resumePoint");
                data.mResumePointLastupdate = content.optLongEx("resumePointLastupdate");
                data.mResumeInfoUrl = content.optString("resumeInfoUrl");
                data.mResumeInfoUrlExpiration = content.optLongEx("resumeInfoUrlExpiration");
                data.mMultideviceState = content.optIntEx("multideviceState");
                JSONArray jsonArray = content.optJSONArray("chapters");
                data.mChapters = jsonArray != null ? jsonArray.toString() : null;
                // -1 marks a missing skip value; both skip values and the chapters are still
                // stored and passed on, and the warning below only logs their absence.
                data.mSkipWaitTime = content.optInt("skipWaitTime", -1);
                data.mMinTimeToSkip = content.optInt("minTimeToSkip", -1);
                if (data.mChapters == null || data.mSkipWaitTime < 0 || data.mMinTimeToSkip < 0) {
                    Log.w("[" + data.mContentId + "][content license] skip data none");
                }

                licenseMetaList.licenseMetaList.add(data);
            }
        } else if (RESULT_NG.equals(licenseMetaList.resultCode)) {
            // Result "1" means the user has to log in. The thrown result carries the redirect URL
            // that the callers open in StoreActivity.
            licenseMetaList.redirectUrl = root.getString("redirectUrl");
            throw new LicenseResult(461, licenseMetaList.redirectUrl);
        } else {
            // An empty server message is replaced by the default license-failure text, so the
            // thrown result always carries a message.
            if (TextUtils.isEmpty(licenseMetaList.resultMessage)) {
                licenseMetaList.resultMessage =
                        new ErrorMessage2(
                                ErrorDomain.PlayerError,
                                ErrorCategory3.LicenseError,
                                ErrorReason2.AcquireLicenseFailedWithoutCode,
                                R.string.license_failure_default_message).getMessage();
            }
            // The result is built from the status 463, the message and the raw resultCode;
            // showToast later shows status and code when the code is not "0".
            throw new LicenseResult(
                    463, licenseMetaList.resultMessage, licenseMetaList.resultCode);
        }
        return licenseMetaList;
    }

    /**
     * Copies the display fields that a caller needs after licensing (id, title, chapters and the
     * two skip values) from a meta entry into the result.
     */
    private UpdateContentInfo createUpdateContentInfo(@NonNull final LicenseMetaData metaData) {
        final UpdateContentInfo info = new UpdateContentInfo();
        info.mContentId = metaData.mContentId;
        info.mTitle = metaData.mTitle;
        info.mChapters = metaData.mChapters;
        info.mSkipWaitTime = metaData.mSkipWaitTime;
        info.mMinTimeToSkip = metaData.mMinTimeToSkip;
        return info;
    }

    /**
     * Requests custom data for one key id. Success requires both a non-empty expirationDate and a
     * non-empty tokenInfo; any other outcome throws a LicenseResult.
     */
    private CustomInfo requestCustomData(
            final String customDataUrl, final String oneTimeKey, final String kid) throws LicenseResult {
        try {
            final HttpClient httpClient = new HttpClient(mContext);
            httpClient.setMethod(1);
            // The URL carries the key id and one-time key as query values, plus a bare
            // "persistent" flag with no value.
            String url = customDataUrl + "?keyId=" + kid + "&oneTimeKey=" + oneTimeKey + "&persistent";
            final HttpClient.Response response = httpClient.request(url);
            if (response.isOK()) {
                // The variable named tokenId holds the expirationDate string, which becomes
                // CustomInfo's expiration date.
                final String tokenId = response.getJson().getString("expirationDate");
                final String tokenInfo = response.getJson().getString("tokenInfo");
                // An OK response missing either value is treated as a failed custom-data request
                // with code 464.
                if (TextUtils.isEmpty(tokenInfo) || TextUtils.isEmpty(tokenId)) {
                    throw new LicenseResult(
                            464,
                            new Throwable("custom data request success. tokenInfo is null."));
                }
                return new CustomInfo(tokenInfo, tokenId);
            } else if (response.isSSLError()) {
                // SSL failures map the OCSP code to a result code and keep the request URL for the
                // SSL error report.
                throw new LicenseResult(
                        OCSP_ERROR_MAP.get(response.getOcspCode()),
                        null,
                        String.valueOf(response.getOcspCode()),
                        new Throwable("custom data request ssl failed. status=" + response.getOcspCode()),
                        url);
            } else {
                throw new LicenseResult(
                        464,
                        new Throwable("custom data request failed. status=" + response.getStatusCode()));
            }
        } catch (JSONException e) {
            // A missing key in the JSON body is also reported as 464.
            throw new LicenseResult(464, e);
        }
    }

    /**
     * Fetches the license-meta JSON for the given ids and mode and parses it with
     * checkLicenseMeta; every failure is rethrown as a LicenseResult.
     */
    private LicenseMetaList requestLicenseMetaInfo(final int mode, final List<String> contentIds)
            throws LicenseResult {
        try {
            final HttpClient httpClient = new HttpClient(mContext);
            httpClient.setMethod(1);

            // Example: mode 1 with ids "a" and "b" appends "?mode=1&ids=a,b" to the configured
            // license-meta URL.
            final String url = AccessPoint.getUrl(R.id.license_meta_url)
                    + "?mode=" + mode + "&ids=" + TextUtils.join(",", contentIds);
            final HttpClient.Response response = httpClient.request(url);
            if (response.isOK()) {
                final String body = response.getBodyText();
                if (body == null) {
                    throw new LicenseResult(463,
                            new Throwable("license meta request success. no json."));
                }
                // The body is URL-decoded as UTF-8 before it is parsed as JSON.
                final String json = URLDecoder.decode(body, "UTF-8");
                Log.v("license meta request success. json=" + json);
                return checkLicenseMeta(new JSONObjectEx(json));
            } else if (response.isSSLError()) {
                throw new LicenseResult(
                        OCSP_ERROR_MAP.get(response.getOcspCode()),
                        null,
                        String.valueOf(response.getOcspCode()),
                        new Throwable("license meta request ssl failed. status=" + response.getOcspCode()),
                        url);
            } else {
                throw new LicenseResult(
                        463,
                        new Throwable("license meta request failed. status=" + response.getStatusCode()));
            }
        } catch (final LicenseResult result) {
            // Results already built, such as 461 and 463 from checkLicenseMeta or an SSL result,
            // pass through unchanged instead of being wrapped by the generic catch below.
            throw result;
        } catch (final Exception e) {
            // Any other failure, including JSONException and decoding errors, becomes 463 with the
            // cause attached.
            throw new LicenseResult(463, e);
        }
    }

    /**
     * Sends the revoke-provisioning analytics event, with "1" for success and "0" for failure.
     */
    private void sendFARevokeProvisioning(final boolean isSuccess) {
        Bundle bundle = new Bundle();
        String status = isSuccess ? "1" : "0";
        bundle.putString("is_success_revoke", status);
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.REVOKE_PROVISIONING, bundle);
    }

    /**
     * Analytics events for the batch toast, both sent with the DownloadList screen name; the
     * failure event also carries the "status-errorCode" pair.
     */
    private void sendFAAcquireLicenseSuccess() {
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", "DownloadList");

        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.ACQUIRE_LICENSE_SUCCESS, bundle);
    }

    private void sendFAAcquireLicenseFailed(final String errorCode) {
        Bundle bundle = new Bundle();
        bundle.putString("error_code", errorCode);
        bundle.putString("screen_name", "DownloadList");

        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.ACQUIRE_LICENSE_FAILED, bundle);
    }

    /**
     * Opens the store screen at the redirect URL so the user can log in.
     */
    private void showLoginView(final String redirectUrl) {
        final Intent intent = new Intent(mContext, StoreActivity.class);
        // Needed because mContext may not be an Activity, and starting an activity from a
        // non-activity context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("url", redirectUrl);
        mContext.startActivity(intent);
    }

    /**
     * Stores the parsed expiration in milliseconds on both the Contents and Downloads rows of this
     * content id, or -1 if the date could not be parsed.
     */
    private void updateExpirationDate(final String contentId, final String expirationDate) {
        final long expirationDate_l = calendarStringToLong(expirationDate);

        final ContentValues values = new ContentValues();
        values.put("license_expiration_date", expirationDate_l);
        // An update that matches no row changes nothing, so a content with no download row only
        // updates Contents.
        mContext.getContentResolver().update(Contents.CONTENT_URI, values,
                "content_id = ?",
                new String[] {contentId});

        final ContentValues values2 = new ContentValues();
        values2.put("license_expiration_date", expirationDate_l);
        mContext.getContentResolver().update(Downloads.CONTENT_URI, values2,
                "content_id = ?",
                new String[] {contentId});

        Log.v("expiration_date updated. contentId=" + contentId
                + ", date=" + expirationDate + ", date[l]=" + expirationDate_l);
    }

    /**
     * Only the key visual URL is written to the series record, keyed by the series id derived from
     * the content id.
     */
    private void updateSeriesData(@NonNull final LicenseMetaData metaData) {
        final String seriesId = MiscUtils.toSeriesId(metaData.mContentId);
        final ContentValues seriesValues = metaData.toSeriesValues();

        final SeriesDataUpdater updater = new SeriesDataUpdater(mContext.getContentResolver());
        updater.update(seriesId, seriesValues);
    }

    /**
     * Writes one meta entry to all stores: content metadata, then download metadata, then series,
     * then resume data. A content with no matching row in a table is left unchanged there.
     */
    private void updateMetaData(@NonNull final LicenseMetaData metaData) {
        final ContentValues contentValues = metaData.toContentValues();
        mContext.getContentResolver().update(Contents.CONTENT_URI, contentValues,
                "content_id = ?",
                new String[] {metaData.mContentId});

        // The download values are the content values without the title.
        final ContentValues downloadValues = metaData.toDownloadValues();
        mContext.getContentResolver().update(Downloads.CONTENT_URI, downloadValues,
                "content_id = ?",
                new String[] {metaData.mContentId});
        Log.v("meta data updated. values=" + contentValues);

        updateSeriesData(metaData);
        updateResumeData(metaData);
    }

    /**
     * Saves the resume position only when all six resume fields arrived; a single missing field
     * skips the write and logs a warning.
     */
    private void updateResumeData(@NonNull final LicenseMetaData metaData) {
        if (metaData.mStartStatus == null || metaData.mResumePoint == null
                || metaData.mResumePointLastupdate == null
                || metaData.mResumeInfoUrl == null || metaData.mResumeInfoUrlExpiration == null
                || metaData.mMultideviceState == null) {
            Log.w("resume data cannot update.");
            return;
        }

        ResumeRecord record = new ResumeRecord();
        record.mContentId = metaData.mContentId;
        record.mStartStatus = Contents.toStartStatus(metaData.mStartStatus);
        record.mPoint = metaData.mResumePoint;
        record.mLastupdate = metaData.mResumePointLastupdate;
        record.mInfoUrl = metaData.mResumeInfoUrl;
        record.mInfoUrlExpiration = metaData.mResumeInfoUrlExpiration;
        // Only the value 1 marks the multi-device state as true; every other number gives false.
        record.mMultiDeviceState = (metaData.mMultideviceState == 1);
        record.save(mContext.getContentResolver(), true);

        Log.v("resume data updated. point=" + record.mPoint
                + ", date=" + record.mLastupdate
                + ", infoUrl=[" + record.mInfoUrl + "]"
                + ", expirationDate=" + record.mInfoUrlExpiration);
    }

    /**
     * Shows the batch summary toast and sends the matching analytics event. Any positive total
     * counts as a success, including a partial one; SSL failures get an OCSP message; everything
     * else gets a failure text with status and code.
     */
    @Override
    public void showToast(@NonNull final LicenseResult result) {
        String text;
        // The success event is also sent when only some entries were licensed.
        if (result.mTotalCount > 0) {
            sendFAAcquireLicenseSuccess();
            int resId = R.string.toast_batch_complete;

            // A shrunken batch, where the server returned fewer entries than were requested, uses
            // the partial-completion message.
            if (result.mIsContentsDecreased) {
                text = new ErrorMessage2(
                        ErrorDomain.DownloadError,
                        ErrorCategory3.LicenseError,
                        ErrorReason2.AcquireLicenseFailedWithoutCode,
                        R.string.toast_batch_partially_complete).getMessage();
            } else {
                text = mContext.getString(resId);
            }

            // The success count over the total is appended. Example: 2 of 3 gives "(2/3件成功)".
            text += String.format(Locale.getDefault(), "(%1$d/%2$d件成功)",
                    result.mSuccessCount, result.mTotalCount);
            showToast(text);
            return;
        } else if (result.isSSLError()) {
            // The prefixed OCSP error code and the failing URL go to the SSL analytics log, and
            // the toast uses the OCSP message for the same code.
            final String errorCode = OcspUtils.getErrorCodeWithPrefix(mContext, result.mErrorCode);
            FADispatcher.Companion.getInstance().logSslError(errorCode, result.mSslErrorUrl, "DownloadList");
            showToast(OcspUtils.getMessage(mContext, result.mErrorCode, true));
            return;
        }

        text = new ErrorMessage2(
                ErrorDomain.DownloadError,
                ErrorCategory3.LicenseError,
                ErrorReason2.BulkLicenseAcquisitionFailure,
                R.string.toast_batch_failure).getMessage();
        // A server-provided message takes priority over the default failure text.
        if (!TextUtils.isEmpty(result.mMessage)) {
            text = result.mMessage;
        }

        // Example: status 463 with error code "2" appends "(A463-2)"; the analytics code is
        // "463-2" whether or not the suffix was shown.
        if (!RESULT_OK.equals(result.mErrorCode)) {
            text += "(A" + result.mStatus + "-" + result.mErrorCode + ")";
        }
        String error_code = result.mStatus + "-" + result.mErrorCode;
        sendFAAcquireLicenseFailed(error_code);
        showToast(text);
    }

    /**
     * Makes each later per-episode acquisition report 466 instead of running. The flag is never
     * reset in this class.
     */
    @Override
    public void finish() {
        mForceFinish = true;
    }

    /**
     * Asks the player to revoke device provisioning. On success, every stored license expiration
     * in Downloads and Contents is set to 0. The analytics event is sent with the outcome unless
     * an exception escapes first.
     */
    @Override
    public void revokeProvisioning() {
        try {
            ContentResolver contentResolver = mContext.getContentResolver();
            final PlayerConfiguration config = new PlayerConfiguration();
            Log.v("start revokeProvisioning");
            // Only a true result leads to the database resets below.
            boolean isSuccess = MediaPlayer.revokeProvisioning(mContext, config);

            if (isSuccess) {
                // The count query skips the update when the table has no rows. Each table has its
                // own try, so a failure in one still lets the other be reset.
                try (Cursor cursor = contentResolver.query(
                        Downloads.CONTENT_URI,
                        new String[] {"count(*)"}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        if (cursor.getInt(0) > 0) {
                            final ContentValues values = new ContentValues();
                            values.put("license_expiration_date", 0L);
                            contentResolver.update(Downloads.CONTENT_URI, values, null, null);
                        }
                    }
                } catch (Exception e) {
                    Log.v("Downloads license_expiration_date update error");
                }
                try (Cursor cursor = contentResolver.query(
                        Contents.CONTENT_URI,
                            new String[] {"count(*)"}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        if (cursor.getInt(0) > 0) {
                            final ContentValues values = new ContentValues();
                            values.put("license_expiration_date", 0L);
                            contentResolver.update(Contents.CONTENT_URI, values, null, null);
                        }
                    }
                } catch (Exception e) {
                    Log.v("Contents license_expiration_date update error");
                }
            }
            Log.v("finish revokeProvisioning. isSuccess = " + isSuccess);
            sendFARevokeProvisioning(isSuccess);

        } catch (Exception e) {
            Log.v("revokeProvisioning error");
        }
    }

    /**
     * カスタムデータ.
     */
    public class CustomInfo {
        /**
         * Token sent as custom data in Widevine mode, and the expiration string in the format that
         * calendarStringToLong parses.
         */
        final String mCustomData;
        final String mExpirationDate;

        /**
         * constructor.
         *
         * @param data token data.
         * @param date epiration date.
         */
        public CustomInfo(final String data, final String date) {
            mCustomData = data;
            mExpirationDate = date;
        }
    }

    /**
     * ライセンスメタデータ.
     */
    public class LicenseMetaList {
        /**
         * resultCode and resultMessage come from the response root; redirectUrl is set only for
         * result "1".
         */
        String resultCode;
        String resultMessage;
        String redirectUrl;
        /**
         * Entries in the order they appeared in the response. They are processed in this order and
         * the list size becomes each result's total count.
         */
        final ArrayList<LicenseMetaData> licenseMetaList = new ArrayList<>();

        private LicenseMetaList() {
        }
    }

    /**
     * ライセンスメタデータ.
     */
    public class LicenseMetaData {
        /**
         * One license-meta entry from the server, read by checkLicenseMeta and written to the
         * stores by updateMetaData.
         */
        String mContentId;
        String mTitle;
        String mSeriesName;
        String mSeriesKana;
        String mKeyVisualUrl;
        String mEpisodeName;
        String mEpisodeNumber;
        long mEpisodeMeasure;
        String mEpisodeVisualUrl;
        long mEpisodeSortOrder;
        String mLicenseUrl;
        String mCustomDataUrl;
        String mOneTimeKey;
        String mChapters;
        /**
         * The skip values are assigned from optInt with a default of -1, so here they are never
         * null; -1 means absent.
         */
        Integer mSkipWaitTime;
        Integer mMinTimeToSkip;
        String mStartStatus;
        /**
         * Resume fields are boxed so that null can mark a value missing from the response.
         */
        Integer mResumePoint;
        Long mResumePointLastupdate;
        String mResumeInfoUrl;
        Long mResumeInfoUrlExpiration;
        Integer mMultideviceState;

        private LicenseMetaData() {
        }

        /**
         * Column values for the Contents row, including the title.
         */
        private ContentValues toContentValues() {
            final ContentValues values = new ContentValues();
            values.put("content_id", mContentId);
            values.put("title", mTitle);
            values.put("series_name", mSeriesName);
            values.put("series_kana", mSeriesKana);
            values.put("key_visual_url", mKeyVisualUrl);
            values.put("episode_name", mEpisodeName);
            values.put("episode_number", mEpisodeNumber);
            values.put("episode_measure", mEpisodeMeasure);
            values.put("episode_visual_url", mEpisodeVisualUrl);
            values.put("episode_sort_order", mEpisodeSortOrder);
            values.put("chapters", mChapters);
            values.put("skip_wait_time", mSkipWaitTime);
            values.put("min_time_to_skip", mMinTimeToSkip);
            return values;
        }

        /**
         * Column values for the Downloads row: the same as toContentValues except that the title
         * is left out.
         */
        private ContentValues toDownloadValues() {
            final ContentValues values = new ContentValues();
            values.put("content_id", mContentId);
            values.put("series_name", mSeriesName);
            values.put("series_kana", mSeriesKana);
            values.put("key_visual_url", mKeyVisualUrl);
            values.put("episode_name", mEpisodeName);
            values.put("episode_number", mEpisodeNumber);
            values.put("episode_measure", mEpisodeMeasure);
            values.put("episode_visual_url", mEpisodeVisualUrl);
            values.put("episode_sort_order", mEpisodeSortOrder);
            values.put("chapters", mChapters);
            values.put("skip_wait_time", mSkipWaitTime);
            values.put("min_time_to_skip", mMinTimeToSkip);
            return values;
        }

        /**
         * Only the key visual URL is propagated to the series record.
         */
        private ContentValues toSeriesValues() {
            final ContentValues values = new ContentValues();
            values.put("key_visual_url", mKeyVisualUrl);
            return values;
        }
    }

    /**
     * Logs the player's key-response status, headers and Base64 body, and returns the HTTP status
     * code, or null when the player passed no response.
     */
    private Integer writeLogForDrmKeyResponseFailed(
            final MediaPlayer.OnLicenseAcquiredListener.HttpResponse response) {
        if (response == null) {
            return null;
        }
        final StringBuilder builder = new StringBuilder();
        builder.append("[acquireLicense]:");
        // Includes the manager's toString so log lines can be matched to the manager instance that
        // wrote them.
        builder.append(this.toString());
        builder.append("\n");
        try {
            builder.append("--> statusCode=");
            builder.append(response.statusCode);
            builder.append("\n");
            builder.append("--> headers=");
            builder.append("\n");
            final Map<String, List<String>> headers = response.headers;
            for (String name : headers.keySet()) {
                builder.append("----> ");
                builder.append(name);
                builder.append("=");
                builder.append(headers.get(name));
                builder.append("\n");
            }
            builder.append("--> Body=");
            builder.append("\n");
            builder.append("----> ");
            // The body is Base64-encoded on one line (NO_WRAP) so binary key data fits in a single
            // log entry.
            builder.append(Base64.encodeToString(response.body, Base64.NO_WRAP));
        } catch (Exception e) {
            builder.append("--> Exception.");
            builder.append(e.getMessage());
        }
        Log.v(builder.toString());
        // The status code is returned even when building the log text failed partway.
        return response.statusCode;
    }
}
