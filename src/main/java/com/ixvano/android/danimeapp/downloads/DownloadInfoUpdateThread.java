/*
 * Background thread that refreshes stored metadata for a list of content ids. For each id it
 * requests the download-info endpoint, URL-decodes and parses the reply, preloads the key and
 * episode images, and writes the non-empty fields to the content row and the series row. When at
 * least one id counts as updated, the listener's onSuccess runs on this thread. A failure for one
 * id is logged and the loop moves on to the next.
 */
package com.ixvano.android.danimeapp.downloads;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Process;

import com.ixvano.android.danimeapp.AccessPoint;
import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.contents.Contents;
import com.ixvano.android.danimeapp.contents.SeriesDataUpdater;
import com.ixvano.android.danimeapp.http.HttpClient;
import com.ixvano.android.danimeapp.log.Log;
import com.ixvano.android.danimeapp.util.JSONObjectEx;
import com.ixvano.android.danimeapp.util.MiscUtils;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ImageLoader;

public class DownloadInfoUpdateThread extends Thread {
    /**
     * Called from the worker thread, not the main thread.
     */
    public interface OnDBUpdateCompleteListener {
        void onSuccess();
    }

    /**
     * 30 seconds in milliseconds, applied to each request.
     */
    private static final int TIMEOUT = 30 * 1000;
    private static final String QUERY_CONTENT_DATA = "contentData";

    private final Context mContext;
    /**
     * Held by reference and iterated on the worker thread.
     */
    private final ArrayList<String> mContentIdList;
    private final OnDBUpdateCompleteListener mListener;
    private final ContentResolver mResolver;

    public DownloadInfoUpdateThread(Context context,
            ArrayList<String> contentIdList,
            OnDBUpdateCompleteListener listener) {
        super("Queuing DownloadInfo Update");
        mContext = context;
        mContentIdList = contentIdList;
        mListener = listener;
        mResolver = context.getContentResolver();
    }

    /**
     * A reply without a contentData array is the end case, and updateDownloadInfo counts it as an
     * update.
     */
    private boolean isEndContentsParameter(JSONObjectEx json) {
        return (json.optJSONArray(QUERY_CONTENT_DATA) == null);
    }

    /**
     * True only if all nine fields are present and non-empty; it decides whether the item counts
     * as updated, not whether it is saved.
     */
    private boolean isValidParameter(JSONObject json) {
        if (json.optString("contentId").isEmpty()) {
            return false;
        }
        if (json.optString("keyVisualUri").isEmpty()) {
            return false;
        }
        if (json.optString("episodeVisualUri").isEmpty()) {
            return false;
        }
        if (json.optString("seriesName").isEmpty()) {
            return false;
        }
        if (json.optString("seriesKana").isEmpty()) {
            return false;
        }
        if (json.optString("episodeName").isEmpty()) {
            return false;
        }
        if (json.optString("episodeNumber").isEmpty()) {
            return false;
        }
        if (json.optString("episodeSortOrder").isEmpty()) {
            return false;
        }
        if (json.optString("episodeMeasure").isEmpty()) {
            return false;
        }
        return true;
    }

    private void saveContentsDataToDB(String contentId, ContentValues values) {
        final String whereClause = "content_id = ?";
        final String[] whereArgs = new String[] { contentId };
        mResolver.update(Contents.CONTENT_URI, values, whereClause, whereArgs);
    }

    /**
     * Creates a new SeriesDataUpdater on each call and applies the values to the given series id.
     */
    private void saveSeriesDataToDB(String seriesId, ContentValues values) {
        SeriesDataUpdater seriesDataUpdater =
                new SeriesDataUpdater(mResolver);
        seriesDataUpdater.update(seriesId, values);
    }

