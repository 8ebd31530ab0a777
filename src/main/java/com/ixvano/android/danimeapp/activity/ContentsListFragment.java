/*
 * Lists stored and downloading episodes from the joined contents query in a cursor-backed list.
 * Each row shows either a finished file (length, size, unplayed mark, watch progress) or a
 * download in progress (status icon, byte progress, tap to pause or restart). When the preference
 * "downloadSeriesListSeriesId" is present, the list works in series mode: rows use the series
 * layout, sort is forced to title, the title comes from that series, and a footer offers the
 * series detail page and a series-wide download. The series download is a chain: the footer button
 * asks the dispatcher whether it can start from the last row, onSucceeded shows a confirm dialog
 * that calls downloadSeries, and the other listener callbacks re-enable the button, hide the inner
 * indicator or show a toast. Progress receivers registered by row bindings are kept in one set, so
 * rebinding and onDestroyView can unregister them.
 */
package com.ixvano.android.danimeapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.ResourceCursorAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvano.android.danimeapp.AccessPoint;
import com.ixvano.android.danimeapp.MyApplication;
import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.component.ConfirmBottomSheetDialogFragment;
import com.ixvano.android.danimeapp.component.DialogBuilder;
import com.ixvano.android.danimeapp.component.DialogWrapper;
import com.ixvano.android.danimeapp.component.RemoteImageView;
import com.ixvano.android.danimeapp.contents.ContentRecord;
import com.ixvano.android.danimeapp.contents.Contents;
import com.ixvano.android.danimeapp.contents.CursorCombinator;
import com.ixvano.android.danimeapp.contents.CustomCursorWrapper;
import com.ixvano.android.danimeapp.contents.EpisodeCursorCombinator;
import com.ixvano.android.danimeapp.contents.QueryInfo;
import com.ixvano.android.danimeapp.contents.ResumeRecord;
import com.ixvano.android.danimeapp.downloads.AnimeDownloadDispatcher;
import com.ixvano.android.danimeapp.downloads.AnimeDownloadFailureReason;
import com.ixvano.android.danimeapp.downloads.AnimeLatestSeriesDownloadCheckListener;
import com.ixvano.android.danimeapp.downloads.AnimeSeriesDownloadListener;
import com.ixvano.android.danimeapp.downloads.DownloadRecord;
import com.ixvano.android.danimeapp.downloads.DownloadableNetworkState;
import com.ixvano.android.danimeapp.downloads.DownloadableState;
import com.ixvano.android.danimeapp.downloads.Downloads;
import com.ixvano.android.danimeapp.downloads.SeriesDownloadLimitCount;
import com.ixvano.android.danimeapp.downloads.download.AnimeDownloadController;
import com.ixvano.android.danimeapp.downloads.download.AnimeDownloadInfoSearcher;
import com.ixvano.android.danimeapp.analytics.AnalyticsTracker;
import com.ixvano.android.danimeapp.analytics.FADispatcher;
import com.ixvano.android.danimeapp.log.Log;
import com.ixvano.android.danimeapp.player.Playlist;
import com.ixvano.android.danimeapp.util.ContextUtils;
import com.ixvano.android.danimeapp.util.MiscUtils;
import com.ixvano.android.danimeapp.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import unnamed.AnalyticsEvent;
import unnamed.ErrorMessage;
import unnamed.ErrorCategory;
import unnamed.ErrorDomain;
import unnamed.ErrorReason;
import unnamed.FragmentStateChecker;
import unnamed.ImageLoader;
import unnamed.IndicatorFactory;
import unnamed.LoadingIndicator;
import unnamed.ScreenViewTracker;
import unnamed.ViewInflateKt;
import unnamed.WidthAnimation;

/**
 * Implements both download listener interfaces so the dispatcher reports series checks and series
 * download results back here. The callbacks post their view changes through runOnUiThread, so they
 * work whichever thread calls them.
 */
