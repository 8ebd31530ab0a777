/*
 * Abstract list screen that merges rows from a contents table and a downloads table, and lets the
 * user enter an edit mode to select rows for deletion, batch license acquisition, or pausing and
 * restarting downloads. Two ContentsCursorLoader clients each deliver a cursor; once both are
 * present, a subclass-supplied CursorCombinator merges them and the result is swapped into the
 * list's CursorAdapter. Selected row ids are kept in one set that every bulk action reads, split
 * into groups of at most 500 and turned into queries by the subclass's getQueryInfo. setEditable
 * is the single switch for edit mode; it drives the buttons, the select-all checkbox animation and
 * scroll tracking, while isLockEdit drops repeated Edit and Cancel taps during a transition. A
 * static ContentSyncThread, shared by all instances, restarts the loaders when synchronization
 * ends.
 */
package com.ixvano.android.danimeapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;

import com.ixvano.android.danimeapp.MyApplication;
import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.component.ContentsCursorLoader;
import com.ixvano.android.danimeapp.component.DialogBuilder;
import com.ixvano.android.danimeapp.component.DialogWrapper;
import com.ixvano.android.danimeapp.component.DownloadPauseRestartBottomSheetDialogFragment;
import com.ixvano.android.danimeapp.component.ListViewScrollTracker;
import com.ixvano.android.danimeapp.component.SortOrderBottomSheetDialogFragment;
import com.ixvano.android.danimeapp.contents.ContentRecord;
import com.ixvano.android.danimeapp.contents.ContentSyncThread;
import com.ixvano.android.danimeapp.contents.Contents;
import com.ixvano.android.danimeapp.contents.CursorCombinator;
import com.ixvano.android.danimeapp.contents.QueryInfo;
import com.ixvano.android.danimeapp.downloads.DownloadRecord;
import com.ixvano.android.danimeapp.downloads.DownloadableNetworkState;
import com.ixvano.android.danimeapp.downloads.DownloadableState;
import com.ixvano.android.danimeapp.downloads.Downloads;
import com.ixvano.android.danimeapp.downloads.download.AnimeDownloadController;
import com.ixvano.android.danimeapp.drm.LicenseManager;
import com.ixvano.android.danimeapp.analytics.FADispatcher;
import com.ixvano.android.danimeapp.analytics.AnalyticsTracker;
import com.ixvano.android.danimeapp.log.Log;
import com.ixvano.android.danimeapp.util.ContextUtils;
import com.ixvano.android.danimeapp.util.IOUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import unnamed.ViewInflateKt;
import unnamed.IndicatorTask;
import unnamed.DownloadAnalytics2;
import unnamed.AnalyticsEvent;
import unnamed.ErrorMessage2;
import unnamed.ErrorReason2;
import unnamed.FragmentStateChecker;
import unnamed.ErrorCategory3;
import unnamed.ErrorDomain;
import unnamed.WidthAnimation;
import unnamed.MainThreadRunner;

/**
 * Subclasses supply the queries, sort SQL, cursor combinator, file deletion and confirmation
 * dialogs. This class is the per-row checkbox listener through onCheckedChanged and receives
 * scroll offsets from ListViewScrollTracker.
 */
