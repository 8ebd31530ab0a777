/*
 * Builds a Cast MediaInfo from a ContentRecord and sends it to the RemoteMediaClient so playback
 * starts at the record's resume point. loadMedia first runs load, which assembles the metadata
 * (content id, title, auto-play mode, image URLs given a unique query token, previous and next
 * info URIs) and the custom data from the record's cast JSON, and stores the result in mMediaInfo.
 * It then runs loadRemoteMedia, which sends an autoplaying load request built from mMediaInfo. If
 * load throws StoreException, the exception propagates and no request is sent.
 */
package com.ixvano.android.danimeapp.cast;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.StoreException;
import com.ixvano.android.danimeapp.contents.ContentRecord;
import com.ixvano.android.danimeapp.contents.ResumeRecord;
import com.ixvano.android.danimeapp.log.Log;
import com.ixvano.android.danimeapp.presentation.settings.QualitySettingMenuItem;
import com.ixvano.android.danimeapp.util.PreferenceHelper;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ReviewPrompter;

/**
 * Loads content into the remote media client.
 */
public class MediaLoader {
    public static final String KEY_AUTO_PLAY_MODE = "autoPlayMode";
    private static final String KEY_CONTENT_ID = "CONTENT_ID";
    public static final String KEY_NEXT_INFO_URI = "nextContentInfoUri";
    public static final String KEY_PREV_INFO_URI = "prevContentInfoUri";

    /**
     * Written only by load and read by loadRemoteMedia; it stays null until load has built it
     * once.
     */
    private MediaInfo mMediaInfo;
    private final ReviewPrompter mStoreReviewManager = new ReviewPrompter();
    private final Context mContext;
    private final RemoteMediaClient mMediaClient;

    private void putJsonField(JSONObject srcJson, JSONObject dstJson, String key) {
        putJsonField(srcJson, dstJson, key, null, false);
    }

    private void putJsonField(JSONObject srcJson, JSONObject dstJson, String key, Object value) {
        putJsonField(srcJson, dstJson, key, value, false);
    }

    /**
     * If the source has the key, the destination gets the override value when it is non-null,
     * otherwise the source's own value; if the source lacks the key, the value is written only
     * when put is true. For example, source {"resumePoint":30} with value 120 writes 120, and a
     * missing key with put false writes nothing. A JSONException is logged and swallowed, so one
     * bad field does not stop the other calls.
     */
    private void putJsonField(JSONObject srcJson, JSONObject dstJson, String key, Object value, boolean put) {
        try {
            if (srcJson.has(key)) {
                dstJson.put(key, (value == null) ? srcJson.get(key) : value);
            } else if (put) {
                dstJson.put(key, value);
            }
        } catch (JSONException ex) {
            Log.w("failed.", ex);
        }
    }

    public MediaLoader(final Context context, final RemoteMediaClient mediaClient) {
        mContext = context;
        mMediaClient = mediaClient;
    }