    /**
     * Returns true if any id's reply lacked contentData or carried a complete item. Non-OK
     * statuses are logged and skipped; exceptions from the network, decoding, parsing or an empty
     * array are caught for that id alone.
     */
    private boolean updateDownloadInfo() {
        boolean isUpdate = false;
        for (String contentId : mContentIdList) {
            try {
                HttpClient.Request request = new HttpClient.Request();
                request.addParam("contentId", contentId);
                HttpClient client = new HttpClient(mContext);
                client.setTimeout(TIMEOUT);
                HttpClient.Response response = client.request(AccessPoint.getUrl(
                        R.id.download_info_url), request);
                if (response.isOK()) {
                    String json = URLDecoder.decode(response.getBodyText(),
                            "UTF-8");
                    JSONObjectEx jsonEx = new JSONObjectEx(json);
                    if (!isEndContentsParameter(jsonEx)) {
                        JSONArray jsonArray = jsonEx.optJSONArray(QUERY_CONTENT_DATA);
                        if (jsonArray == null) {
                            continue;
                        }
                        // Only the first element is used; an empty array throws and is caught
                        // below.
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        String contentData = jsonObject.optString("contentId");
                        if (contentData == null) {
                            continue;
                        }
                        ContentValues contentsUpdateValues = new ContentValues();
                        ContentValues seriesUpdateValues = new ContentValues();
                        String keyVisualUrl = jsonObject.optString("keyVisualUri");

                        // The key visual belongs to the series, so it is preloaded under the
                        // series id and saved to the series row; the episode visual is keyed by
                        // content id.
                        if (!keyVisualUrl.isEmpty()) {
                            String seriesId = MiscUtils.toSeriesId(contentData);
                            ImageLoader.getInstance().preload(mContext,
                                    seriesId, keyVisualUrl);
                            seriesUpdateValues.put("key_visual_url",
                                    keyVisualUrl);
                        }

                        String episodeVisualUrl = jsonObject.optString("episodeVisualUri");
                        if (!episodeVisualUrl.isEmpty()) {
                            ImageLoader.getInstance().preload(mContext,
                                    contentData, episodeVisualUrl);
                            contentsUpdateValues.put("episode_visual_url",
                                    episodeVisualUrl);
                        }

                        String seriesName = jsonObject.optString("seriesName");

                        if (!seriesName.isEmpty()) {
                            contentsUpdateValues.put("series_name", seriesName);
                        }
                        String seriesKana = jsonObject.optString("seriesKana");
                        if (!seriesKana.isEmpty()) {
                            contentsUpdateValues.put("series_kana", seriesKana);
                        }
                        String episodeName = jsonObject.optString("episodeName");
                        if (!episodeName.isEmpty()) {
                            contentsUpdateValues.put("episode_name", episodeName);
                        }
                        String episodeNumber = jsonObject.optString("episodeNumber");
                        if (!episodeNumber.isEmpty()) {
                            contentsUpdateValues.put("episode_number", episodeNumber);
                        }
                        String episodeMeasure = jsonObject.optString("episodeMeasure");
                        if (!episodeMeasure.isEmpty()) {
                            contentsUpdateValues.put("episode_measure", episodeMeasure);
                        }
                        String episodeSortOrder = jsonObject.optString("episodeSortOrder");
                        if (!episodeSortOrder.isEmpty()) {
                            contentsUpdateValues.put("episode_sort_order", episodeSortOrder);
                        }
                        // Both writes happen before isValidParameter, so an item with some empty
                        // fields still saves the fields it has.
                        saveContentsDataToDB(contentData, contentsUpdateValues);
                        // The series row is chosen by the first five characters of the content id;
                        // a shorter id throws and is handled by the per-id catch.
                        saveSeriesDataToDB(contentData.substring(0, 5),
                                seriesUpdateValues);
                        if (!isValidParameter(jsonObject)) {
                            continue;
                        } else {
                            isUpdate = true;
                        }
                    } else {
                        isUpdate = true;
                    }
                } else {
                    Log.v("don't update download info."
                            + " response status=" + response.getStatusCode());
                }
            } catch (Exception e) {
                Log.w("failed. " + e);
            }
        }
        return isUpdate;
    }

    @Override
    public void run() {
        Log.v("downloadInfo update thread start");
        // Lowers priority so the network and database work yields to foreground threads.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        try {
            boolean isUpdate = updateDownloadInfo();
            // The listener is optional and is not called when nothing counted as updated.
            if (mListener != null && isUpdate) {
                mListener.onSuccess();
            }
        } catch (Exception e) {
            Log.w("failed.", e);
        }
        Log.v("downloadInfo update thread end");
    }
}