public abstract class EditableListFragment extends ListFragment
        implements CompoundButton.OnCheckedChangeListener, ListViewScrollTracker.OnListViewScrollListener {

    /**
     * Sort order values held in mSortOrder. combineCursor emits the combined order only for
     * SORT_ORDER_TITLE and the reversed order for any other value, including SORT_ORDER_DATE.
     */
    public static final int SORT_ORDER_DATE = 0;
    public static final int SORT_ORDER_TITLE = 1;
    public static final int SORT_EPISODE_SORT_ORDER = 2;
    /**
     * Argument key for the overlay header height. When it is present, onCreateView pushes the edit
     * layout down by this amount, onViewCreated adds a matching list header spacer, and
     * getLayoutPosition widens its scroll bound by it.
     */
    static final String OVERLAY_HEADER_HEIGHT_KEY = "overlay_header_height_key";
    /**
     * Largest number of content ids allowed in one batch license request. checkSelectLimits
     * compares against it, and the limit error dialog formats this number into its message.
     */
    private static final int SELECT_LIMIT = 30;
    /**
     * Group size used when splitting the selection for IN-clause queries. For example, 1,234
     * selected ids become groups of 500, 500 and 234, each queried separately.
     */
    private static final int DIVIDE_SELECTED_COUNT = 500;
    /**
     * Duration in milliseconds of the fade-in of the select-all label when the checkbox column
     * opens.
     */
    private static final int SELECT_ALL_TEXT_FADE_IN_TIME = 700;
    /**
     * Ids of checked rows. changeCheckBox adds series ids when this is a SeriesListFragment and
     * content ids otherwise; row checkboxes add whatever id is stored in their tag. The set is
     * cleared whenever edit mode is left.
     */
    private final Set<String> mSelectIds = new HashSet<>();
    private final int mFragmentLayoutResId;
    private final int mEditLayoutResId;
    /**
     * Current sort order. onCreateView replaces it with the subclass's persisted value, and
     * setSortOrder changes it from the sort bottom sheet.
     */
    int mSortOrder = SORT_ORDER_DATE;
    /**
     * Assigned in onAttach only when the host activity implements the interface. onViewCreated and
     * onHiddenChanged dereference it without a check, so the host must implement it.
     */
    OnShowContentListener mOnShowContentListener;
    /**
     * Last bottom sheet shown by the sort or pause/restart button. isShowing checks it so that a
     * second sheet is not opened while this one is resumed.
     */
    DialogFragment mDialogFragment;
    /**
     * Latest cursors from the two loaders. restartLoader resets both to null, so onCursorUpdated
     * does not combine a new result with a stale one.
     */
    private Cursor mContentCursor;
    private Cursor mDownloadCursor;
    /**
     * Edit mode flag. onResume passes it back to setEditable so the views are rebuilt in the same
     * mode.
     */
    private boolean mEditable;
    private Button mEditButton;
    private Button mCancelButton;
    private Button mDeleteContentsButton;
    public Button mPauseRestartContentsButton;
    private CheckBox mSelectAllCheckBox;
    private View mSelectAllText;
    private View mLayoutEdit;
    private View mFooterLayout;
    private Button mSortButton;
    private Button mFixedSortButton;
    /**
     * Full width of the checkbox column, read from a template view's layout params in
     * onCreateView. It is the target and start width of the show and hide width animations.
     */
    private int mDefaultCheckboxWidth = 0;
    private View mCheckboxLayout;
    /**
     * One dialog slot shared by the limit error and Wi-Fi dialogs. Each of them returns early
     * while this one is showing, so only one of them is visible at a time.
     */
    private AlertDialog mDialog;
    /**
     * Loader clients created in onViewCreated. restartLoader dereferences both, so it must not run
     * before the view exists.
     */
    private ContentsCursorLoader.LoaderClient mContentLoaderClient;
    private ContentsCursorLoader.LoaderClient mDownloadLoaderClient;
    private ListViewScrollTracker mListViewScrollTracker;
    /**
     * Static, so a single sync thread serves all instances. It is created on the first onResume
     * and is not recreated after it finishes; later resumes only replay its start and end
     * notifications.
     */
    private static ContentSyncThread sContentSyncThread;
    /**
     * Set on an Edit or Cancel tap so that further taps are ignored. It is cleared when a checkbox
     * width animation ends, in forceHideAllSelectCheckbox, and at the end of onResume.
     */
    public boolean isLockEdit = false;
    /**
     * Set by setEditable and cleared alongside isLockEdit when the checkbox animation ends or is
     * forced hidden.
     */
    boolean isAnimation = false;
    /**
     * Sync callbacks may arrive from the sync thread, so both post their work to the UI thread and
     * do nothing when the fragment has no activity.
     */
    private final ContentSyncThread.ContentSyncObserver mContentSyncObserver = new ContentSyncThread.ContentSyncObserver() {

        @Override
        public void notifyEnd() {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Restarts the loaders only if FragmentStateChecker reports this fragment
                        // active, since the callback can arrive after the fragment has gone.
                        if (FragmentStateChecker.isActive(EditableListFragment.this)) {
                            restartLoader();
                        }
                    }
                });
            }
        }

        @Override
        public void notifyStart() {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // onCursorUpdated later replaces the empty text with the no-contents
                        // message only while the current empty text is empty.
                        setEmptyText(getText(R.string.empty));
                    }
                });
            }
        }

    };
    /**
     * Registered in onResume and removed in onPause; it only logs that a batch license finished.
     */
    private final LicenseManager.BatchLicenseCallback mLicenseCompleteCallback
            = new LicenseManager.BatchLicenseCallback() {

        @Override
        public void notifyLicenseComplete(LicenseManager.LicenseResult result) {
            Log.v("license complete");
        }
    };
    /**
     * this variable  is activeIndicator
     */
    public IndicatorTask mIndicatorTask;
    /**
     * Batch license button.
     */
    public Button mBatchLicenseButton;
    /**
     * Container of the edit toolbar. Its top margin is moved by scrolling through
     * updateLayoutEditPosition.
     */
    private View mEditConstraintView;

    /**
     * Constructor.
     *
     * @param fragmentLayoutId      layout resource ID.
     * @param editLayoutResourceId edit layout resource id.
     */
    public EditableListFragment(int fragmentLayoutId, int editLayoutResourceId) {
        // Both ids are resolved in onCreateView: the first is inflated as the whole view, the
        // second is looked up inside it as the edit layout.
        mFragmentLayoutResId = fragmentLayoutId;
        mEditLayoutResId = editLayoutResourceId;
    }

    /**
     * Changing the layout params in place does not trigger a relayout by itself, so requestLayout
     * is called to apply the new margin.
     */
    private void addEditLayoutTopMargin(int topMargin) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mLayoutEdit.getLayoutParams();
        layoutParams.topMargin = topMargin;
        mLayoutEdit.invalidate();
        mLayoutEdit.requestLayout();
    }

    /**
     * Adds a header space for the overlay header and the edit layout.
     */
    private void addListViewHeaderSpace(int overlayHeight) {
        // Header spacer height is the overlay height plus the measured edit layout height. For
        // example, 120 + 96 gives a 216-pixel spacer, so the first row starts below both overlays.
        int editViewHeight = measureViewHeight(mLayoutEdit);
        int header = overlayHeight + editViewHeight;
        View spaceView = createSpaceView(header);
        getListView().addHeaderView(spaceView);
    }

    public void addListViewFooterSpace() {
        // Footer spacer as tall as the batch license button, so the last row can scroll out from
        // under it. The transparent overscroll footer keeps the overscroll area invisible.
        int downloadButtonHeight = measureViewHeight(mBatchLicenseButton);
        View spaceView = createSpaceView(downloadButtonHeight);
        getListView().addFooterView(spaceView);
        getListView().setOverscrollFooter(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Change checkbox status in tap.
     *
     */
    private void changeCheckBox(boolean allCheck) {
        // Select-all adds the id of every row in the adapter's cursor to the existing set; ids
        // already present stay once because it is a set. Deselect-all clears the set. A missing
        // adapter returns before the list is redrawn.
        if (allCheck) {
            CursorAdapter adapter = (CursorAdapter) getListAdapter();
            if (adapter == null) {
                return;
            }
            Cursor cursor = adapter.getCursor();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ContentRecord record = new ContentRecord.Reader(cursor).newRecord();
                    // Series lists select by series id and other lists by content id, so later
                    // queries built by getQueryInfo receive ids of that kind.
                    if (this instanceof SeriesListFragment) {
                        mSelectIds.add(record.getSeriesId());
                    } else {
                        mSelectIds.add(record.getContentId());
                    }
                } while (cursor.moveToNext());
            }
        } else {
            mSelectIds.clear();
        }
        // ListView wraps its adapter once header or footer views are added, so the wrapper is
        // peeled off to reach the BaseAdapter whose notifyDataSetChanged redraws the checkboxes.
        ListAdapter listAdapter = getListView().getAdapter();
        if (listAdapter instanceof WrapperListAdapter) {
            listAdapter = ((WrapperListAdapter) listAdapter).getWrappedAdapter();
        }
        if (listAdapter instanceof BaseAdapter) {
            ((BaseAdapter) listAdapter).notifyDataSetChanged();
        }
    }

    /**
     * Counts content ids resolved by querying the selection, not the size of mSelectIds, so a
     * selected series counts for each of its content rows. Ids are deduplicated within each query
     * group only. For example, 31 ids show the limit error and 30 go to the subclass confirmation.
     */
    private void checkSelectLimits() {
        List<String> selectList = getContentsList();
        if (selectList.size() > SELECT_LIMIT) {
            showSelectLimitErrorDialog();
        } else {
            showConfirmBatchLicense();
        }
    }

    /**
     * Inflates with the list as parent so that list layout params are produced, without attaching
     * the view; the caller adds it as a header or footer.
     */
    private View createSpaceView(int height) {
        View view = ViewInflateKt.inflateViewAttached(getLayoutInflater(), R.layout.list_space, getListView(), false);
        View space = view.findViewById(R.id.space);
        space.getLayoutParams().height = height;
        view.invalidate();
        view.requestLayout();
        return view;
    }

    /**
     * Delete the selected downloads.
     *
     * @param selection       Database selection query.
     * @param selectionArgsId Database selection arguments.
     */
    private void deleteDatabase(String selection, String[] selectionArgsId) {
        // A null or empty selection, or a missing activity, deletes nothing. Otherwise the
        // selection is resolved to distinct content ids and the download controller deletes those
        // downloads.
        if (TextUtils.isEmpty(selection) || selection.isEmpty()) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        List<String> deleteList = getContentsList(selection, selectionArgsId);
        AnimeDownloadController animeDownloader = new AnimeDownloadController(activity);
        animeDownloader.deleteDownloads(deleteList);
    }

    /**
     * For each group, the records are read before deleteDatabase runs, so deleteFiles receives the
     * records as they stood before the download deletion.
     */
    private void deleteSelectedFileAndDB() {
        Log.v("delete selected. ids=[" + mSelectIds + "]");
        for (Set<String> ids : divideSelectedContentsBySqliteMaxCount()) {
            QueryInfo queryInfo = getQueryInfo(ids);
            deleteFiles(getSelectedRecords(queryInfo.getSelection(), queryInfo.getSelectionArgs()));
            deleteDatabase(queryInfo.getSelection(), queryInfo.getSelectionArgs());
        }
    }

    /**
     * Splits the selected ids into groups of at most DIVIDE_SELECTED_COUNT for SQLite IN clauses.
     *
     * @return deliver split parameter.
     */
    private List<Set<String>> divideSelectedContentsBySqliteMaxCount() {
        // Iterates a copy of mSelectIds and closes a group each time it reaches
        // DIVIDE_SELECTED_COUNT; a partial last group is added only when non-empty. An empty
        // selection yields an empty list, so callers' loops do nothing.
        List<Set<String>> divideIdList = new ArrayList<>();
        Set<String> divideIds = new HashSet<>();
        HashSet<String> ids = new HashSet<>(mSelectIds);
        for (String id : ids) {
            divideIds.add(id);
            if (divideIds.size() == DIVIDE_SELECTED_COUNT) {
                divideIdList.add(divideIds);
                divideIds = new HashSet<>();
            }
        }

        if (!divideIds.isEmpty()) {
            divideIdList.add(divideIds);
        }

        return divideIdList;
    }

    /**
     * When Wi-Fi is required, the restart runs only after the user taps OK in the Wi-Fi dialog.
     * When downloading is possible, it runs at once. Any other state drops the request.
     */
    private void executeRestartDownload(AnimeDownloadController animeDownloadController, List<String> contentIds) {
        DownloadableNetworkState downloadableNetworkState = new DownloadableNetworkState();
        switch (downloadableNetworkState.getState()) {
            case NEED_CONNECTED_TO_WIFI:
                showWiFiOnlyDownloadRestartDialog(
                        () -> animeDownloadController.restartDownload(contentIds)
                );
                break;
            case DOWNLOADABLE:
                animeDownloadController.restartDownload(contentIds);
                break;
            default:
                break;
        }
    }

    /**
     * Hides the checkbox column immediately without animation, and releases the two flags directly
     * because no animation end callback will do it. Used when the fragment is hidden.
     */
    private void forceHideAllSelectCheckbox() {
        if (mSelectAllText == null || mCheckboxLayout == null) {
            return;
        }
        mSelectAllText.setVisibility(View.INVISIBLE);
        mCheckboxLayout.clearAnimation();
        mCheckboxLayout.setVisibility(View.INVISIBLE);
        mCheckboxLayout.getLayoutParams().width = 0;
        isAnimation = false;
        isLockEdit = false;
    }

    /**
     * Adds the scroll delta to the current top margin and clamps the result to the range from
     * minus (edit layout height plus overlay height) to 0. With edit height 100 and overlay 80, a
     * margin of -20 and a delta of -50 give -70, while a delta of -200 gives -220, clamped to
     * -180.
     */
    private int getLayoutPosition(ViewGroup.MarginLayoutParams marginLayoutparams, int value) {
        int layoutPosition = marginLayoutparams.topMargin + value;
        int overlayHeight = 0;
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey(OVERLAY_HEADER_HEIGHT_KEY)) {
            overlayHeight = arguments.getInt(OVERLAY_HEADER_HEIGHT_KEY);
        }
        layoutPosition = layoutPosition > 0 ? 0 : layoutPosition;
        layoutPosition = layoutPosition < (-mLayoutEdit.getLayoutParams().height - overlayHeight) ? (-mLayoutEdit.getLayoutParams().height - overlayHeight) : layoutPosition;
        return layoutPosition;
    }

    /**
     * Get Selected ContentRecord.
     *
     * @param selection       Select query.
     * @param selectionArgsId Select query arg.
     * @return Selected ContentRecord.
     */
    private List<ContentRecord> getSelectedRecords(String selection, String[] selectionArgsId) {
        // Runs the same selection and sort against the contents table and then the downloads
        // table, appending contents records first. An id present in both tables therefore appears
        // twice, which getContentsList collapses. An empty selection or a missing activity returns
        // an empty list.
        List<ContentRecord> contentRecords = new ArrayList<>();
        if (TextUtils.isEmpty(selection) || selection.isEmpty()) {
            return contentRecords;
        }
        Context context = getActivity();
        if (context == null) {
            return contentRecords;
        }
        ContentResolver contentResolver = context.getContentResolver();
        Cursor contentsCursor = contentResolver.query(Contents.CONTENT_URI, null, selection, selectionArgsId, getSortOrderSql(mSortOrder));
        if (contentsCursor != null && contentsCursor.moveToFirst()) {
            do {
                ContentRecord record = new ContentRecord.Reader(contentsCursor).newRecord();
                contentRecords.add(record);
            } while (contentsCursor.moveToNext());
        }
        IOUtils.closeQuietly(contentsCursor);
        Cursor cursor = contentResolver.query(Downloads.CONTENT_URI, null, selection, selectionArgsId, getSortOrderSql(mSortOrder));
        if (cursor != null && cursor.moveToFirst()) {
            do {
                ContentRecord record = new ContentRecord.Reader(cursor).newRecord();
                contentRecords.add(record);
            } while (cursor.moveToNext());
        }
        IOUtils.closeQuietly(cursor);

        return contentRecords;
    }

    /**
     * Runs only while the column is visible. The view is set INVISIBLE before the width animation
     * shrinks it from the default width to 0, and the lock flags are released only when that
     * animation ends.
     */
    private void hideAllSelectCheckBoxWithAnimation() {
        if (mCheckboxLayout.getVisibility() == View.VISIBLE) {
            mSelectAllText.setVisibility(View.INVISIBLE);
            Animation checkBoxAnimation = WidthAnimation.create(mCheckboxLayout, mDefaultCheckboxWidth, 0);
            checkBoxAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    isAnimation = false;
                    isLockEdit = false;
                }
            });
            mCheckboxLayout.setVisibility(View.INVISIBLE);
            mCheckboxLayout.clearAnimation();
            mCheckboxLayout.startAnimation(checkBoxAnimation);
        }
    }

    /**
     * A FINISHED task is replaced by a new instance before use, a PENDING one is reused as it is,
     * and any other status returns false, so deleteSelectedContents does not start another run.
     */
    private boolean isIndicatorExecuteTask() {
        boolean available = true;
        switch (mIndicatorTask.getStatus()) {
            case FINISHED:
                mIndicatorTask = new IndicatorTask(getActivity());
                break;
            case PENDING:
                break;
            default:
                available = false;
        }

        return available;
    }

    /**
     * Requests the measurement size of the view.
     *
     * @param view View for size measurement.
     * @return Size of View.
     */
    private int measureViewHeight(View view) {
        // UNSPECIFIED in both directions asks the view for its natural size before layout; the
        // size value 0 has no effect in that mode.
        int measureSpecMode = View.MeasureSpec.UNSPECIFIED;
        int measureSpecFixedWidth = View.MeasureSpec.makeMeasureSpec(0, measureSpecMode);
        int measureSpecFixedHeight = View.MeasureSpec.makeMeasureSpec(0, measureSpecMode);
        view.measure(measureSpecFixedWidth, measureSpecFixedHeight);
        return view.getMeasuredHeight();
    }

    /**
     * Called when updated contents data.
     */
    private void onCursorUpdated() {
        // Waits until both loaders have delivered. Right after restartLoader both cursors are
        // null, so the first arrival returns here and the second one builds the list.
        if (mContentCursor == null || mDownloadCursor == null) {
            return;
        }
        Bundle args = getArguments();
        // The no-contents text is set only when both tables are empty, the empty view's text is
        // still blank, arguments exist and hideOrder is not set. The empty view must be a TextView
        // for the cast to succeed.
        if (mContentCursor.getCount() == 0 && mDownloadCursor.getCount() == 0 && TextUtils.isEmpty(((TextView) getListView().getEmptyView()).getText()) && args != null && !args.getBoolean("hideOrder", false)) {
            // first time to show.
            setEmptyText(getText(R.string.no_contents));
        }

        Cursor combinedCursor = combineCursor(mContentCursor, mDownloadCursor);
        setCursorToListAdapter(combinedCursor);
    }

    /**
     * For each group, queries the downloads table and collects downloads that are neither complete
     * nor paused by the user, then pauses them through one controller call per group. Edit mode is
     * left afterwards, even when nothing was paused.
     */
    private void pauseSelectedDownloadContents() {
        Context context = getActivity();
        if (context == null) {
            return;
        }
        for (Set<String> ids : divideSelectedContentsBySqliteMaxCount()) {
            QueryInfo queryInfo = getQueryInfo(ids);
            Cursor contentsCursor = getActivity().getContentResolver().query(Downloads.CONTENT_URI, null, queryInfo.getSelection(), queryInfo.getSelectionArgs(), getSortOrderSql(mSortOrder));
            if (contentsCursor != null && contentsCursor.moveToFirst()) {
                List<String> pauseList = new ArrayList<>();
                do {
                    DownloadRecord record = new DownloadRecord.Reader(contentsCursor).newRecord(getActivity());
                    if (!record.isComplete() && !record.isPauseByUser()) {
                        pauseList.add(record.mContentId);
                    }
                } while (contentsCursor.moveToNext());

                if (!pauseList.isEmpty()) {
                    AnimeDownloadController animeDownloader = new AnimeDownloadController(context);
                    animeDownloader.pauseRunningDownload(pauseList);
                }
            }
            IOUtils.closeQuietly(contentsCursor);
        }
        setEditable(false);
    }

    /**
     * Checking the box sends the select-all analytics event and selects every row; unchecking it
     * clears the selection. A missing checkbox is logged and skipped.
     */
    private void registerSelectAllCheckBoxListener() {
        if (mSelectAllCheckBox == null) {
            Log.w("checkbox is null");
            return;
        }
        mSelectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    sendFAClickAllSelect();
                    changeCheckBox(true);
                } else {
                    changeCheckBox(false);
                }
            }
        });
    }

    /**
     * Returns without leaving edit mode when downloads are not possible. Otherwise it collects
     * every selected download paused by the user across all groups and restarts them in one
     * request, which may first ask for Wi-Fi.
     */
    private void restartSelectedDownloadContents() {
        DownloadableNetworkState downloadableNetworkState = new DownloadableNetworkState();
        if (downloadableNetworkState.getState() == DownloadableState.NOT_DOWNLOADABLE) {
            return;
        }

        Context context = getActivity();
        if (context == null) {
            return;
        }

        List<String> restartList = new ArrayList<>();
        for (Set<String> ids : divideSelectedContentsBySqliteMaxCount()) {
            QueryInfo queryInfo = getQueryInfo(ids);
            Cursor contentsCursor = context.getContentResolver().query(Downloads.CONTENT_URI, null, queryInfo.getSelection(), queryInfo.getSelectionArgs(), getSortOrderSql(mSortOrder));
            if (contentsCursor != null && contentsCursor.moveToFirst()) {
                do {
                    DownloadRecord record = new DownloadRecord.Reader(contentsCursor).newRecord(context);
                    if (record.isPauseByUser()) {
                        restartList.add(record.mContentId);
                    }
                } while (contentsCursor.moveToNext());
            }
            IOUtils.closeQuietly(contentsCursor);
        }

        if (!restartList.isEmpty()) {
            AnimeDownloadController animeDownloadController = new AnimeDownloadController(context);
            executeRestartDownload(animeDownloadController, restartList);
        }
        setEditable(false);
    }

    /**
     * The count is sent as a string together with the screen name.
     */
    private void sendFAAcquireLicense(int licenseCount) {
        Bundle bundle = new Bundle();
        bundle.putString("license_count", String.valueOf(licenseCount));
        bundle.putString("screen_name", "DownloadList");
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.ACQUIRE_LICENSE, bundle);
    }

    private void sendFAClickAllSelect() {
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", "DownloadList");
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.CLICK_ALL_SELECT, bundle);
    }

    private void sendFAClickEdit() {
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", "DownloadList");
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.CLICK_EDIT, bundle);
    }

    /**
     * Besides the screen name, the sort events carry the display type reported by
     * DownloadAnalytics2.
     */
    private void sendFAClickSortDate() {
        Bundle bundle = new Bundle();
        bundle.putString("download_list_display_type", DownloadAnalytics2.getDisplayType());
        bundle.putString("screen_name", "DownloadList");
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.CLICK_SORT_DATE, bundle);
    }

    private void sendFAClickSortTitle() {
        Bundle bundle = new Bundle();
        bundle.putString("download_list_display_type", DownloadAnalytics2.getDisplayType());
        bundle.putString("screen_name", "DownloadList");
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.CLICK_SORT_TITLE, bundle);
    }

    /**
     * Set cursor to ListAdapter.
     *
     * @param cursor The cursor used in the content list.
     */
    private void setCursorToListAdapter(Cursor cursor) {
        // Refreshes the options menu on each new cursor so that menu items can reflect the data.
        // The list adapter must be a CursorAdapter; without one the cursor is logged as dropped.
        Activity activity = getActivity();
        if (activity == null) {
            Log.w("activity is null");
            return;
        }

        activity.invalidateOptionsMenu();

        if (getListAdapter() != null) {
            CursorAdapter adapter = (CursorAdapter) getListAdapter();
            adapter.swapCursor(cursor);
        } else {
            Log.w("adapter is null");
        }
    }

    /**
     * Updates the button label, reloads both loaders with the new order and lets the subclass
     * persist it. Any order other than title is labelled as date.
     */
    private void setSortOrder(int sortOrder) {
        mSortOrder = sortOrder;
        if (sortOrder == SORT_ORDER_TITLE) {
            mSortButton.setText(R.string.button_sort_title);
        } else {
            mSortButton.setText(R.string.button_sort_date);
        }
        restartLoader(sortOrder);
        saveSortOrder(sortOrder);
    }

    /**
     * Runs only while the column is not visible. It fades the label in over 700 ms and widens the
     * column from 0 to the default width; the lock flags are released when the width animation
     * ends.
     */
    private void showAllSelectCheckBoxWithAnimation() {
        if (mCheckboxLayout.getVisibility() != View.VISIBLE) {
            Animation fadeInAnimation = new AlphaAnimation(0f, 1f);
            fadeInAnimation.setDuration(SELECT_ALL_TEXT_FADE_IN_TIME);
            mSelectAllText.setVisibility(View.VISIBLE);
            mSelectAllText.clearAnimation();
            mSelectAllText.startAnimation(fadeInAnimation);
            Animation checkBoxAnimation = WidthAnimation.create(mCheckboxLayout, 0, mDefaultCheckboxWidth);
            checkBoxAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    isAnimation = false;
                    isLockEdit = false;
                }
            });
            mCheckboxLayout.setVisibility(View.VISIBLE);
            mCheckboxLayout.clearAnimation();
            mCheckboxLayout.startAnimation(checkBoxAnimation);
        }
    }

    /**
     * Edit and Cancel share one slot: exactly one of them is shown, the other is GONE.
     */
    private void showCancelButton() {
        mEditButton.setVisibility(View.GONE);
        mCancelButton.setVisibility(View.VISIBLE);
    }

    private void showEditButton() {
        mEditButton.setVisibility(View.VISIBLE);
        mCancelButton.setVisibility(View.GONE);
    }

    /**
     * The sortable button is used when hideOrder is not set; showSeriesEpisodeSortButton shows the
     * fixed-label button instead.
     */
    private void showEpisodeAndSeriesSortButton() {
        mSortButton.setVisibility(View.VISIBLE);
        mFixedSortButton.setVisibility(View.GONE);
    }

    /**
     * Does nothing without an activity or while another dialog from this class is showing. OK only
     * dismisses the dialog, and touching outside does not cancel it.
     */
    private void showSelectLimitErrorDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (mDialog != null && mDialog.isShowing()) {
            return;
        }

        ErrorMessage2 errorMessage = new ErrorMessage2(ErrorDomain.DownloadError,
                ErrorCategory3.LicenseError, ErrorReason2.LicenseAcquisitionLimit,
                R.string.dialog_message_batch_license_limit_error);
        String message;
        // Formats the error's message with the limit. If formatting throws, the message falls back
        // to the resource string formatted with the same limit.
        try {
            String messageFormat = errorMessage.getMessageFormat();
            message = String.format(messageFormat, SELECT_LIMIT);
        } catch (Exception ex) {
            message = activity.getString(R.string.dialog_message_batch_license_limit_error,
                    SELECT_LIMIT);
            Log.e("String substitution failed.");
        }

        AlertDialog.Builder builder = new DialogBuilder(getActivity())
                .setTitle(R.string.dialog_title_batch_license_limit_error)
                .setMessage(message)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        mDialog = builder.create();
        mDialog.setCanceledOnTouchOutside(false);
        DialogWrapper dialogWrapper = new DialogWrapper(mDialog);
        dialogWrapper.showDialogOn(getActivity());
    }

    private void showSeriesEpisodeSortButton() {
        mSortButton.setVisibility(View.GONE);
        mFixedSortButton.setVisibility(View.VISIBLE);
    }

    /**
     * Removes the select-all listener so that setChecked can change the box without selecting or
     * clearing every row.
     */
    private void unregisterSelectAllCheckBoxListener() {
        if (mSelectAllCheckBox == null) {
            Log.w("checkbox is null");
            return;
        }
        mSelectAllCheckBox.setOnCheckedChangeListener(null);
    }

    /**
     * Combine for content-list-cursor and content-downloads-cursor
     *
     * @param contentsCursor  Cursor for content list.
     * @param downloadCursor Cursor for Download list.
     * @return Combine cursor.
     */
    public Cursor combineCursor(Cursor contentsCursor, Cursor downloadCursor) {
        // Merges both cursors on the subclass's sort columns. Title order uses the combined order
        // as is; any other order uses the reversed cursor.
        CursorCombinator.Result result = getCursorCombinator().combine(contentsCursor, downloadCursor, getSortColumns());
        return mSortOrder == SORT_ORDER_TITLE ? result.createCursor() : result.createCursorReversed();
    }

    /**
     * Delete files.
     *
     * @param records Target file.
     */
    public abstract void deleteFiles(List<ContentRecord> records);

    /**
     * Delete selected contents.
     */
    public void deleteSelectedContents() {
        // Deletion runs as the indicator task's work and edit mode is left in its post step.
        // Nothing starts while a previous task is in progress.
        if (isIndicatorExecuteTask()) {
            mIndicatorTask.execute(new IndicatorTask.Task() {

                @Override
                public void postTask() {
                    setEditable(false);
                }

                @Override
                public void runTask() {
                    deleteSelectedFileAndDB();
                }
            });
        }
    }

    /**
     * Returns the sort column.
     *
     * @param sortOrder episode sort order
     * @return Ordinal column(SQL).
     */
    public abstract String getCombineSortOrderSql(int sortOrder);

    /**
     * Returns the content query projection.
     *
     * @return Query projection.
     */
    public abstract String[] getContentProjection();

    /**
     * Returns the contents query selection.
     *
     * @return Query selection.
     */
    public abstract String getContentSelection();

    /**
     * Returns the contents query selection arguments.
     *
     * @return Query selection argument.
     */
    public abstract String[] getContentSelectionArgs();

    /**
     * Returns the content-provider Uri.
     *
     * @return The UIs information of a content-provider.
     */
    public abstract Uri getContentUri();

    /**
     * Get an instance of CursorCombinator.
     *
     * @return CursorCombinator.
     */
    public abstract CursorCombinator getCursorCombinator();

    /**
     * Get an query-infomation for select in.
     *
     * @param ids Select id.
     * @return Query-infomation.
     */
    public abstract QueryInfo getQueryInfo(Set<String> ids);

    /**
     * Returns the sort columns.
     *
     * @return Ordinal columns(SQL).
     */
    public abstract String[] getSortColumns();

    /**
     * Returns the current sort-order(series).
     *
     * @return Current sort-order.
     */
    public abstract int getSortOrder();

    /**
     * Returns the sort columns.
     *
     * @param sortOrder the sort order
     * @return Ordinal orderBy(SQL).
     */
    public abstract String getSortOrderSql(int sortOrder);

    /**
     * Returns the title.
     *
     * @param activity activity.
     * @return The title of fragment.
     */
    public CharSequence getTitle(Activity activity) {
        // Defaults to the activity title; subclasses may override it.
        return activity.getTitle();
    }

    /**
     * Check whether download completed contents.
     *
     * @param cursor A seeked cursor.
     * @return True : If download completed contents, False : uncompleted contents.
     */
    public boolean isDownloadSuccessContent(Cursor cursor) {
        // Status 0 or STATUS_SUCCESS counts as complete. A cursor without a status column makes
        // getColumnIndexOrThrow throw IllegalArgumentException.
        int index = cursor.getColumnIndexOrThrow("status");
        int status = cursor.getInt(index);
        return status == 0 || status == Downloads.STATUS_SUCCESS;
    }

    /**
     * Return the state of editing
     *
     * @return true while editing
     */
    public boolean isEditable() {
        return mEditable;
    }

    /**
     * The caller must pass an id of the same kind stored in mSelectIds, series id or content id,
     * or the lookup misses.
     */
    public boolean isSelected(String contentId) {
        return mSelectIds.contains(contentId);
    }

    /**
     * A dialog counts as showing only while it is resumed; null means none.
     */
    public boolean isShowing(DialogFragment dialog) {
        if (dialog == null) {
            return false;
        } else {
            return dialog.isResumed();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // Leaves mOnShowContentListener unset when the host does not implement the interface.
        super.onAttach(context);
        if (context instanceof OnShowContentListener) {
            mOnShowContentListener = (OnShowContentListener) context;
        }
    }

    /**
     * @see CompoundButton.OnCheckedChangeListener#onCheckedChanged(CompoundButton, boolean)
     * interface callback method.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Row checkbox callback. It is ignored outside edit mode, and the row's id is read from
        // the checkbox tag.
        if (!mEditable) {
            return;
        }
        String contentId = (String) buttonView.getTag();
        if (isChecked) {
            mSelectIds.add(contentId);
        } else {
            mSelectIds.remove(contentId);
        }

        // The listener is detached while the select-all box is updated here; otherwise
        // setChecked(false) would clear the whole selection and setChecked(true) would select
        // every row.
        unregisterSelectAllCheckBoxListener();

        //Header and Footer are excluded.
        if (mSelectIds.size() == getListView().getCount() - getListView().getHeaderViewsCount() - getListView().getFooterViewsCount()) {
            // All Selected
            mSelectAllCheckBox.setChecked(true);
        } else {
            mSelectAllCheckBox.setChecked(false);
        }

        registerSelectAllCheckBoxListener();

        // Has no effect when the column is already visible.
        showAllSelectCheckBoxWithAnimation();
        // The action buttons are enabled exactly when at least one row is selected.
        if (!mSelectIds.isEmpty()) {
            mDeleteContentsButton.setEnabled(true);
            mBatchLicenseButton.setEnabled(true);
            mPauseRestartContentsButton.setEnabled(true);
        } else {
            mDeleteContentsButton.setEnabled(false);
            mBatchLicenseButton.setEnabled(false);
            mPauseRestartContentsButton.setEnabled(false);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout must contain every id looked up below; a missing one makes the following
        // listener setup throw.
        View view = ViewInflateKt.inflateViewAttached(inflater, mFragmentLayoutResId, container, false);
        mLayoutEdit = view.findViewById(mEditLayoutResId);
        mFooterLayout = view.findViewById(R.id.footer);
        mCheckboxLayout = view.findViewById(R.id.button_select_deselect_all);
        mEditButton = (Button) view.findViewById(R.id.button_edit);
        mEditButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Drops the tap while a previous edit transition still holds the lock.
                if (EditableListFragment.this.isLockEdit) return;
                EditableListFragment.this.isLockEdit = true;
                sendFAClickEdit();
                setEditable(true);

            }
        });

        View checkboxMinWidth = view.findViewById(R.id.checkbox_animation_width_value);
        // The width is read from layout params, so it is the width declared in the layout, not a
        // measured one.
        mDefaultCheckboxWidth = checkboxMinWidth.getLayoutParams().width;

        mCancelButton = (Button) view.findViewById(R.id.button_cancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (EditableListFragment.this.isLockEdit) return;
                EditableListFragment.this.isLockEdit = true;
                setEditable(false);
            }
        });

        mSelectAllCheckBox = (CheckBox) view.findViewById(R.id.checkBox_select_all);
        registerSelectAllCheckBoxListener();
        mSelectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same behavior as registerSelectAllCheckBoxListener: checked sends analytics and
                // selects every row, unchecked clears the selection.
                if (isChecked) {
                    sendFAClickAllSelect();
                    //  All selection
                    changeCheckBox(true);
                } else {
                    changeCheckBox(false);
                }
            }
        });

        mSelectAllText = view.findViewById(R.id.button_select_text);
        mSelectAllText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // performClick toggles the checkbox and fires its listener, so tapping the label
                // acts like tapping the box.
                mSelectAllCheckBox.performClick();
            }
        });

        mSortButton = (Button) view.findViewById(R.id.button_sort);
        mFixedSortButton = (Button) view.findViewById(R.id.button_fix_sort);
        mSortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores the tap while a previously opened bottom sheet is still resumed.
                if (isShowing(mDialogFragment)) {
                    return;
                }
                SortOrderBottomSheetDialogFragment dialogFragment = new SortOrderBottomSheetDialogFragment();
                dialogFragment.showBottomSheet(getParentFragmentManager(),
                        new SortOrderBottomSheetDialogFragment.OnClickListener() {
                            @Override
                            public void onClickDate() {
                                sendFAClickSortDate();
                                setSortOrder(SORT_ORDER_DATE);
                            }

                            @Override
                            public void onClickTitle() {
                                sendFAClickSortTitle();
                                setSortOrder(SORT_ORDER_TITLE);
                            }
                        });
                // Remembered so that later taps on either button can check whether it is still
                // showing.
                mDialogFragment = dialogFragment;
            }
        });

        mBatchLicenseButton = (Button) view.findViewById(R.id.button_batch_license);
        mBatchLicenseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the limit first; the confirmation is shown only when the count is within
                // the limit.
                checkSelectLimits();
            }
        });

        // Button label depends on the window orientation.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Portrait and landscape use different labels for the same action.
            if (ContextUtils.isPortraitWindow(activity)) {
                mBatchLicenseButton.setText(R.string.button_contents_list_batch_license_portrait);
            } else {
                mBatchLicenseButton.setText(R.string.button_contents_list_batch_license_landscape);
            }
        }

        mDeleteContentsButton = (Button) view.findViewById(R.id.button_delete_contents);
        mDeleteContentsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showConfirmDelete();
            }
        });

        mPauseRestartContentsButton = (Button) view.findViewById(R.id.button_download_pause_restart);
        mPauseRestartContentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowing(mDialogFragment)) {
                    return;
                }
                DownloadPauseRestartBottomSheetDialogFragment dialogFragment
                        = new DownloadPauseRestartBottomSheetDialogFragment();
                dialogFragment.showBottomSheet(getParentFragmentManager(),
                        new DownloadPauseRestartBottomSheetDialogFragment.OnClickListener() {
                            @Override
                            public void onClickDownloadPause() {
                                pauseSelectedDownloadContents();
                            }

                            @Override
                            public void onClickDownloadRestart() {
                                restartSelectedDownloadContents();
                            }
                        });
                mDialogFragment = dialogFragment;
            }
        });

        if (activity != null) {
            if (ContextUtils.isPortraitWindow(activity)) {
                mPauseRestartContentsButton.setText(R.string.button_download_pause_restart_portrait);
            } else {
                mPauseRestartContentsButton.setText(R.string.button_download_pause_restart_landscape);
            }
        }
        mEditConstraintView = view.findViewById(R.id.edit_toolbar_constraint_view);
        // initialize
        mSortOrder = getSortOrder();
        if (mSortOrder == SORT_ORDER_TITLE) {
            mSortButton.setText(R.string.button_sort_title);
        } else {
            mSortButton.setText(R.string.button_sort_date);
        }
        mFixedSortButton.setText(R.string.button_fix_sort_title);
        // indicator worker.
        mIndicatorTask = new IndicatorTask(getActivity());

        Bundle args = getArguments();
        if (args != null) {
            // hideOrder swaps the sortable button for the fixed-label one.
            if (args.getBoolean("hideOrder")) {
                showSeriesEpisodeSortButton();
            }

            // get OverlayView's height
            if (args.containsKey(OVERLAY_HEADER_HEIGHT_KEY)) {
                // Pushes the edit layout below the overlay header; onViewCreated adds the matching
                // list spacer.
                addEditLayoutTopMargin(args.getInt(OVERLAY_HEADER_HEIGHT_KEY));
            }
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches this instance from the shared sync thread and the scroll tracker so neither
        // calls back into a destroyed fragment.
        if (sContentSyncThread != null) {
            sContentSyncThread.removeObserver(mContentSyncObserver);
        }
        if (mListViewScrollTracker != null) {
            mListViewScrollTracker.removeDirectionChangeListener(this);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Requires the host listener; hiding also collapses the checkbox column at once and
        // redraws rows so their checkboxes update.
        mOnShowContentListener.onFragmentHiddenChanged(hidden);
        if (hidden && getView() != null) {
            forceHideAllSelectCheckbox();
            getListView().invalidateViews();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // remove license complete callback.
        LicenseManager licenseManager = LicenseManager.getInstance(MyApplication.getInstance());
        // Paired with addBatchCallback in onResume, so the callback is registered only while
        // resumed.
        licenseManager.removeBatchCallback(mLicenseCompleteCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the saved mode so buttons, footer and checkbox column match mEditable after
        // returning.
        setEditable(mEditable); // Set back to previous state
        LicenseManager licenseManager = LicenseManager.getInstance(MyApplication.getInstance());
        licenseManager.addBatchCallback(mLicenseCompleteCallback);

        // Three cases: no thread yet, so create, observe and start it; still running, so observe
        // and show the syncing empty text; finished, so replay start and end so the fragment
        // reloads as if the sync had just ended.
        if (sContentSyncThread == null) {
            sContentSyncThread = new ContentSyncThread(MyApplication.getInstance());
            sContentSyncThread.addObserver(mContentSyncObserver);
            // start thread.
            sContentSyncThread.start();
        } else if (sContentSyncThread.isAlive()) {
            Log.v("contents during a synchronization.");
            sContentSyncThread.addObserver(mContentSyncObserver);
            mContentSyncObserver.notifyStart();
        } else {
            Log.v("contents synchronization is already finished.");
            mContentSyncObserver.notifyStart();
            mContentSyncObserver.notifyEnd();
        }
        // setup download contents
        if (getListAdapter() != null) {
            // The edit layout is shown only when the adapter already has rows.
            updateEditLayout(getListAdapter().getCount() > 0);
        }
        // Releases any edit lock left from before the pause.
        isLockEdit = false;
    }

    /**
     * @see ListViewScrollTracker.OnListViewScrollListener#onScrollWithValue(int).
     */
    @Override
    public void onScrollWithValue(int value) {
        // Moves the edit toolbar by the clamped scroll offset and passes the same offset to the
        // host's tab layout when the host implements OnTabLayoutUpdateListener.
        int layoutPosition = getLayoutPosition((ViewGroup.MarginLayoutParams) mEditConstraintView.getLayoutParams(), value);
        updateLayoutEditPosition(layoutPosition);
        if (getActivity() instanceof OnTabLayoutUpdateListener) {
            OnTabLayoutUpdateListener onTabLayoutUpdateListener = (OnTabLayoutUpdateListener) getActivity();
            onTabLayoutUpdateListener.updateLayoutTabPosition(layoutPosition);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mOnShowContentListener.onFragmentViewCreated();
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey(OVERLAY_HEADER_HEIGHT_KEY)) {
            // Adds the header spacer before any adapter rows are shown, so the first row starts
            // below the overlays.
            addListViewHeaderSpace(bundle.getInt(OVERLAY_HEADER_HEIGHT_KEY));
        }

        // Scroll offsets reach onScrollWithValue through this tracker; setEditable starts and
        // stops it.
        mListViewScrollTracker = new ListViewScrollTracker(getListView());
        mListViewScrollTracker.addDirectionChangeListener(this);

        // Both clients share one loader; each one stores its cursor and then calls
        // onCursorUpdated, which combines them once both are present.
        ContentsCursorLoader cursorLoader = new ContentsCursorLoader(getActivity(), LoaderManager.getInstance(this));
        mContentLoaderClient = cursorLoader.createClient(getContentUri(), new ContentsCursorLoader.Listener() {

            @Override
            public void onCursorUpdated(Cursor cursor) {
                mContentCursor = cursor;
                EditableListFragment.this.onCursorUpdated();
            }
        });
        mDownloadLoaderClient = cursorLoader.createClient(Downloads.CONTENT_URI, new ContentsCursorLoader.Listener() {

            @Override
            public void onCursorUpdated(Cursor cursor) {
                mDownloadCursor = cursor;
                EditableListFragment.this.onCursorUpdated();
            }
        });
    }

    /**
     * If a batch is already running, it only leaves edit mode. Otherwise it resolves the selection
     * to content ids, sends analytics, registers a one-shot callback that shows the result toast
     * on the main thread, starts the batch and leaves edit mode.
     */
    public void requestBatchLicense() {
        LicenseManager licenseManager = LicenseManager.getInstance(getActivity());
        if (licenseManager.isRunningBatchLicense()) {
            Log.v("batchLicense is already running.");
            setEditable(false);
            return;
        }

        List<String> contentIds = getContentsList();
        Log.v("batch selected. ids=[" + Collections.singletonList(contentIds) + "]");
        sendFAAcquireLicense(contentIds.size());
        LicenseManager.getInstance(getActivity())
                .addBatchCallback(new LicenseManager.BatchLicenseCallback() {

                    @Override
                    public void notifyLicenseComplete(final LicenseManager.LicenseResult result) {
                        // The callback removes itself so that it reports only this batch.
                        LicenseManager.getInstance(getActivity()).removeBatchCallback(this);
                        MainThreadRunner.post(new Runnable() {

                            @Override
                            public void run() {
                                LicenseManager.getInstance(getActivity()).showToast(result);
                            }
                        });
                    }

                });
        LicenseManager.getInstance(getActivity()).executeBatch(contentIds);
        setEditable(false);
    }

    /**
     * @param selection    query selection.
     * @param selectionArgs query selection args.
     */
    private List<String> getContentsList(String selection, String[] selectionArgs) {
        // Keeps the first occurrence of each content id in query order, so ids found in both
        // tables are counted once.
        List<String> idList = new ArrayList<>();
        List<ContentRecord> contentRecords = getSelectedRecords(selection, selectionArgs);
        for (ContentRecord contentRecord : contentRecords) {
            if (!idList.contains(contentRecord.getContentId())) {
                idList.add(contentRecord.getContentId());
            }
        }

        return idList;
    }

    /**
     * Returns the content ids of the selected items, queried in groups.
     *
     * @return selected content ids.
     */
    private List<String> getContentsList() {
        // Collects ids group by group; an id returned by two groups is not merged here.
        List<Set<String>> divideIds = divideSelectedContentsBySqliteMaxCount();
        List<String> idList = new ArrayList<>();
        for (Set<String> groupIds : divideIds) {
            QueryInfo queryInfo = getQueryInfo(groupIds);
            List<String> group = getContentsList(queryInfo.getSelection(), queryInfo.getSelectionArgs());
            idList.addAll(group);
        }

        return idList;
    }

    /**
     * Restarts the contents loader.
     */
    @UiThread
    public void restartLoader() {
        restartLoader(mSortOrder);
    }

    /**
     * Restarts the contents loader.
     *
     * @param sortOrder sort order
     */
    @UiThread
    public void restartLoader(int sortOrder) {
        // Both loaders use the same selection and sort; the contents loader takes the subclass
        // projection and the downloads loader passes null to get all columns.
        QueryInfo queryInfo = new QueryInfo(getContentSelection(), getContentSelectionArgs(), null);
        queryInfo.setOrderBy(getCombineSortOrderSql(sortOrder));

        // Clearing both cursors makes onCursorUpdated wait until both new results have arrived.
        mContentCursor = null;
        mDownloadCursor = null;
        mContentLoaderClient.startLoading(getContentProjection(), queryInfo);
        mDownloadLoaderClient.startLoading(null, queryInfo);
    }

    /**
     * Listener for updating the tab layout position.
     */
    public interface OnTabLayoutUpdateListener {
        /**
         * update   tab layout position.
         * edit tool-bar's scroll amount.
         *
         * @param topMargin toolbar tabLayout margin.
         */
        void updateLayoutTabPosition(int topMargin);
    }

    /**
     * Listener for content display events.
     */
    public interface OnShowContentListener {
        /**
         * Hide page navigator view.
         */
        void hidePageNavigationView();

        /**
         * When delete all contents callback.
         */
        void onDeletedAllContents();

        /**
         * Fragment hidden changed callback.
         */
        void onFragmentHiddenChanged(boolean hidden);

        /**
         * Fragment created callback.
         */
        void onFragmentViewCreated();

        /**
         * When show callback.
         */
        void onShow(String contentsId);

        /**
         * Show page navigator view.
         */
        void showPageNavigationView();
    }

    /**
     * save episode list sort-order(series)
     *
     * @param sortOrder sort-order (0:date, 1:title)
     */
    public abstract void saveSortOrder(int sortOrder);

    /**
     * Log-event for acquire-license.
     *
     */
    public void sendFAClickAcquire() {
        // Public analytics helpers for subclasses; each sends its event with the download list
        // screen name.
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", "DownloadList");
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.CLICK_ACQUIRE, bundle);
    }

    /**
     * Log-event for checkbox of contents.
     */
    public void sendFAClickCheckbox() {
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", "DownloadList");
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.CLICK_CHECKBOX, bundle);
    }

    /**
     * Log-event for tap contents.
     */
    public void sendFAClickContents() {
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", "DownloadList");
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.CLICK_CONTENTS, bundle);
    }

    /**
     * Log-event for tap delete.
     */
    public void sendFAClickDelete() {
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", "DownloadList");
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.CLICK_DELETE, bundle);
    }

    /**
     * Set editing.
     *
     * @param editable editing
     */
    public void setEditable(boolean editable) {
        // Leaving edit mode unchecks select-all first; while the select-all listener is attached
        // this also clears the ids and redraws rows, and the clear below covers the case where it
        // was already unchecked.
        isAnimation = true;
        mEditable = editable;
        if (!editable) {
            mSelectAllCheckBox.setChecked(false);
            mSelectIds.clear();
        }

        // Control scroll tracking.
        if (mListViewScrollTracker != null) {
            // Entering edit mode pins the toolbar and tabs at offset 0 and stops tracking, so the
            // edit toolbar stays in place; leaving edit mode resumes tracking.
            if (mEditable) {
                // Do not animation.
                updateLayoutEditPosition(0);
                if (getActivity() instanceof OnTabLayoutUpdateListener) {
                    OnTabLayoutUpdateListener onTabLayoutUpdateListener = (OnTabLayoutUpdateListener) getActivity();
                    onTabLayoutUpdateListener.updateLayoutTabPosition(0);
                }
                mListViewScrollTracker.stopTracking();
            } else {
                mListViewScrollTracker.startTracking();
            }
        }

        if (mEditable) {
            showCancelButton();
        } else {
            showEditButton();
        }
        Bundle args = getArguments();
        if (args != null && args.getBoolean("hideOrder")) {
            showSeriesEpisodeSortButton();
        } else {
            showEpisodeAndSeriesSortButton();
        }
        // The footer with the action buttons is visible only in edit mode.
        mFooterLayout.setVisibility(mEditable ? View.VISIBLE : View.GONE);
        // Runs only with an empty selection, which is always the case after leaving edit mode. A
        // selection kept in edit mode, such as on resume, leaves the buttons and column as they
        // were.
        if (mSelectIds.isEmpty()) {
            if (mEditable) {
                showAllSelectCheckBoxWithAnimation();
            } else {
                hideAllSelectCheckBoxWithAnimation();
            }

            mBatchLicenseButton.setEnabled(false);
            mDeleteContentsButton.setEnabled(false);
            mPauseRestartContentsButton.setEnabled(false);
        }

        // Redraws rows so their checkboxes follow the new mode; skipped before the view exists.
        if (getView() != null) {
            getListView().invalidateViews();
        }
    }

    /**
     * Shows the delete confirmation.
     */
    public abstract void showConfirmDelete();

    /**
     * Shows the batch license confirmation.
     */
    public abstract void showConfirmBatchLicense();

    /**
     * show Wi-Fi only download restart dialog.
     */
    public void showWiFiOnlyDownloadRestartDialog(@NotNull Runnable restartDownload) {
        // Does nothing without an activity or while another dialog is showing. OK runs the given
        // restart; there is no cancel button and outside touches are ignored.
        Context context = getActivity();
        if (context == null) {
            return;
        }

        if (mDialog != null && mDialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder = new DialogBuilder(context)
                .setTitle(R.string.dialog_title_confirm)
                .setMessage(context.getString(R.string.dialog_message_alert_download_allowed_only_wifi))
                .setPositiveButton(R.string.button_ok,
                        (dialog, which) -> restartDownload.run()
                );
        mDialog = builder.create();
        mDialog.setCanceledOnTouchOutside(false);
        DialogWrapper dialogWrapper = new DialogWrapper(mDialog);
        dialogWrapper.showDialogOn(getActivity());
    }

    /**
     * show Wi-Fi only download start dialog.
     *
     * @param screenName  screen name
     * @param startLoader loader
     */
    public void showWiFiOnlyDownloadStartDialog(final String screenName,
                                                @NotNull Runnable startLoader) {
        Context context = getActivity();
        if (context == null) {
            return;
        }

        if (mDialog != null && mDialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder = new DialogBuilder(context)
                .setTitle(R.string.dialog_title_confirm)
                .setMessage(context.getString(R.string.dialog_message_confirm_download_allowed_only_wifi))
                .setPositiveButton(R.string.button_ok,
                        (dialog, which) -> {
                            // Sends the confirmation analytics with the screen name before running
                            // the start action.
                            new AnalyticsTracker().sendWiFiOnlyDownloadConfirm(screenName);
                            startLoader.run();
                        }
                );
        mDialog = builder.create();
        mDialog.setCanceledOnTouchOutside(false);
        DialogWrapper dialogWrapper = new DialogWrapper(mDialog);
        dialogWrapper.showDialogOn(getActivity());
    }

    /**
     * Both helpers are no-ops before onViewCreated has created the tracker.
     */
    public void startScrollTracking() {
        if (mListViewScrollTracker != null) {
            mListViewScrollTracker.startTracking();
        }
    }

    public void stopScrollTracking() {
        if (mListViewScrollTracker != null) {
            mListViewScrollTracker.stopTracking();
        }
    }

    /**
     * Called when the frame layout widget is displayed/hidden as necessary.
     *
     * @param isDownloadLicenseAvailable Download-license available.
     */
    public void updateEditLayout(boolean isDownloadLicenseAvailable) {
        // Hides the edit layout entirely, using GONE, when the flag is false.
        if (isDownloadLicenseAvailable) {
            mLayoutEdit.setVisibility(View.VISIBLE);
        } else {
            mLayoutEdit.setVisibility(View.GONE);
        }
    }

    /**
     * Edit view constraint-view top-margin value update.
     *
     * @param position The Edit Position.
     */
    public void updateLayoutEditPosition(final int position) {
        // Posts to the UI thread so callers on other threads can use it; Activity.runOnUiThread
        // runs at once when already on that thread. Nothing happens without an activity or before
        // the view has been created.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mEditConstraintView != null) {
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mEditConstraintView.getLayoutParams();
                    layoutParams.topMargin = position;
                    mEditConstraintView.invalidate();
                    mEditConstraintView.requestLayout();
                }
            }
        });
    }
}
