/*
 * Tracks the current content of a playback list, moves to the next or previous item, and travels
 * between components as a Parcelable. For non-streaming items the neighbour is found by scanning a
 * content-provider query held in mQueryInfo. For streaming items it is fetched as JSON from the
 * next/previous info URI on the record. moveTo fills in a series query when no sort order is set,
 * chooses the path, replaces mContent with the result and reports through OnCompleteListener.
 * mContent must be set before moveTo or canMoveToNext, since both read its content id.
 */
package com.ixvano.android.danimeapp.player;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.StoreException;
import com.ixvano.android.danimeapp.contents.ContentRecord;
import com.ixvano.android.danimeapp.contents.Contents;
import com.ixvano.android.danimeapp.contents.QueryInfo;
import com.ixvano.android.danimeapp.http.HttpClient;
import com.ixvano.android.danimeapp.log.Log;
import com.ixvano.android.danimeapp.presentation.settings.QualitySettingDefinition;
import com.ixvano.android.danimeapp.util.HttpUtils;
import com.ixvano.android.danimeapp.util.IOUtils;

import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONException;

public class Playlist implements Parcelable {

    private static final int LIST_TYPE_OTHER = 0;

    public static final int LIST_CONTENT_LIST = 1;

    public static final int LIST_IN_SERIES_CONTENT_LIST = 3;

    public static final String EXTRA_PLAYLIST = "playlist";

    /** HTTPリクエストタイムアウト時間(ミリ秒) */
    private static final int JSON_REQUEST_TIMEOUT = 30000;

    private int mFromListType = LIST_TYPE_OTHER;

    private QueryInfo mQueryInfo;

    private ContentRecord mContent;

    /**
     * Callbacks for moveTo; onSuccess may receive null when there is no neighbour, and the onError
     * minor codes are built in the HTTP findNext.
     */
    public interface OnCompleteListener {

        void onSuccess(ContentRecord content);

        void onError(String minorCode);

        void onError(String minorCode, String message);

        void onSslError(int ocspCode, String url);
    }

    public Playlist() {
        mQueryInfo = new QueryInfo();
    }

