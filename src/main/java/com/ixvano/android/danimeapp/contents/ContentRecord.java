/*
 * Builds the playback record for one content item from one of three sources: a server JSON
 * response, a database cursor row through the nested Reader, or an Android Parcel. The JSON
 * constructor validates the payload and throws StoreException with a distinct code per missing
 * field. It then fills either the cast fields or the local-player and license fields, parses the
 * recommendation blocks, and builds a ResumeRecord. Parceling writes and reads a fixed subset of
 * fields in one shared order. Series, episode, duration and license-expiry data come only from the
 * database reader.
 */
package com.ixvano.android.danimeapp.contents;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ixvano.android.danimeapp.MyApplication;
import com.ixvano.android.danimeapp.StoreException;
import com.ixvano.android.danimeapp.drm.LicenseManager;
import com.ixvano.android.danimeapp.log.Log;
import com.ixvano.android.danimeapp.presentation.settings.ContentQuality;
import com.ixvano.android.danimeapp.recommend.AnimeRecommends;
import com.ixvano.android.danimeapp.recommend.NextBookRecommendInfo;
import com.ixvano.android.danimeapp.recommend.NoNextBookRecommendInfo;
import com.ixvano.android.danimeapp.recommend.nextanime.AnimeRecommendNextContentInfo;
import com.ixvano.android.danimeapp.recommend.relatedbook.RelatedBookInfo;
import com.ixvano.android.danimeapp.util.ContextUtils;
import com.ixvano.android.danimeapp.util.Fetch;
import com.ixvano.android.danimeapp.util.JSONObjectEx;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentRecord implements Parcelable {
    /**
     * Key for the web view URL to return to. It is private, unlike the other keys, and is read
     * only by the JSON constructor.
     */
    private static final String JSON_PREVIOUS_WEB_VIEW_URL = "previousWebViewUrl";

    /**
     * Reads fields in exactly the order writeToParcel writes them, including the nested
     * ResumeRecord and recommendation sections, which consume their own slices of the parcel. Any
     * field added to or moved in one method must be mirrored in the other, or every later read
     * shifts. Fields that are never written, such as mUnPlay, series and episode data, mDuration
     * and mLicenseExpirationDate, keep their Java defaults on a rebuilt record.
     */
    public static final Creator<ContentRecord> CREATOR = new Creator<ContentRecord>() {
        @Override
        public ContentRecord createFromParcel(Parcel parcel) {
            ContentRecord record = new ContentRecord();

            record.mStreaming = parcel.readInt() == 1;
            record.mId = parcel.readLong();
            record.mLastModify = parcel.readLong();
            record.mFileSize = parcel.readLong();
            record.mContentId = parcel.readString();
            record.mTitle = parcel.readString();
            record.mResumeRecord = ResumeRecord.CREATOR.createFromParcel(parcel);
            record.mCastContentUri = parcel.readString();
            record.mCastCustomDataUrl = parcel.readString();
            record.mCastOneTimeKey = parcel.readString();
            // Fills the existing final list in place, because mImageUrls cannot be reassigned.
            parcel.readStringList(record.mImageUrls);
            record.mCastJsonText = parcel.readString();
            record.mPrevTitle = parcel.readString();
            record.mNextTitle = parcel.readString();
            record.mPrevContentInfoUri = parcel.readString();
            record.mNextContentInfoUri = parcel.readString();
            record.mPreviousWebViewUrl = parcel.readString();
            record.mDataSourceUrl = parcel.readString();
            // Content quality crosses the parcel as a string and is turned back into a
            // ContentQuality here. It pairs with ContentQuality.Companion.toString in
            // writeToParcel.
            record.mContentQuality = ContentQuality.Companion.toQuality(parcel.readString());
            record.mOneTimeKey = parcel.readString();
            record.mCustomDataUrl = parcel.readString();
            record.mLicenseUrl = parcel.readString();
            record.mAnimeRecommends = AnimeRecommends.CREATOR.createFromParcel(parcel);
            record.mNextBookRecommendInfo = NextBookRecommendInfo.CREATOR.createFromParcel(parcel);
            record.mNoNextBookRecommendInfo = NoNextBookRecommendInfo.CREATOR.createFromParcel(parcel);
            record.mRelatedBookInfo = RelatedBookInfo.CREATOR.createFromParcel(parcel);
            record.mAnimeRecommendNextContentInfo = AnimeRecommendNextContentInfo.CREATOR.createFromParcel(parcel);
            record.mChapters = parcel.readString();
            record.mSkipWaitTime = parcel.readInt();
            record.mMinTimeToSkip = parcel.readInt();
            return record;
        }

        @Override
        public ContentRecord[] newArray(int size) {
            return new ContentRecord[size];
        }
    };
    /**
     * JSON keys shared with other classes. The constructor below reads only a subset of them, and
     * the rest are public for callers that parse the same payloads.
     */
    public static final String JSON_EPISODE_NUMBER = "episodeNumber";
    public static final String JSON_START = "start";
    public static final String JSON_BOOK_RECOMMEND_INFO_URI = "bookRecommendInfoUri";
    public static final String JSON_KEY_VISUAL_URL = "keyVisualUrl";
    public static final String JSON_ANIME_RECOMMEND_INFO_TITLE = "animeRecommendInfoTitle";
    public static final String JSON_NEXT_MAIN_SCENE_PATH = "nextMainScenePath";
    public static final String JSON_RECOMMEND_CONTENT_INFO = "recommendContentInfo";
    public static final String JSON_COMMENT = "comment";
    public static final String JSON_BOOK_WORK_INFO_TITLE = "bookWorkInfoTitle";
    public static final String JSON_CAST_CONTENT_URI = "castContentUri";
    public static final String JSON_CUSTOM_DATA_URL = "customDataUrl";
    public static final String JSON_IMAGE_URL = "imageUrl";
    public static final String JSON_NEXT_PART_DISP_NUMBER = "nextPartDispNumber";
    public static final String JSON_NEXT_PART_TITLE = "nextPartTitle";
    public static final String JSON_BOOK_RECOMMEND_INFO_TITLE = "bookRecommendInfoTitle";
    public static final String JSON_END = "end";
    public static final String JSON_MPD_URL = "mpdUrl";
    public static final String JSON_SKIP_WAIT_TIME = "skipWaitTime";
    public static final String JSON_TITLE = "title";
    public static final String JSON_EPISODE_NO = "episodeNo";
    public static final String JSON_CONTENT_LENGTHS = "contentLengths";
    public static final String JSON_DEFAULT_PLAY = "defaultPlay";
    public static final String JSON_PREV_CONTENT_INFO_URI = "prevContentInfoUri";
    public static final String JSON_NEXT_PART_EXP = "nextPartExp";
    public static final String JSON_CAST_ONE_TIME_KEY = "castOneTimeKey";
    public static final String JSON_LA_URL = "laUrl";
    public static final String JSON_CONTENT_PLAYBACK_INFO = "contentPlaybackInfo";
    public static final String JSON_EPISODE_VISUAL_URL = "episodeVisualUrl";
    public static final String JSON_MIN_TIME_TO_SKIP = "minTimeToSkip";
    public static final String JSON_CONTENT_ID = "contentId";
    public static final String JSON_CONTENT_INFO_URL = "contentInfoUri";
    public static final String JSON_RESUME_POINT_LASTUPDATE = "resumePointLastupdate";
    public static final String JSON_CONTENT_LENGTH = "contentLength";
    public static final String JSON_MULTIDEVICE_STATE = "multideviceState";
    public static final String JSON_RECOMMEND_TYPE = "recommendType";
    public static final String JSON_EPISODE_SORT_ORDER = "episodeSortOrder";
    public static final String JSON_SERIES_KANA = "seriesKana";
    public static final String JSON_NEXT_TITLE = "nextTitle";
    public static final String JSON_PREV_TITLE = "prevTitle";
    public static final String JSON_RESUME_INFO_URL = "resumeInfoUrl";
    public static final String JSON_KEEP_ALIVE_INTERVAL = "keepAliveInterval";
    public static final String JSON_BOOK_SPECIFIED_VOLUME_INFO_TITLE = "bookSpecifiedVolumeInfoTitle";
    public static final String JSON_CID = "cid";
    public static final String JSON_NEXT_CONTENT_INFO_URI = "nextContentInfoUri";
    public static final String JSON_RESULT_CODE = "resultCode";
    public static final String JSON_TYPE = "type";
    public static final String JSON_STREAMING_TO_CAST = "streamingToCast";
    public static final String JSON_BOOK_SPECIFIED_VOLUME_INFO_URI = "bookSpecifiedVolumeInfoUri";
    public static final String JSON_RECOMMEND_TITLE = "recommendTitle";
    public static final String JSON_SHOW_INTERFACE = "showInterface";
    public static final String JSON_CHAPTERS = "chapters";
    private static final String JSON_RESULT_MESSAGE = "resultMessage";
    public static final String JSON_EPISODE_MEASURE = "episodeMeasure";
    public static final String JSON_ANIME_NEXT_CONTENT_INFO_TITLE = "animeNextContentInfoTitle";
    public static final String JSON_LICENSE_URL = "licenseUrl";
    public static final String JSON_CONTENT_URLS = "contentUrls";
    public static final String JSON_ONE_TIME_KEY = "oneTimeKey";
    public static final String JSON_RESUME_INFO_URL_EXPIRATION = "resumeInfoUrlExpiration";
    public static final String JSON_EPISODE_NAME = "episodeName";
    public static final String JSON_CAST_CUSTOM_DATA_URL = "castCustomDataUrl";
    public static final String JSON_RESUME_POINT = "resumePoint";
    public static final String JSON_SERIES_NAME = "seriesName";
    public static final String JSON_START_STATUS = "startStatus";

    /**
     * True for a record built for streaming. It stays false for records loaded through
     * Reader.newRecord, which makes isValid check for the downloaded files.
     */
    private boolean mStreaming;
    private long mId;
    private long mLastModify;
    private boolean mUnPlay;
    private String mContentId;
    private String mTitle;
    private String mSeriesText;
    private String mSeriesKana;
    private Long mDuration;
    private long mFileSize;
    private String mSeriesId;
    private String mEpisodeName;
    private String mEpisodeNumber;
    private String mKeyVisualUrl;
    private String mEpisodeVisualUrl;
    private String mEpisodeSortOrder;
    private Long mLicenseExpirationDate;
    /**
     * Resume position state. It is built from JSON or from the resume_* columns, and its
     * writeToParcel is called unconditionally, so it must be set before parceling.
     */
    private ResumeRecord mResumeRecord;
    private String mCastContentUri;
    public String mCastCustomDataUrl;
    public String mCastOneTimeKey;
    /**
     * Holds one entry per position of the JSON imageUrl array. Null or empty elements are kept as
     * null, so indexes still line up with the source array.
     */
    private final List<String> mImageUrls = new ArrayList<>();
    /**
     * The raw constructor input, before any contentPlaybackInfo unwrapping.
     */
    private String mCastJsonText;
    private String mPrevTitle;
    private String mNextTitle;
    private String mPrevContentInfoUri;
    private String mNextContentInfoUri;
    public String mPreviousWebViewUrl;
    public String mDataSourceUrl;
    /**
     * Set only when the JSON carries contentUrls; otherwise it stays null.
     */
    public ContentQuality mContentQuality;
    public String mOneTimeKey;
    public String mCustomDataUrl;
    public String mLicenseUrl;
    /**
     * Each recommendation holder starts as an empty instance, so the getters and
     * existRecommendInformation never see null for a record built with the default constructor or
     * the Reader.
     */
    private AnimeRecommends mAnimeRecommends = new AnimeRecommends();
    private NextBookRecommendInfo mNextBookRecommendInfo = new NextBookRecommendInfo();
    private NoNextBookRecommendInfo mNoNextBookRecommendInfo = new NoNextBookRecommendInfo();
    private RelatedBookInfo mRelatedBookInfo = new RelatedBookInfo();
    private AnimeRecommendNextContentInfo mAnimeRecommendNextContentInfo = new AnimeRecommendNextContentInfo();
    /**
     * Chapters are kept as JSON text rather than a JSONArray, so they can go into a parcel or a
     * database column as a plain string.
     */
    private String mChapters;
    /**
     * Both skip timings use -1 when the JSON or the database column lacks a value.
     */
    public int mSkipWaitTime;
    public int mMinTimeToSkip;
    private String mJsonText;

    public ContentRecord() {
    }

    /**
     * When mode is true, jsontext is a response envelope holding resultCode and a
     * contentPlaybackInfo object; otherwise it is the playback info itself. The checks run in a
     * fixed order, so the first missing field decides which StoreException code is thrown. Code
     * 101 marks a missing or empty field, and code 200 carries the server's own result code and
     * message.
     */
    public ContentRecord(ContentResolver resolver, String jsontext, boolean isStreaming, boolean mode, boolean isStreamingToCast) throws StoreException, JSONException {
        mStreaming = isStreaming;
        JSONObjectEx json = new JSONObjectEx(jsontext);

        mContentId = json.optString(JSON_CONTENT_ID);
        // contentId is checked before the mode branch because the unwrapping step below copies it
        // into the inner object.
        if (TextUtils.isEmpty(mContentId)) {
            throw new StoreException(101, "contentId is none.", "1");
        }

        if (mode) {
            String resultCode = json.optString(ContentRecord.JSON_RESULT_CODE);
            if (TextUtils.isEmpty(resultCode)) {
                throw new StoreException(101, "result code is none.", "9");
            }

            String resultMessage = json.optString(JSON_RESULT_MESSAGE);

            // Only "0" counts as success. For example, resultCode "5" with resultMessage "x"
            // throws StoreException(200, "x", "5").
            if (!"0".equals(resultCode)) {
                throw new StoreException(200, resultMessage, resultCode);
            }

            // getJSONObject throws JSONException when the key is absent, while an empty object
            // gets its own StoreException code "10".
            final JSONObject contentPlaybackInfo = json.getJSONObject(ContentRecord.JSON_CONTENT_PLAYBACK_INFO);

            if (contentPlaybackInfo.length() == 0) {
                throw new StoreException(101, "contentPlaybackInfo is none.", "10");
            }

            // From here on, json is the inner playback object with contentId copied in, so the
            // title, URL, recommendation and ResumeRecord parsing below read the same flat layout
            // in both modes.
            json = new JSONObjectEx(contentPlaybackInfo.toString());
            json.put(ContentRecord.JSON_CONTENT_ID, mContentId);
        }

        mTitle = json.optString(ContentRecord.JSON_TITLE);
        if (TextUtils.isEmpty(mTitle)) {
            throw new StoreException(101, "title is none.", "2");
        }

        mCastContentUri = json.optString(JSON_CAST_CONTENT_URI);
        mCastCustomDataUrl = json.optString(JSON_CAST_CUSTOM_DATA_URL);
        mCastOneTimeKey = json.optString(JSON_CAST_ONE_TIME_KEY);

        final JSONArray imageUrls = json.optJSONArray(JSON_IMAGE_URL);
        if (imageUrls != null) {
            for (int i = 0; i < imageUrls.length(); i++) {
                // An element that is JSON null or an empty string is stored as null rather than
                // skipped. For example, ["a", "", null] becomes [a, null, null].
                if (imageUrls.isNull(i) || TextUtils.isEmpty(imageUrls.getString(i))) {
                    mImageUrls.add(null);
                } else {
                    mImageUrls.add(imageUrls.getString(i));
                }
            }
        }

        // Keeps the original text, including the envelope when mode is true, not the unwrapped
        // object.
        mCastJsonText = jsontext;

        // Casting requires the three cast fields and skips the local-player fields entirely. As a
        // result, mDataSourceUrl, mOneTimeKey, mCustomDataUrl and mLicenseUrl stay null on cast
        // records.
        if (isStreamingToCast) {
            if (TextUtils.isEmpty(mCastContentUri)) {
                throw new StoreException(101, "cast content uri is null.", "8");
            }

            if (TextUtils.isEmpty(mCastCustomDataUrl)) {
                throw new StoreException(101, "cast custom data url is null.", "19");
            }

            if (TextUtils.isEmpty(mCastOneTimeKey)) {
                throw new StoreException(101, "cast one time key is null.", "20");
            }
        }

        if (!isStreamingToCast) {
            mDataSourceUrl = json.optString(ContentRecord.JSON_MPD_URL);
            if (TextUtils.isEmpty(mDataSourceUrl)) {
                throw new StoreException(101, "mpdUrl is none.", "11");
            }

            // contentUrls is optional. If it is present, fromJson must yield a quality; a null
            // result fails with code "18".
            final JSONObject contentUrls = json.optJSONObject(JSON_CONTENT_URLS);
            if (contentUrls != null) {
                mContentQuality = ContentQuality.Companion.fromJson(contentUrls);
                if (mContentQuality == null) {
                    throw new StoreException(101, "contentUrls is empty.", "18");
                }
            }

            mOneTimeKey = json.optString(JSON_ONE_TIME_KEY);
            if (TextUtils.isEmpty(mOneTimeKey)) {
                throw new StoreException(101, "oneTimeKey is none.", "12");
            }

            mCustomDataUrl = json.optString(JSON_CUSTOM_DATA_URL);
            if (TextUtils.isEmpty(mCustomDataUrl)) {
                throw new StoreException(101, "customDataUrl is none.", "13");
            }

            mLicenseUrl = json.optString(JSON_LICENSE_URL);
            if (TextUtils.isEmpty(mLicenseUrl)) {
                throw new StoreException(101, "licenseUrl is none.", "14");
            }
        }

        // isNull is true both for a missing key and for JSON null, so either case yields an empty
        // title rather than the text "null".
        mPrevTitle = json.isNull(JSON_PREV_TITLE) ? "" : json.optString(JSON_PREV_TITLE);
        mNextTitle = json.isNull(JSON_NEXT_TITLE) ? "" : json.optString(JSON_NEXT_TITLE);
        mPrevContentInfoUri = json.optString(JSON_PREV_CONTENT_INFO_URI);
        mNextContentInfoUri = json.optString(JSON_NEXT_CONTENT_INFO_URI);
        mPreviousWebViewUrl = json.optString(JSON_PREVIOUS_WEB_VIEW_URL);

        // Each recommendation holder parses its own keys from the same flattened object and
        // replaces the empty default.
        mAnimeRecommends = new AnimeRecommends(json);
        mNextBookRecommendInfo = new NextBookRecommendInfo(json);
        mNoNextBookRecommendInfo = new NoNextBookRecommendInfo(json);
        mRelatedBookInfo = new RelatedBookInfo(json);
        mAnimeRecommendNextContentInfo = new AnimeRecommendNextContentInfo(json);

        // The ResumeRecord is saved through the resolver only for local playback. Cast records
        // build it without persisting it.
        mResumeRecord = new ResumeRecord(json, mode);
        if (!isStreamingToCast) {
            mResumeRecord.save(resolver, true, true);
        }

        final JSONArray chapters = json.optJSONArray(JSON_CHAPTERS);
        if (chapters != null) {
            // Stored as text; getChapters parses it again when it is read.
            mChapters = chapters.toString();
        }

        // A missing key yields -1, matching the default used by Reader.updateFromDB.
        mSkipWaitTime = json.optInt(JSON_SKIP_WAIT_TIME, -1);
        mMinTimeToSkip = json.optInt(JSON_MIN_TIME_TO_SKIP, -1);
    }

    public boolean isStreaming() {
        return mStreaming;
    }

    public boolean isUnPlay() {
        return mUnPlay;
    }

    public String getContentId() {
        return mContentId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSeriesText() {
        return mSeriesText;
    }

    public Long getDuration() {
        return mDuration;
    }

    public long getId() {
        return mId;
    }

    public long getFileSize() {
        return mFileSize;
    }

    /**
     * A streaming record is always valid. A downloaded one needs its MPD file and both mp4 files
     * (track arguments 1 and 0) present on disk, so if any one is missing it is invalid.
     */
    public boolean isValid(Context context) {
        if (isStreaming()) {
            return true;
        }

        File mpdFile = ContextUtils.getMpdFilePath(context, mContentId);
        File videoFile = ContextUtils.getMp4FilePath(context, 1, mContentId);
        File audioFile = ContextUtils.getMp4FilePath(context, 0, mContentId);
        if (!mpdFile.exists() || !videoFile.exists() || !audioFile.exists()) {
            return false;
        }

        return true;
    }

    public ResumeRecord getResume() {
        return mResumeRecord;
    }

    public void setResume(ResumeRecord resumeRecord) {
        mResumeRecord = resumeRecord;
    }

    public String getSeriesId() {
        return mSeriesId;
    }

    public String getEpisodeName() {
        return mEpisodeName;
    }

    public String getEpisodeNumber() {
        return mEpisodeNumber;
    }

    public String getEpisodeVisualUrl() {
        return mEpisodeVisualUrl;
    }

    public String getCastContentUri() {
        return mCastContentUri;
    }

    /**
     * Returns the record's own list, not a copy, so changes by callers show up in the record and
     * in later parceling.
     */
    public List<String> getImageUrls() {
        return mImageUrls;
    }

    public String getCastJsonText() {
        return mCastJsonText;
    }

    public void setCastJsonText(String castJsonText) {
        mCastJsonText = castJsonText;
    }

    public String getJsonText() {
        return mJsonText;
    }

    public Long getLicenseExpirationDate() {
        return mLicenseExpirationDate;
    }

    /**
     * The title is returned only when a previous-content URI exists, so callers can test for null
     * to decide whether a previous item is linked.
     */
    public String getPrevTitle() {
        return TextUtils.isEmpty(mPrevContentInfoUri) ? null : mPrevTitle;
    }

    /**
     * Same rule as getPrevTitle, keyed on the next-content URI.
     */
    public String getNextTitle() {
        return TextUtils.isEmpty(mNextContentInfoUri) ? null : mNextTitle;
    }

    public String getPrevContentInfoUri() {
        return mPrevContentInfoUri;
    }

    public String getNextContentInfoUri() {
        return mNextContentInfoUri;
    }

    /**
     * Applies refreshed metadata only when the content ids match; otherwise it returns false and
     * leaves the record untouched. On a match, the title, chapters and both skip timings are
     * overwritten, even with null or -1 values.
     */
    public boolean updateContentInfoForAcquireLicense(LicenseManager.UpdateContentInfo contentInfo) {
        if (!contentInfo.mContentId.equals(getContentId())) {
            return false;
        }
        mTitle = contentInfo.mTitle;
        mChapters = contentInfo.mChapters;
        mSkipWaitTime = contentInfo.mSkipWaitTime;
        mMinTimeToSkip = contentInfo.mMinTimeToSkip;

        return true;
    }

    /**
     * Checks the five recommendation holders in a fixed order and stops at the first valid one. It
     * returns false only when all five report invalid.
     */
    public boolean existRecommendInformation() {
        if (getNextBookRecommendInfo().isValid()) {
            return true;
        }

        if (getNoNextBookRecommendInfo().isValid()) {
            return true;
        }

        if (getRelatedBookInfo().isValid()) {
            return true;
        }

        if (getAnimeRecommends().isValid()) {
            return true;
        }

        if (getAnimeRecommendNextContentInfo().isValid()) {
            return true;
        }

        return false;
    }

    public AnimeRecommends getAnimeRecommends() {
        return mAnimeRecommends;
    }

    public NextBookRecommendInfo getNextBookRecommendInfo() {
        return mNextBookRecommendInfo;
    }

    public NoNextBookRecommendInfo getNoNextBookRecommendInfo() {
        return mNoNextBookRecommendInfo;
    }

    public RelatedBookInfo getRelatedBookInfo() {
        return mRelatedBookInfo;
    }

    public AnimeRecommendNextContentInfo getAnimeRecommendNextContentInfo() {
        return mAnimeRecommendNextContentInfo;
    }

    /**
     * Builds a new JSONArray on every call, so callers can change the result without affecting the
     * record. It returns null when no chapters were stored or when the stored text fails to parse,
     * in which case it logs a warning.
     */
    public JSONArray getChapters() {
        if (mChapters != null) {
            try {
                return new JSONArray(mChapters);
            } catch (JSONException e) {
                Log.w("'chapters' convert failed.", e);
            }
        }

        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Booleans are written as 1 or 0, and the CREATOR reads them back by comparing with 1.
        parcel.writeInt(mStreaming ? 1 : 0);
        parcel.writeLong(mId);
        parcel.writeLong(mLastModify);
        parcel.writeLong(mFileSize);
        parcel.writeString(mContentId);
        parcel.writeString(mTitle);
        // Nested objects write their own sections inline, in the same position the CREATOR reads
        // them.
        mResumeRecord.writeToParcel(parcel, flags);
        parcel.writeString(mCastContentUri);
        parcel.writeString(mCastCustomDataUrl);
        parcel.writeString(mCastOneTimeKey);
        parcel.writeStringList(mImageUrls);
        parcel.writeString(mCastJsonText);
        parcel.writeString(mPrevTitle);
        parcel.writeString(mNextTitle);
        parcel.writeString(mPrevContentInfoUri);
        parcel.writeString(mNextContentInfoUri);
        parcel.writeString(mPreviousWebViewUrl);
        parcel.writeString(mDataSourceUrl);
        parcel.writeString(ContentQuality.Companion.toString(mContentQuality));
        parcel.writeString(mOneTimeKey);
        parcel.writeString(mCustomDataUrl);
        parcel.writeString(mLicenseUrl);
        mAnimeRecommends.writeToParcel(parcel, flags);
        mNextBookRecommendInfo.writeToParcel(parcel, flags);
        mNoNextBookRecommendInfo.writeToParcel(parcel, flags);
        mRelatedBookInfo.writeToParcel(parcel, flags);
        mAnimeRecommendNextContentInfo.writeToParcel(parcel, flags);
        parcel.writeString(mChapters);
        parcel.writeInt(mSkipWaitTime);
        parcel.writeInt(mMinTimeToSkip);
    }

    /**
     * Maps one row of a content cursor onto a ContentRecord. Fetch supplies the typed column
     * getters over the wrapped cursor.
     */
    public static class Reader extends Fetch {

        public Reader(Cursor cursor) {
            super(cursor);
        }

        /**
         * The new record keeps mStreaming false, so isValid treats it as a downloaded item.
         */
        public ContentRecord newRecord() {
            ContentRecord record = new ContentRecord();
            updateFromDB(record);
            return record;
        }

        /**
         * Overwrites the column-backed fields of an existing record. The resume state is always
         * replaced with a fresh ResumeRecord, while fields that have no column, such as the cast
         * data, prev/next links and recommendations, are left as they were.
         */
        public void updateFromDB(ContentRecord record) {

            record.mId = getLong("_id");
            // Each string getter is passed the record's current value as its first argument,
            // alongside the column name.
            record.mContentId = getString(record.mContentId, "content_id");
            record.mTitle = getString(record.mTitle, "title");
            record.mSeriesId = getString(record.mSeriesId, "series_id");
            record.mSeriesText = getString(record.mSeriesText, "series_name");
            record.mSeriesKana = getString(record.mSeriesKana, "series_kana");
            record.mUnPlay = getInt("un_play") == 1;
            record.mDuration = getLong("duration");
            record.mFileSize = getLong("file_size");
            record.mLastModify = getLong("last_modification");
            record.mEpisodeName = getString(record.mEpisodeName, "episode_name");
            record.mEpisodeNumber = getString(record.mEpisodeNumber, "episode_number");
            record.mKeyVisualUrl = getString(record.mKeyVisualUrl, "key_visual_url");
            record.mEpisodeVisualUrl = getString(record.mEpisodeVisualUrl, "episode_visual_url");
            record.mEpisodeSortOrder = getString(record.mEpisodeSortOrder, "episode_sort_order");
            record.mLicenseExpirationDate = getLong("license_expiration_date");
            record.mResumeRecord = new ResumeRecord();
            // The resume record takes its content id from the record itself, not from a column of
            // its own.
            record.mResumeRecord.mContentId = record.mContentId;
            record.mResumeRecord.mPoint = getInt("resume_point");
            record.mResumeRecord.mLastupdate = getLong("resume_point_lastupdate");
            record.mResumeRecord.mInfoUrl = getString(record.mResumeRecord.mInfoUrl, "resume_info_url");
            record.mResumeRecord.mInfoUrlExpiration = getLong("resume_info_url_expiration");
            record.mResumeRecord.mMultiDeviceState = getInt("multi_device_state") == 1;
            // A database record always plays from the local MPD path derived from its content id,
            // not from a server mpdUrl.
            record.mDataSourceUrl = ContextUtils.getMpdFilePath(MyApplication.getInstance(), record.getContentId()).getAbsolutePath();
            // A missing value falls back to -1, the same default the JSON constructor uses.
            record.mSkipWaitTime = getIntOrDefault("skip_wait_time", -1);
            record.mMinTimeToSkip = getIntOrDefault("min_time_to_skip", -1);
            // Passes null rather than the current value as the first argument, unlike the other
            // string columns.
            record.mChapters = getString(null, "chapters");
        }
    }
}