    private String addUniqueValue(String url) {
        // Appends "?" when the URL has no query and "&" when it has one, then a random UUID with
        // its hyphens removed (32 hex characters), so each load uses a distinct URL: "a.jpg"
        // becomes "a.jpg?<token>" and "a.jpg?w=1" becomes "a.jpg?w=1&<token>".
        return url + (((Uri.parse(url).getQuery() == null) ? "?" : "&") + UUID.randomUUID().toString().replaceAll("-", ""));
    }
    /**
     * A JSONException stops copying where it occurs and returns an empty object, dropping any
     * fields gathered so far. load() treats an empty result as a parse failure.
     */
    private JSONObject generateJson(final ContentRecord record) {
        final JSONObject customData = new JSONObject();
        final ResumeRecord resume = record.getResume();
        try {
            // Malformed cast JSON throws here and the catch returns an empty object.
            JSONObject src = new JSONObject(record.getCastJsonText());
            putJsonField(src, customData, "contentId");
            // The streaming quality setting, chosen with the network type taken into account; it
            // becomes the value of defaultPlay wherever that field is written.
            final int streamingDefaultPlay = QualitySettingMenuItem.Companion.getStreaming().loadWithNetworkTypeJudgement().getIntValue();
            // A source with resultCode is a wrapper, and its playback fields sit under
            // contentPlaybackInfo.
            if (src.has("resultCode")) {
                // The override values are non-null and put is true, so these three fields always
                // get "TOP", the local resume point and the current epoch seconds, whether or not
                // the source has them.
                putJsonField(src, customData, "startStatus", "TOP", true);
                putJsonField(src, customData, "resumePoint", resume.mPoint, true);
                putJsonField(src, customData, "resumePointLastupdate", System.currentTimeMillis() / 1000, true);
                // When streamingToCast is true, defaultPlay and multideviceState are always
                // written with the local values. Otherwise they are written only if the top level
                // has them.
                final boolean stream_cast = src.has("streamingToCast") && src.getBoolean("streamingToCast");
                putJsonField(src, customData, "defaultPlay", streamingDefaultPlay, stream_cast);
                putJsonField(src, customData, "multideviceState", resume.isMultiDeviceState() ? 1 : 0, stream_cast);
                // the remaining fields are read from the playback info
                src = src.getJSONObject("contentPlaybackInfo");
                // A field still missing is taken from the playback info, again with the local
                // value, and only if that object has the key.
                if (!customData.has("defaultPlay")) {
                    putJsonField(src, customData, "defaultPlay", streamingDefaultPlay);
                }
                if (!customData.has("multideviceState")) {
                    putJsonField(src, customData, "multideviceState", resume.isMultiDeviceState() ? 1 : 0);
                }
            } else {
                // A flat source: startStatus is copied as is, and the local resume and quality
                // values replace source values only for keys the source already has. Absent keys
                // stay absent.
                putJsonField(src, customData, "startStatus");
                putJsonField(src, customData, "resumePoint", resume.mPoint);
                putJsonField(src, customData, "resumePointLastupdate", resume.mLastupdate);
                putJsonField(src, customData, "defaultPlay", streamingDefaultPlay);
                putJsonField(src, customData, "multideviceState", resume.isMultiDeviceState() ? 1 : 0);
            }
            putJsonField(src, customData, "title");
            putJsonField(src, customData, "cid");
            putJsonField(src, customData, "laUrl");
            putJsonField(src, customData, "castContentUri");
            putJsonField(src, customData, "castCustomDataUrl");
            putJsonField(src, customData, "castOneTimeKey");
            putJsonField(src, customData, "imageUrl");
            putJsonField(src, customData, "resumeInfoUrl");
            putJsonField(src, customData, "resumeInfoUrlExpiration");
            // The value is non-null and put is true, so keepAliveInterval is always 5, even when
            // the source has its own value.
            putJsonField(src, customData, "keepAliveInterval", 5, true);
            putJsonField(src, customData, "prevTitle");
            putJsonField(src, customData, "prevContentInfoUri");
            putJsonField(src, customData, "nextTitle");
            putJsonField(src, customData, "nextContentInfoUri");
            putJsonField(src, customData, "skipWaitTime");
            putJsonField(src, customData, "minTimeToSkip");
            putJsonField(src, customData, "chapters");
        } catch (JSONException e) {
            Log.w("failed.", e);
            return new JSONObject();
        }
        return customData;
    }

    private void load(final ContentRecord record) throws StoreException {
        final MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        movieMetadata.putString(KEY_CONTENT_ID, record.getContentId());
        movieMetadata.putString(MediaMetadata.KEY_TITLE, record.getTitle());
        // The value is 1 when the "contoff" preference is false and 0 when it is true.
        movieMetadata.putInt(KEY_AUTO_PLAY_MODE, !new PreferenceHelper(mContext).loadBoolean("contoff") ? 1 : 0);
        for (String url : record.getImageUrls()) {
            // A null URL still adds an image with an empty Uri, so the metadata gets one image per
            // entry in getImageUrls.
            if (url == null) movieMetadata.addImage(new WebImage(Uri.EMPTY));
            else movieMetadata.addImage(new WebImage(Uri.parse(addUniqueValue(url))));
        }
        movieMetadata.putString(KEY_PREV_INFO_URI, record.getPrevContentInfoUri());
        movieMetadata.putString(KEY_NEXT_INFO_URI, record.getNextContentInfoUri());
        final JSONObject customData = generateJson(record);
        // An empty object from generateJson means the cast JSON could not be read. This check runs
        // before the URL check, so a parse failure is reported first.
        if (customData.length() == 0) {
            throw new StoreException(R.string.dialog_message_failed_to_parse_json);
        }
        // check url
        if (TextUtils.isEmpty(record.getCastContentUri())) {
            // Only this failure path records a playback error with the review prompter before
            // throwing.
            mStoreReviewManager.recordPlaybackError();
            throw new StoreException(R.string.dialog_message_url_none);
        }
        // The media is declared as buffered Smooth Streaming content, and the record's content id
        // becomes the Cast content id.
        mMediaInfo = new MediaInfo.Builder(record.getContentId())
            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
            .setContentType("application/vnd.ms-sstr+xml")
            .setMetadata(movieMetadata)
            .setCustomData(customData)
            .build();
    }

    private void loadRemoteMedia(int startPosition) {
        // Returns silently when load has not yet produced media info.
        if (mMediaInfo == null || mMediaInfo.getCustomData() == null) {
            return;
        }
        Log.v("load. position=" + startPosition + ", json=" + mMediaInfo.getCustomData().toString());
        final MediaLoadRequestData media = new MediaLoadRequestData.Builder()
                .setMediaInfo(mMediaInfo)
                .setAutoplay(true)
                .setCurrentTime(startPosition)
                .build();
        mMediaClient.load(media);
    }

    /**
     * load must run first because loadRemoteMedia reads the mMediaInfo it builds. The start
     * position is the resume point of the same record.
     */
    public void loadMedia(ContentRecord record) throws StoreException {
        load(record);
        loadRemoteMedia(record.getResume().mPoint);
    }
}