public class ContentsListFragment extends EditableListFragment
        implements AnimeSeriesDownloadListener, AnimeLatestSeriesDownloadCheckListener {

    /**
     * Filter that reaches the loader through getContentSelection and getContentSelectionArgs and
     * is copied into each Playlist. Its order-by is overwritten from mSortParam by both
     * restartLoader overloads.
     */
    private QueryInfo mQueryInfo = new QueryInfo();
    /**
     * Current sort mode: SORT_ORDER_TITLE, SORT_ORDER_DATE, or any other value for episode order.
     * It is written only by getCombineSortOrderSql through setSortParam.
     */
    private int mSortParam;

    /**
     * Handed to the player as the kind of list the playback was started from.
     */
    private int mListType = Playlist.LIST_CONTENT_LIST;

    /**
     * Created in onAttach, so it is null before the first attach; the click handlers and dialog
     * check for that.
     */
    private AnimeDownloadDispatcher mDispatcher;
    /**
     * Non-null only while the indicator is shown. Show and hide both run on the UI thread and
     * check this field to avoid a second indicator or a double hide.
     */
    private LoadingIndicator mInnerIndicatorView;
    /**
     * Progress receivers currently registered with LocalBroadcastManager by bindView. Entries are
     * removed when a row is rebound and all are dropped in onDestroyView.
     */
    private final Set<BroadcastReceiver> mProgressReceivers = new HashSet<>();

    /**
     * Reapplies the current sort to mQueryInfo after the superclass restart, so a Playlist built
     * later carries the list's order.
     */
    @UiThread
    @Override
    public void restartLoader() {
        super.restartLoader();
        mQueryInfo.setOrderBy(getSortOrderSql(mSortParam));
    }

    /**
     * Same as restartLoader(), for a given loader id.
     */
    @UiThread
    @Override
    public void restartLoader(int loaderId) {
        super.restartLoader(loaderId);
        mQueryInfo.setOrderBy(getSortOrderSql(mSortParam));
    }

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment is created. onLoginRequired launches it. After a successful login it repeats
     * the footer button's series check from the last adapter row; on any other result, or with an
     * empty list, nothing happens.
     */
    private final ActivityResultLauncher<Intent> mOverlayLoginActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    ContentsListAdapter adapter = (ContentsListAdapter) getListAdapter();
                    if (adapter != null) {
                        // The last row is the start point for the series check; an empty list
                        // gives -1, which the next check skips.
                        int position = adapter.getCount() - 1;
                        if (position >= 0) {
                            Cursor cursor = (Cursor) adapter.getItem(position);
                            ContentRecord record = adapter.getRecord(cursor);
                            mDispatcher.checkCanStartFromNext(record.getContentId(), this);
                        }
                    }
                }
            });

    public ContentsListFragment() {
        // Passes the list layout and the id of the edit layout to the superclass.
        super(R.layout.fragment_content_list, R.id.layout_edit);
    }

    /**
     * Builds the series-mode footer. The download button is made visible only when the
     * dispatcher's remote config flag is on. A tap checks the network, disables the button and
     * asks the dispatcher whether a series download can start after the last listed episode. The
     * button is enabled again by onFailed, onLoginRequired, onNoEpisodesExist or either button of
     * the series download dialog.
     */
    private void addFooterButton(final String seriesId) {
        View footerView = ViewInflateKt.inflateViewAttached(getLayoutInflater(),
                R.layout.list_footer_series_detail, getListView(), false);
        final Button button = footerView.findViewById(R.id.button_series_detail);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("series detail page button tapped, seriesId = " + seriesId);
                sendFAClickSeriesDetail();
                gotoSeriesDetail(seriesId);
            }
        });
        final Button seriesDownloadButton = footerView.findViewById(R.id.button_series_download);
        if (mDispatcher != null && mDispatcher.checkRemoteConfigFunctionFlag()) {
            seriesDownloadButton.setVisibility(View.VISIBLE);
        }
        seriesDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDispatcher == null) {
                    return;
                }

                // With no usable network the check is not started and the button stays enabled, so
                // the user can retry.
                DownloadableNetworkState networkState = new DownloadableNetworkState();
                if (networkState.getState() == DownloadableState.NOT_DOWNLOADABLE) {
                    ErrorMessage errorMessage = new ErrorMessage(
                            ErrorDomain.DownloadError,
                            ErrorCategory.SeriesDownloadError,
                            ErrorReason.NetworkError,
                            R.string.dialog_message_download_error_no_signal);
                    showToast(errorMessage.toMessage());
                    return;
                }

                ContentsListAdapter adapter = (ContentsListAdapter) getListAdapter();
                // An empty adapter starts nothing and leaves the button enabled.
                if (adapter != null) {
                    int position = adapter.getCount() - 1;
                    if (position >= 0) {
                        seriesDownloadButton.setEnabled(false);
                        Cursor cursor = (Cursor) adapter.getItem(position);
                        ContentRecord record = adapter.getRecord(cursor);
                        mDispatcher.checkCanStartFromNext(record.getContentId(), ContentsListFragment.this);
                    }
                }
            }
        });
        getListView().addFooterView(footerView);
        // A transparent drawable keeps overscrolling past the footer from drawing a colored band.
        getListView().setOverscrollFooter(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Plays a finished row. The record read from the cursor gets its data source set to the local
     * MPD file for its content id. The playlist carries the list type and the current query info,
     * so the player knows which list it came from. FLAG_ACTIVITY_NEW_TASK starts the player as a
     * new task.
     */
    private void clickContent(@NonNull Cursor cursor) {
        ContentRecord content = new ContentRecord.Reader(cursor).newRecord();
        content.mDataSourceUrl = ContextUtils.getMpdFilePath(getActivity(), content.getContentId()).getAbsolutePath();
        Playlist playlist = new Playlist();
        playlist.setContent(content);
        playlist.setFromListType(mListType);
        playlist.setQueryInfo(mQueryInfo);
        Intent intent = new Intent(getActivity(), PlayerActivity.class);
        intent.putExtra("playlist", playlist);
        intent.putExtra("via", "DownloadList");
        ScreenViewTracker.Companion.trackScreen("DownloadList");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Handles a tap on a row's status area or on a failed row. A download paused by the network
     * first needs a usable network: when Wi-Fi is required, a dialog with an empty action is
     * shown, and with no network a toast is shown; in both cases nothing restarts. Otherwise an
     * idle download is restarted if restartable, and an active or pending one is paused.
     */
    private void clickDownload(DownloadRecord download) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (download.isPauseByNetwork()) {
            switch (new DownloadableNetworkState().getState()) {
                case NEED_CONNECTED_TO_WIFI:
                    showWiFiOnlyDownloadRestartDialog(() -> {
                    });
                    return;
                case NOT_DOWNLOADABLE:
                    showNoNetworkToast();
                    return;
                default:
                    break;
            }
        }
        AnimeDownloadController controller = new AnimeDownloadController(activity);
        if (!download.isActiveDownloading() && !download.isPending()) {
            if (download.isRestartable()) {
                restartDownload(download, controller);
            }
        } else {
            List<String> downloadIds = new ArrayList<>();
            downloadIds.add(download.mContentId);
            controller.pauseRunningDownload(downloadIds);
        }
    }

    /**
     * Opens the store screen on the series detail URL, which is the base URL followed by the
     * series id, and finishes this activity. FLAG_ACTIVITY_CLEAR_TOP brings an existing store
     * activity in the back stack to the top.
     */
    private void gotoSeriesDetail(String seriesId) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        String url = AccessPoint.getUrl(R.id.url_series_detail) + seriesId;
        Intent intent = new Intent(activity, StoreActivity.class);
        intent.putExtra("url", url);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * True when at least one more download may be started. It is false when the fragment is
     * detached.
     */
    private boolean isDownloadOk() {
        Activity activity = getActivity();
        if (activity == null) {
            return false;
        }
        AnimeDownloadInfoSearcher searcher = new AnimeDownloadInfoSearcher();
        return searcher.countDownloadPossibleNumber() > 0;
    }

    // Episode order is usable only when no stored or downloading content lacks an episode sort order.
    private int judgeSortParam() {
        String[] selectionArgs = getContentSelectionArgs();
        Cursor contentCursor = null;
        Cursor downloadCursor = null;

        if (getContext() == null) {
            return SORT_ORDER_TITLE;
        }

        try {
            // Without selection args every row is checked. With them, the args fill the series_id
            // placeholder, so only rows of that series count.
            if (selectionArgs == null) {
                contentCursor = getContext().getContentResolver().query(
                        Contents.CONTENT_JOIN_URI,
                        null,
                        "episode_sort_order IS NULL",
                        null,
                        null);
                downloadCursor = getContext().getContentResolver().query(
                        Downloads.CONTENT_URI,
                        null,
                        "episode_sort_order IS NULL",
                        null,
                        null);
            } else {
                contentCursor = getContext().getContentResolver().query(
                        Contents.CONTENT_JOIN_URI,
                        null,
                        "series_id = ? AND episode_sort_order IS NULL",
                        selectionArgs,
                        null);
                downloadCursor = getContext().getContentResolver().query(
                        Downloads.CONTENT_URI,
                        null,
                        "series_id = ? AND episode_sort_order IS NULL",
                        selectionArgs,
                        null);
            }

            // A null cursor from either query falls back to title order.
            if (contentCursor == null || downloadCursor == null) {
                return SORT_ORDER_TITLE;
            }

            // Example: one download row with no episode_sort_order gives a count of 1, so title
            // order is used even when every stored row has an episode order.
            if (contentCursor.getCount() == 0 && downloadCursor.getCount() == 0) {
                return SORT_EPISODE_SORT_ORDER;
            } else {
                return SORT_ORDER_TITLE;
            }
        } finally {
            // Both cursors are closed on every path, including the early returns above.
            if (contentCursor != null) {
                contentCursor.close();
            }
            if (downloadCursor != null) {
                downloadCursor.close();
            }
        }
    }

    /**
     * Restarts one download according to the network state. A download not paused by the user
     * first needs a free slot from isDownloadOk; otherwise a limit toast is shown. Any state other
     * than DOWNLOADABLE or NOT_DOWNLOADABLE, such as needing Wi-Fi, goes through the Wi-Fi dialog,
     * whose confirm action does the restart.
     */
    private void restartDownload(DownloadRecord record, AnimeDownloadController controller) {
        DownloadableState state = (new DownloadableNetworkState()).getState();
        switch (state) {
            case DOWNLOADABLE:
                // User-paused downloads skip the slot check.
                if (!record.isPauseByUser() && !isDownloadOk()) {
                    showDownloadErrorToast();
                    break;
                }
                List<String> downloadIds = new ArrayList<>();
                downloadIds.add(record.mContentId);
                controller.restartDownload(downloadIds);
                break;
            case NOT_DOWNLOADABLE:
                showNoNetworkToast();
                break;
            default:
                if (!record.isPauseByUser() && !isDownloadOk()) {
                    showDownloadErrorToast();
                    break;
                }
                showWiFiOnlyDownloadRestartDialog(() -> {
                    List<String> ids = new ArrayList<>();
                    ids.add(record.mContentId);
                    controller.restartDownload(ids);
                });
                break;
        }
    }

    private void sendFAClickSeriesDetail() {
        // Analytics click event tagged with this list's screen name.
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", "DownloadList");
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.CLICK_SERIES_DETAIL, bundle);
    }

    private void setSortParam(int sortParam) {
        // Only writer of mSortParam; getSortColumns reads what the last getCombineSortOrderSql
        // call stored here.
        mSortParam = sortParam;
    }

    private void showDownloadErrorToast() {
        // Toast for the download limit, reached when isDownloadOk finds no free slot.
        ErrorMessage errorMessage = new ErrorMessage(
                ErrorDomain.DownloadError,
                ErrorCategory.DownloadError,
                ErrorReason.DownloadLimitError,
                R.string.toast_message_error_download_over);
        showToast(errorMessage.toMessage());
    }

    private void showNoNetworkToast() {
        // Toast for a restart that has no usable network.
        ErrorMessage errorMessage = new ErrorMessage(
                ErrorDomain.DownloadError,
                ErrorCategory.DownloadError,
                ErrorReason.NetworkError,
                R.string.my_contents_start_fail_due_to_network);
        showToast(errorMessage.toMessage());
    }

    /**
     * Shows a long toast from any thread by posting to the UI thread. It uses the application
     * context, so the toast does not hold the activity. It does nothing when the fragment is
     * detached.
     */
    private void showToast(final String message) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reads the message from the enclosing call; it is final so the posted runnable
                // can capture it.
                Toast.makeText(MyApplication.getInstance(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void deleteFiles(List<ContentRecord> records) {
        Set<String> keys = new HashSet<>();
        Set<String> safeKeys = new HashSet<>();
        Set<String> checkedContentIds = new HashSet<>();
        Set<String> checkedSeriesIds = new HashSet<>();
        for (ContentRecord record : records) {
            checkedContentIds.add(record.getContentId());
            checkedSeriesIds.add(record.getSeriesId());
        }

        CursorAdapter adapter = (CursorAdapter) getListAdapter();
        if (adapter == null) {
            // With no adapter, neither images nor files are deleted.
            return;
        }

        // Series keys still used by remaining contents are kept.
        Cursor cursor = adapter.getCursor();
        // Walks the adapter's own cursor, which leaves that cursor's position moved.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                ContentRecord record = new ContentRecord.Reader(cursor).newRecord();
                String contentId = record.getContentId();
                if (checkedContentIds.contains(contentId)) {
                    keys.add(record.getContentId());
                    keys.add(record.getSeriesId());
                } else {
                    String seriesId = record.getSeriesId();
                    if (checkedSeriesIds.contains(seriesId)) {
                        safeKeys.add(seriesId);
                    }
                }
            } while (cursor.moveToNext());
        }

        keys.removeAll(safeKeys);
        for (String key : keys) {
            ImageLoader.getInstance().deleteById(getContext(), key);
        }

        // Records missing from the cursor add no image keys but are still deleted here; an empty
        // record list deletes nothing.
        if (!checkedContentIds.isEmpty()) {
            ContextUtils.deleteContentGroup(getContext(), new ArrayList<>(checkedContentIds));
        }
    }

    @Override
    public String getCombineSortOrderSql(int order) {
        if (order == SORT_ORDER_DATE) {
            setSortParam(order);
        } else {
            setSortParam(judgeSortParam());
        }

        if (mSortParam == SORT_ORDER_TITLE) {
            return "series_kana, content_id";
        } else if (mSortParam == SORT_ORDER_DATE) {
            return "entry_date";
        } else {
            return "series_kana, episode_sort_order";
        }
    }

    @Override
    public String[] getContentProjection() {
        // A null projection asks the provider for all columns.
        return null;
    }

    @Override
    public String getContentSelection() {
        return mQueryInfo.getSelection();
    }

    @Override
    public String[] getContentSelectionArgs() {
        return mQueryInfo.getSelectionArgs();
    }

    @Override
    public CursorCombinator getCursorCombinator() {
        // A new combinator is returned on each call.
        return new EpisodeCursorCombinator();
    }

    @Override
    public QueryInfo getQueryInfo(Set<String> ids) {
        StringBuilder selection = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            if (selection.length() > 0) {
                selection.append(" OR ");
            }
            selection.append("content_id").append(" = ").append("?");
        }
        String[] selectionArgs = ids.toArray(new String[ids.size()]);
        return new QueryInfo(selection.toString(), selectionArgs, null);
    }

    @Override
    public String[] getSortColumns() {
        if (mSortParam == SORT_ORDER_TITLE) {
            return new String[] { "series_kana", "content_id" };
        } else if (mSortParam == SORT_ORDER_DATE) {
            return new String[] { "entry_date" };
        } else {
            return new String[] { "series_kana", "episode_sort_order" };
        }
    }

    @Override
    public int getSortOrder() {
        PreferenceHelper helper = new PreferenceHelper(getContext());
        if (helper.contains("downloadSeriesListSeriesId")) {
            return SORT_ORDER_TITLE;
        } else if (helper.contains("downloadContentsListSortMethod")) {
            return helper.loadInt("downloadContentsListSortMethod");
        } else {
            return SORT_ORDER_DATE;
        }
    }

    @Override
    public String getSortOrderSql(int order) {
        if (order == SORT_ORDER_TITLE) {
            return "series_kana, content_id";
        } else if (order == SORT_ORDER_DATE) {
            return "entry_date desc";
        } else {
            return "series_kana, episode_sort_order";
        }
    }

    @Override
    public CharSequence getTitle(Activity activity) {
        PreferenceHelper helper = new PreferenceHelper(activity);
        if (!helper.contains("downloadSeriesListSeriesId")) {
            return super.getTitle(activity);
        }

        String seriesId = helper.loadString("downloadSeriesListSeriesId");
        Cursor cursor = activity.getContentResolver().query(
                Contents.CONTENT_URI,
                null,
                "series_id = ?",
                new String[] { seriesId },
                null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                ContentRecord record = new ContentRecord.Reader(cursor).newRecord();
                return record.getSeriesText();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Downloads are searched only when the contents table has no row for the series, such as a
        // series whose episodes are all still downloading.
        cursor = activity.getContentResolver().query(
                Downloads.CONTENT_URI,
                null,
                "series_id = ?",
                new String[]{seriesId},
                null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                DownloadRecord record = new DownloadRecord.Reader(cursor).newRecord(getActivity());
                return record.getSeriesName();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return super.getTitle(activity);
    }

    /**
     * Binds loader rows into views whose ViewHolder sits in the view tag. Each bind reads a
     * ContentRecord, plus a DownloadRecord for rows not yet finished, from the same cursor row.
     */
    public class ContentsListAdapter extends ResourceCursorAdapter {

        /**
         * Row count at the previous notifyDataSetChanged, used to detect the move from empty to
         * non-empty.
         */
        private int mDataCount = 0;
        /**
         * Main-looper handler that posts listener callbacks out of notifyDataSetChanged for both
         * the all-deleted and page-navigation cases.
         */
        private final Handler mOnDeletedAllContentsHandler = new Handler(Looper.getMainLooper());
        /**
         * Full checkbox width in edit mode, read from a marker view in newView. It is 0 until the
         * first row has been created.
         */
        private int mDefaultCheckboxWidth;

        public ContentsListAdapter(Context context, int layout) {
            // Starts with no cursor; flag 2 is CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER.
            super(context, layout, null, 2);
        }

        @Override
        public void bindView(View view, final Context context, final Cursor cursor) {
            try {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }

                Resources res = context.getResources();
                view.setBackground(ResourcesCompat.getDrawable(res, R.drawable.list_item_even, context.getTheme()));

                final ContentRecord content = getRecord(cursor);
                final ViewHolder holder = (ViewHolder) view.getTag();
                updateCheckbox(content, holder);
                // A recycled view may still carry the receiver of the row it showed before. It is
                // unregistered first, so one view never has two receivers.
                Object receiver = holder.download.progress.getTag();
                if (receiver instanceof BroadcastReceiver) {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver((BroadcastReceiver) receiver);
                    mProgressReceivers.remove(receiver);
                }

                // Picks the branch for every helper below. The download record is null for
                // finished rows, and only the unfinished branches read it.
                final boolean isDownloadSuccessContent = isDownloadSuccessContent(cursor);
                final boolean isEndDownloadLicense = isLicenseExpired(content);

                final DownloadRecord download = getDownloadRecord(isDownloadSuccessContent, cursor);

                // Duration
                updateDuration(
                        isDownloadSuccessContent,
                        isEndDownloadLicense,
                        activity,
                        context,
                        content,
                        download,
                        holder);
                updateUnPlay(isDownloadSuccessContent, content, holder);
                updateDownloadButton(isDownloadSuccessContent, download, holder);
                // The new receiver is bound to this row's download record and current cursor
                // position.
                registerProgressReceiver(isDownloadSuccessContent, context, cursor, download, holder);
                updateDurationProgressBar(isDownloadSuccessContent, content, holder);
                // Thumbnail
                holder.thumbnail.setImageUrl(content.getContentId(),
                        content.getEpisodeVisualUrl(), R.drawable.default_download_thumbnail);
                // Title
                updateTitle(isEndDownloadLicense, context, holder, content);
                // Episode
                updateEpisode(isEndDownloadLicense, context, content, holder);
            } catch (Exception e) {
                Log.w("failed.", e);
            }
        }

        /**
         * Posts onDeletedAllContents and checks at run time that the fragment is still alive,
         * since the post may run after it is gone.
         */
        private void deletedAllContents() {
            mOnDeletedAllContentsHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mOnShowContentListener != null && FragmentStateChecker.isAlive(ContentsListFragment.this)) {
                        mOnShowContentListener.onDeletedAllContents();
                    }
                }
            });
        }

        @Nullable
        private DownloadRecord getDownloadRecord(boolean isDownloadSuccessContent, Cursor cursor) {
            // Null for finished rows; otherwise the download columns of the same cursor row.
            return isDownloadSuccessContent ? null : (new DownloadRecord.Reader(cursor)
                    .newRecord(ContentsListFragment.this.getActivity()));
        }

        /**
         * Percent watched. The resume point is divided by 1000 before scaling by 100 and dividing
         * by the duration. Example: point 90000 and duration 180 give 90000 / 1000 = 90, then 9000
         * / 180 = 50. A played item with a zero resume point reports 100. Callers must skip zero
         * or null durations, since it divides by the duration.
         */
        private int getProgress(ContentRecord content) {
            ResumeRecord resume = content.getResume();
            return content.isUnPlay() || resume.mPoint != 0
                    ? (int) (resume.mPoint / 1000 * 100L / content.getDuration())
                    : 100;
        }

        @NonNull
        private BroadcastReceiver getProgressReceiver(ViewHolder holder, DownloadRecord download, Cursor cursor) {
            final int position = cursor.getPosition();
            return new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Activity activity = getActivity();
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }

                    String contentId = intent.getStringExtra("contentId");
                    // -1 marks a missing extra; such broadcasts are ignored.
                    long currentBytes = intent.getLongExtra("currentBytes", -1);
                    if (download.mContentId.equals(contentId) && currentBytes != -1) {
                        download.mCurrentBytes = currentBytes;
                        holder.download.progress.setProgress(download.getProgress());
                        String downloadProgress = MiscUtils.toDownloadDescriptionText(
                                context, download.getDownloadedBytes(), download.getTotalContentLength());
                        holder.duration.setText(downloadProgress);

                        // Writes the bytes back into the wrapper cursor at this row's position, so
                        // a later rebind shows the new value instead of the loaded one.
                        if (cursor instanceof CustomCursorWrapper) {
                            ((CustomCursorWrapper) cursor).setCurrentBytes(position, currentBytes);
                        }
                    }
                }
            };
        }

        private ContentRecord getRecord(Cursor cursor) {
            return new ContentRecord.Reader(cursor).newRecord();
        }

        /**
         * Finished rows get no status icon, no progress and no tap target, so a recycled row loses
         * the previous row's listener.
         */
        private void hideDownloadButton(DownloadViewHolder viewHolder) {
            viewHolder.progress.setVisibility(View.GONE);
            viewHolder.status.setVisibility(View.GONE);
            viewHolder.statusButtonArea.setOnClickListener(null);
            viewHolder.statusButtonArea.setClickable(false);
        }

        /**
         * An expiration at or before the current millisecond counts as expired.
         */
        private boolean isLicenseExpired(ContentRecord content) {
            Date endDate = new Date(content.getLicenseExpirationDate());
            Date nowDate = new Date(System.currentTimeMillis());
            return endDate.compareTo(nowDate) <= 0;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = super.newView(context, cursor, parent);

            ViewHolder holder = new ViewHolder();
            holder.select = view.findViewById(R.id.checkBox_select);
            holder.unPlay = view.findViewById(R.id.imageView_un_play);
            holder.thumbnail = view.findViewById(R.id.imageView_thumbnail);
            holder.title = view.findViewById(R.id.textView_title);
            holder.episodeNumber = view.findViewById(R.id.textView_volume);
            holder.duration = view.findViewById(R.id.textView_duration);
            holder.durationProgressBar = view.findViewById(R.id.progressBar_duration);
            holder.episodeName = view.findViewById(R.id.textView_episode_name);
            view.setTag(holder);

            // The fragment itself is the checked-change listener for every row checkbox.
            holder.select.setOnCheckedChangeListener(ContentsListFragment.this);
            if (isEditable()) {
                holder.select.setVisibility(View.VISIBLE);
                holder.select.getLayoutParams().width = mDefaultCheckboxWidth;
            } else {
                holder.select.setVisibility(View.INVISIBLE);
                holder.select.getLayoutParams().width = 0;
            }
            // Width of the marker view in the row layout becomes the expanded checkbox width used
            // by updateCheckbox.
            mDefaultCheckboxWidth = view.findViewById(R.id.checkbox_animation_width_value).getLayoutParams().width;

            holder.download = new DownloadViewHolder();
            holder.download.progress = view.findViewById(R.id.progressBar_download);
            holder.download.status = view.findViewById(R.id.imageView_download_status);
            holder.download.statusButtonArea = view.findViewById(R.id.layout_status_button_area);

            return view;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();

            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.invalidateOptionsMenu();

            int count = getCount();
            if (count == 0) {
                setEditable(false);
                updateEditLayout(false);
            } else if (mDataCount == 0 && count > 0) {
                updateEditLayout(true);
                showPageNavigationView();
            }
            mDataCount = count;

            if (getCount() == 0) {
                deletedAllContents();
            }
        }

        /**
         * Only unfinished rows get a receiver. It is kept in the progress bar's tag for the next
         * bind to remove, and in mProgressReceivers for onDestroyView.
         */
        private void registerProgressReceiver(boolean isDownloadSuccessContent,
                                              Context context,
                                              Cursor cursor,
                                              DownloadRecord download,
                                              ViewHolder holder) {
            if (isDownloadSuccessContent) {
                return;
            }

            BroadcastReceiver br = getProgressReceiver(holder, download, cursor);
            holder.download.progress.setTag(br);
            IntentFilter filter = new IntentFilter("com.ixvano.android.danimeapp.intent.REPORT_PROGRESS");
            LocalBroadcastManager.getInstance(context).registerReceiver(br, filter);
            mProgressReceivers.add(br);
        }

        /**
         * Status icon priority is user pause, then network pause, then error, then downloading;
         * only the downloading case shows the byte progress bar. The status area becomes the tap
         * target for clickDownload.
         */
        private void showDownloadButton(DownloadViewHolder viewHolder, DownloadRecord download) {
            if (download.isPauseByUser()) {
                viewHolder.progress.setVisibility(View.GONE);
                viewHolder.status.setImageResource(R.drawable.episode_status_download_paused);
            } else if (download.isPauseByNetwork()) {
                viewHolder.progress.setVisibility(View.GONE);
                viewHolder.status.setImageResource(R.drawable.episode_status_download_paused_by_network);
            } else if (download.isError()) {
                viewHolder.progress.setVisibility(View.GONE);
                viewHolder.status.setImageResource(R.drawable.episode_status_download_failure);
            } else {
                viewHolder.progress.setProgress(download.getProgress());
                viewHolder.progress.setVisibility(View.VISIBLE);
                viewHolder.status.setImageResource(R.drawable.episode_status_downloading);
            }
            viewHolder.status.setVisibility(View.VISIBLE);
            viewHolder.statusButtonArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickDownload(download);
                }
            });
            viewHolder.statusButtonArea.setClickable(true);
        }

        /**
         * Posted through the same main-looper handler as deletedAllContents, but without the
         * fragment liveness check.
         */
        private void showPageNavigationView() {
            mOnDeletedAllContentsHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mOnShowContentListener != null) {
                        mOnShowContentListener.showPageNavigationView();
                    }
                }
            });
        }

        /**
         * Brings the checkbox in line with edit mode. When visibility must change and isAnimation
         * is set, the width animates between 0 and mDefaultCheckboxWidth; otherwise it is set at
         * once. The content id goes into the tag on every bind, since the view may be recycled for
         * another row. Outside edit mode the box is always unchecked.
         */
        private void updateCheckbox(final ContentRecord content, ViewHolder holder) {
            if (holder.select.getVisibility() == View.VISIBLE) {
                if (!isEditable()) {
                    if (isAnimation) {
                        WidthAnimation animation = WidthAnimation.create(holder.select, mDefaultCheckboxWidth, 0);
                        holder.select.clearAnimation();
                        holder.select.startAnimation(animation);
                        holder.select.setVisibility(View.INVISIBLE);
                    } else {
                        holder.select.clearAnimation();
                        holder.select.getLayoutParams().width = 0;
                        holder.select.setVisibility(View.INVISIBLE);
                    }
                } else {
                    holder.select.clearAnimation();
                    holder.select.getLayoutParams().width = mDefaultCheckboxWidth;
                    holder.select.setVisibility(View.VISIBLE);
                }
            } else {
                if (isEditable()) {
                    if (isAnimation) {
                        WidthAnimation animation = WidthAnimation.create(holder.select, 0, mDefaultCheckboxWidth);
                        holder.select.clearAnimation();
                        holder.select.startAnimation(animation);
                        holder.select.setVisibility(View.VISIBLE);
                    } else {
                        holder.select.clearAnimation();
                        holder.select.getLayoutParams().width = mDefaultCheckboxWidth;
                        holder.select.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.select.clearAnimation();
                    holder.select.getLayoutParams().width = 0;
                    holder.select.setVisibility(View.INVISIBLE);
                }
            }
            holder.select.setTag(content.getContentId());
            if (!isEditable()) {
                holder.select.setChecked(false);
            } else {
                holder.select.setChecked(isSelected(content.getContentId()));
            }
            holder.select.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendFAClickCheckbox();
                }
            });
        }

        private void updateDownloadButton(boolean isDownloadSuccessContent,
                                          DownloadRecord download,
                                          ViewHolder holder) {
            if (isDownloadSuccessContent) {
                hideDownloadButton(holder.download);
            } else {
                showDownloadButton(holder.download, download);
            }
        }

        private void updateDuration(boolean isDownloadSuccessContent,
                                    boolean isEndDownloadLicense,
                                    Activity activity,
                                    Context context,
                                    ContentRecord content,
                                    DownloadRecord download,
                                    ViewHolder holder) {
            updateDurationText(isDownloadSuccessContent, activity, content, download, holder);
            updateDurationColor(isEndDownloadLicense, context, holder);
        }

        private void updateDurationColor(boolean isEndDownloadLicense, Context context, ViewHolder holder) {
            // Expired licenses use the unavailable color; all others use the normal description
            // color.
            if (isEndDownloadLicense) {
                int durationColor = ContextCompat.getColor(context, R.color.license_unavailable);
                holder.duration.setTextColor(durationColor);
            } else {
                int durationColor = ContextCompat.getColor(context, R.color.download_description_text_color);
                holder.duration.setTextColor(durationColor);
            }
        }

        private void updateDurationProgressBar(boolean isDownloadSuccessContent, ContentRecord content, ViewHolder holder) {
            // Watch progress is visible only for finished rows.
            if (isDownloadSuccessContent) {
                holder.durationProgressBar.setVisibility(View.VISIBLE);
            } else {
                holder.durationProgressBar.setVisibility(View.INVISIBLE);
            }
            // Null or zero duration skips getProgress, which divides by it; the bar keeps its
            // earlier value.
            if (content.getDuration() == null || content.getDuration() == 0) {
                // Do nothing
            } else {
                int progress = getProgress(content);
                holder.durationProgressBar.setProgress(progress);
            }
        }

        private void updateDurationText(boolean isDownloadSuccessContent, Activity activity, ContentRecord content, DownloadRecord download, ViewHolder holder) {
            // Finished rows show duration and file size. Unfinished rows show a timeout message,
            // an error message with the error code, or downloaded bytes against the total, checked
            // in that order.
            if (isDownloadSuccessContent) {
                String dur = MiscUtils.toContentDescriptionText(activity, content.getDuration(), content.getFileSize());
                holder.duration.setText(dur);
            } else {
                String errorMessage;
                // 600: the download service timed out
                if (download.mStatus == Downloads.STATUS_SERVICE_TIMEOUT) {
                    errorMessage = getString(R.string.download_service_timeout);
                } else if (download.isError()) {
                    errorMessage = getString(
                            R.string.label_episode_list_download_fail_description,
                            download.getErrorCode());
                } else {
                    errorMessage = MiscUtils.toDownloadDescriptionText(activity, download.getDownloadedBytes(), download.getTotalContentLength());
                }
                holder.duration.setText(errorMessage);
            }
        }

        private void updateEpisode(boolean isEndDownloadLicense, Context context, ContentRecord content, ViewHolder holder) {
            // Episode number and name share one color, grey-listed by the license colors when
            // expired.
            int episodeNumberColor = ContextCompat.getColor(
                    context,
                    isEndDownloadLicense ? R.color.license_unavailable : R.color.license_available);
            holder.episodeNumber.setText(content.getEpisodeNumber());
            holder.episodeNumber.setTextColor(episodeNumberColor);

            holder.episodeName.setText(content.getEpisodeName());
            holder.episodeName.setTextColor(episodeNumberColor);
        }

        private void updateTitle(boolean isEndDownloadLicense, Context context, ViewHolder holder, ContentRecord content) {
            // findViewById gives null when the inflated row layout has no title view, so the title
            // is set only when present.
            if (holder.title != null) {
                int color = ContextCompat.getColor(context,
                        isEndDownloadLicense ? R.color.license_unavailable : R.color.license_available);
                holder.title.setText(content.getSeriesText());
                holder.title.setTextColor(color);
            }
        }

        private void updateUnPlay(boolean isDownloadSuccessContent, ContentRecord content, ViewHolder holder) {
            // The unplayed mark can show only on finished rows.
            if (isDownloadSuccessContent) {
                holder.unPlay.setVisibility(content.isUnPlay() ? View.VISIBLE : View.INVISIBLE);
            } else {
                holder.unPlay.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public Uri getContentUri() {
        return Contents.CONTENT_JOIN_URI;
    }

    public void hideInnerIndicator() {
        // Posted to the UI thread; a second hide only logs a warning.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mInnerIndicatorView == null) {
                    Log.w("indicator has been already hidden");
                    return;
                }
                mInnerIndicatorView.hide();
                mInnerIndicatorView = null;
            }
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A new dispatcher is made on each attach, bound to the attaching context.
        mDispatcher = new AnimeDownloadDispatcher(context);
    }

    @Override
    public void onCancelled() {
        Log.v("onCancelled: ");
    }

    @Override
    public void onFailed(@NotNull AnimeDownloadFailureReason reason) {
        Log.w("onFailed: " + reason);
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        final Button seriesDownloadButton = activity.findViewById(R.id.button_series_download);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                seriesDownloadButton.setEnabled(true);
            }
        });
        showToast(reason.getMessage());
    }

    @Override
    public void onFinished() {
        Log.v("DownloadSeries onFinished");
        hideInnerIndicator();
    }

    @Override
    public void onListItemClick(@NonNull ListView listView, @NonNull View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        if (position == 0) {
            return;
        }
        if (isEditable()) {
            ViewHolder holder = (ViewHolder) view.getTag();
            sendFAClickCheckbox();
            holder.select.setChecked(!holder.select.isChecked());
        } else {
            sendFAClickContents();
            Adapter adapter = getListAdapter();
            if (adapter == null) {
                return;
            }
            Cursor cursor = (Cursor) adapter.getItem(position - 1);
            if (isDownloadSuccessContent(cursor)) {
                clickContent(cursor);
            } else {
                DownloadRecord download = new DownloadRecord.Reader(cursor).newRecord(getActivity());
                if (download.isError()) {
                    clickDownload(download);
                }
            }
        }
    }

    @Override
    public void onLoginRequired() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        final Button seriesDownloadButton = activity.findViewById(R.id.button_series_download);
        activity.runOnUiThread(() -> {
            seriesDownloadButton.setEnabled(true);
            Intent intent = new Intent(activity, OverlayLoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mOverlayLoginActivityResultLauncher.launch(intent);
        });
    }

    @Override
    public void onNoEpisodes() {
        Log.v("onNoEpisodes");
        hideInnerIndicator();
        showToast(getString(R.string.toast_message_series_downloaded));
    }

    @Override
    public void onNoEpisodesExist() {
        Log.v("onNoEpisodesExist");
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        final Button seriesDownloadButton = activity.findViewById(R.id.button_series_download);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                seriesDownloadButton.setEnabled(true);
            }
        });
        showToast(getString(R.string.dialog_message_series_download_no_contents));
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mInnerIndicatorView != null) {
            mInnerIndicatorView.hide();
            mInnerIndicatorView = null;
        }
    }

    @Override
    public void onDestroyView() {
        for (BroadcastReceiver receiver : mProgressReceivers) {
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(receiver);
        }
        mProgressReceivers.clear();
        super.onDestroyView();
    }

    @Override
    public void onSeriesDownloadCancelled() {
        Log.v("onSeriesDownloadCancelled");
        hideInnerIndicator();
    }

    @Override
    public void onSeriesDownloadFailed(@NotNull AnimeDownloadFailureReason reason) {
        Log.w("onSeriesDownloadFailed. " + reason.name());
        hideInnerIndicator();
        showToast(reason.getMessage());
    }

    @Override
    public void onSucceeded(@NotNull String seriesId, @NotNull String latestContentId) {
        Log.v("onSucceeded. " + seriesId);
        showSeriesDownloadDialog(seriesId, latestContentId);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        PreferenceHelper helper = new PreferenceHelper(getActivity());
        if (helper.contains("downloadSeriesListSeriesId")) {
            addFooterButton(helper.loadString("downloadSeriesListSeriesId"));
            setListAdapter(new ContentsListAdapter(getActivity(), R.layout.list_item_series_content));
        } else {
            addListViewFooterSpace();
            setListAdapter(new ContentsListAdapter(getActivity(), R.layout.list_item_content));
        }

        restartLoader();
    }

    @Override
    public void saveSortOrder(int order) {
        PreferenceHelper helper = new PreferenceHelper(getContext());
        helper.save("downloadContentsListSortMethod", order);
    }

    @Override
    public void setEmptyText(CharSequence message) {
        TextView empty = (TextView) getListView().getEmptyView();
        empty.setText(message);
    }

    public void setListType(int type) {
        // Passed to the player by clickContent.
        mListType = type;
    }

    public void setQueryInfo(QueryInfo query) {
        // Replaces the filter object; restartLoader then overwrites its order-by.
        mQueryInfo = query;
    }

    @Override
    public void showConfirmBatchLicense() {
        if (isShowing(mDialogFragment)) {
            return;
        }
        ConfirmBottomSheetDialogFragment dialog = new ConfirmBottomSheetDialogFragment();
        dialog.showBottomSheet(getParentFragmentManager(), R.string.confirm_batch_license_contents,  new ConfirmBottomSheetDialogFragment.OnClickListener() {
            @Override
            public void onClickConfirm() {
                sendFAClickAcquire();
                requestBatchLicense();
            }
        });
        mDialogFragment = dialog;
    }

    @Override
    public void showConfirmDelete() {
        if (isShowing(mDialogFragment)) {
            return;
        }
        ConfirmBottomSheetDialogFragment dialog = new ConfirmBottomSheetDialogFragment();
        dialog.showBottomSheet(getParentFragmentManager(), R.string.confirm_delete_contents,  new ConfirmBottomSheetDialogFragment.OnClickListener() {
            @Override
            public void onClickConfirm() {
                sendFAClickDelete();
                deleteSelectedContents();
            }
        });
        mDialogFragment = dialog;
    }

    public void showInnerIndicator() {
        // The container is looked up before posting; a second show while one is visible only logs
        // a warning.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        final ViewGroup viewGroup = activity.findViewById(R.id.container);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mInnerIndicatorView != null) {
                    Log.w("indicator has been already shown");
                    return;
                }
                mInnerIndicatorView = IndicatorFactory.create(activity, viewGroup);
                mInnerIndicatorView.show();
            }
        });
    }

    /**
     * Confirm dialog for a series download, with the series download limit in its message. The
     * activity is fetched again inside the runnable because the fragment may detach between the
     * post and the run. On OK with Wi-Fi required, a second dialog must confirm before the
     * indicator shows and downloadSeries starts. Tracking and re-enabling the button happen at
     * once, whether or not that second dialog is confirmed.
     */
    public void showSeriesDownloadDialog(String seriesId, final String latestContentId) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                final Button seriesDownloadButton = activity.findViewById(R.id.button_series_download);

                String title = getString(R.string.dialog_title_series_download);
                String message = getString(R.string.dialog_message_series_download,
                        String.valueOf(SeriesDownloadLimitCount.INSTANCE.get()));
                AlertDialog dialog = new DialogBuilder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mDispatcher == null) {
                                    return;
                                }

                                DownloadableNetworkState networkState = new DownloadableNetworkState();
                                if (networkState.getState() ==
                                        DownloadableState.NEED_CONNECTED_TO_WIFI) {
                                    showWiFiOnlyDownloadStartDialog(latestContentId, () -> {
                                        showInnerIndicator();
                                        mDispatcher.downloadSeries(latestContentId, ContentsListFragment.this,
                                                "DownloadList");
                                    });
                                } else {
                                    showInnerIndicator();
                                    mDispatcher.downloadSeries(latestContentId, ContentsListFragment.this,
                                            "DownloadList");
                                }
                                new AnalyticsTracker().trackDownload(latestContentId, "DownloadList");
                                seriesDownloadButton.setEnabled(true);
                            }
                        })
                        .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new AnalyticsTracker().trackDownloadCancel(latestContentId, "DownloadList");
                                seriesDownloadButton.setEnabled(true);
                            }
                        })
                        .create();
                new DialogWrapper(dialog).showDialogOn(activity);
            }
        });
    }

    /**
     * Views of one row, cached in the view tag by newView so bindView skips repeated lookups.
     */
    public static class ViewHolder {
        private CheckBox select;
        private ImageView unPlay;
        private RemoteImageView thumbnail;
        private TextView title;
        private TextView episodeNumber;
        private TextView duration;
        private ProgressBar durationProgressBar;
        private TextView episodeName;
        private DownloadViewHolder download;

        private ViewHolder() {
        }
    }

    /**
     * Download status views of one row, held in ViewHolder.download.
     */
    public class DownloadViewHolder {
        private ProgressBar progress;
        private ImageView status;
        private View statusButtonArea;

        private DownloadViewHolder() {
        }
    }
}