    /**
     * Answers with the same cursor scan used for non-streaming items, so for streaming content it
     * consults the local query, not the info URIs.
     */
    public boolean canMoveToNext(Context ctx, boolean isForward) {
        return findNext(ctx, isForward) != null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ContentRecord getContent() {
        return mContent;
    }

    public void moveTo(final Context ctx, final boolean isForward,
            final String castPlay, final QualitySettingDefinition quality,
            final OnCompleteListener listener) {

        // 並び順が未設定の場合は、同じシリーズのコンテンツを検索条件とする
        if (TextUtils.isEmpty(mQueryInfo.getOrderBy())) {
            ContentRecord record = Contents.findByContentId(ctx, mContent.getContentId());

            // When the record is not in the database the query is left unchanged.
            if (record != null) {
                String selection = "series_id = ?";
                String[] selectionArgs = { record.getSeriesId() };

                // Sorting by content_id gives the scan a fixed order and a non-empty orderBy, so
                // later calls skip this lookup.
                mQueryInfo = new QueryInfo(selection, selectionArgs, "content_id");
            }
        }

        if (mContent.isStreaming()) {
            // ストリーミングの場合

            String jsonUrl = isForward ? mContent.getNextContentInfoUri() : mContent.getPrevContentInfoUri();

            // An empty URI means no neighbour: the listener gets null and mContent is kept.
            if (TextUtils.isEmpty(jsonUrl)) {
                Log.w("json url is none.");
                listener.onSuccess(null);
                return;
            }

            // The selected quality's server value and the cast flag are added as query parameters
            // to the info URI.
            final HashMap<String, String> queries = new HashMap<>();
            queries.put("defaultPlay", quality.getDASServerInterfaceValue());
            queries.put("castPlay", castPlay);

            jsonUrl = HttpUtils.appendQueryToUrl(jsonUrl, queries);

            findNext(ctx, mContent, jsonUrl, new OnCompleteListener() {
                @Override
                public void onError(String minorCode) {
                    listener.onError(minorCode);
                }

                @Override
                public void onError(String minorCode, String message) {
                    listener.onError(minorCode, message);
                }

                @Override
                public void onSslError(int ocspCode, String url) {
                    listener.onSslError(ocspCode, url);
                }

                @Override
                public void onSuccess(ContentRecord content) {
                    // mContent changes only on success; after any error the playlist still points
                    // at the old item.
                    mContent = content;
                    listener.onSuccess(mContent);
                }
            });

        } else {
            // ストリーミング以外の場合

            mContent = findNext(ctx, isForward);
            // The listener gets null when the current item has no neighbour in that direction or
            // is not among the rows.
            listener.onSuccess(mContent);
        }
    }

    public void setContent(ContentRecord record) {
        mContent = record;
    }

    public void setFromListType(int listType) {
        mFromListType = listType;
    }

    public void setQueryInfo(QueryInfo queryInfo) {
        mQueryInfo = queryInfo;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match createFromParcel: list type, query info, a 1/0 presence
        // flag, then the record only when present.
        dest.writeInt(mFromListType);
        mQueryInfo.writeToParcel(dest, flags);
        dest.writeInt(mContent != null ? 1 : 0);
        if (mContent != null) {
            mContent.writeToParcel(dest, flags);
        }
    }

    /**
     * Walks the cursor to the row whose content id equals the current one, then steps one row in
     * the requested direction. Example: with rows A, B, C and current B, forward gives C and
     * backward gives A. With current C, forward finds no next row and yields null, as does a
     * current id missing from the rows.
     */
    private ContentRecord findNext(Context ctx, boolean isForward) {
        if (!canSkip()) {
            return null;
        }

        String selection = mQueryInfo.getSelection();
        String[] selectionArgs = mQueryInfo.getSelectionArgs();
        String orderBy = mQueryInfo.getOrderBy();
        Cursor records = null;

        try {
            records = ctx.getContentResolver().query(
                    Contents.CONTENT_JOIN_URI, null, selection, selectionArgs, orderBy);

            // A null cursor or an empty result leaves nothing to move to.
            if ((records == null) || (!records.moveToFirst())) {
                return null;
            }

            do {
                // A reader is made for each row; after a move a new reader is built on the moved
                // cursor to read the neighbour.
                ContentRecord.Reader reader = new ContentRecord.Reader(records);
                ContentRecord rowRecord = reader.newRecord();

                if (TextUtils.equals(rowRecord.getContentId(), mContent.getContentId())) {
                    if (isForward) {
                        if (records.moveToNext()) {
                            reader = new ContentRecord.Reader(records);
                            return reader.newRecord();
                        }
                        break;
                    }
                    if (records.moveToPrevious()) {
                        reader = new ContentRecord.Reader(records);
                        return reader.newRecord();
                    }
                    break;
                }

            } while (records.moveToNext());

        } finally {
            // Runs on every return path, including the early returns inside the loop.
            IOUtils.closeQuietly(records);
        }

        return null;
    }

    /**
     * Fetches the neighbour through HttpClient.requestThread and maps every failure to a minor
     * code for the listener.
     */
    private void findNext(final Context ctx, final ContentRecord current, final String url, final OnCompleteListener listener) {

        HttpClient api = new HttpClient(ctx);
        api.setTimeout(JSON_REQUEST_TIMEOUT);
        api.setMethod(HttpClient.METHOD_GET);
        api.requestThread(url, null, null, new HttpClient.OnResponseListener() {
            @Override
            public void onResponse(@NonNull HttpClient.Response response) {

                try {
                    if (response.isOK()) {
                        String responseBody = response.getBodyText();
                        // The body is URL-decoded as UTF-8 before parsing; an empty result is
                        // reported as minor code "0".
                        String decodedBody = URLDecoder.decode(responseBody, "UTF-8");

                        if (TextUtils.isEmpty(decodedBody)) {
                            listener.onError("0");
                            return;
                        }

                        // The new record takes the streaming flag of the current one.
                        ContentRecord record = new ContentRecord(ctx.getContentResolver(), decodedBody,
                                current.isStreaming(), true, false);

                        listener.onSuccess(record);
                    } else if (response.isSSLError()){
                        listener.onSslError(response.getOcspCode(), url);
                    } else if (response.getResultCode() != HttpClient.RC_SUCCESS) {
                        listener.onError("100-" + response.getResultCode());
                    }
                    else if (response.getStatusCode() != HttpClient.STATUS_CODE_SUCCESS) {
                        listener.onError("102-" +response.getStatusCode());
                    }

                } catch (StoreException e) {
                    if (e.getCode() == StoreException.ERROR_WITH_MESSAGE) {
                        // Example: minor code "12" yields "101-12"; an empty minor code leaves
                        // plain "101".
                        String errorCode = "101";
                        if (!TextUtils.isEmpty(e.getMinorCode())) {
                            errorCode += ("-" + e.getMinorCode());
                        }

                        if (TextUtils.isEmpty(e.getMessage())) {
                            listener.onError(errorCode);
                        } else {
                            // The server message and the code are combined through a string
                            // resource and go to the two-argument onError.
                            String message = ctx.getString(R.string.continuous_play_error_message,
                                    e.getMessage(), errorCode);
                            listener.onError(errorCode, message);
                        }
                    } else {
                        // Other store errors pass on only their own minor code.
                        listener.onError(e.getMinorCode());
                    }
                } catch (JSONException e) {
                    // JSON failures map to "103" and anything else to "104"; this catch has to
                    // stay ahead of the generic one to be reached.
                    listener.onError("103");
                } catch (Exception e) {
                    listener.onError("104");
                }
            }
        });
    }

    private boolean canSkip() {
        // The scan needs both the current id and a query.
        return ((mContent.getContentId() != null) && (mQueryInfo != null));
    }

    public static final Parcelable.Creator<Playlist> CREATOR = new Parcelable.Creator<Playlist>() {
        public Playlist createFromParcel(Parcel source) {
            // The constructor's default QueryInfo is replaced by the one read from the parcel.
            Playlist playlist = new Playlist();
            playlist.mFromListType = source.readInt();
            playlist.mQueryInfo = QueryInfo.CREATOR.createFromParcel(source);
            if (source.readInt() != 0) {
                playlist.mContent = ContentRecord.CREATOR.createFromParcel(source);
            }

            return playlist;
        }

        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };
}
