/*
 * Shows downloaded content as one list row per series, with a checkbox edit mode for selecting
 * series to delete or to request licences for in a batch. The fragment answers its superclass's
 * query hooks with a series content URI, an aggregated projection, sort SQL and a series cursor
 * combinator. ContentListAdapter turns each cursor row into a Record and binds it into cached
 * ViewHolder views. Selection checkboxes widen or collapse as edit mode changes. The edit layout
 * and page navigation are shown or hidden when the row count moves between zero and non-zero. The
 * sort choice persists in preferences under "downloadSeriesListSortMethod".
 */
package com.ixvano.android.danimeapp.activity;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.cursoradapter.widget.ResourceCursorAdapter;

import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.component.ConfirmBottomSheetDialogFragment;
import com.ixvano.android.danimeapp.component.RemoteImageView;
import com.ixvano.android.danimeapp.contents.ContentRecord;
import com.ixvano.android.danimeapp.contents.Contents;
import com.ixvano.android.danimeapp.contents.CursorCombinator;
import com.ixvano.android.danimeapp.contents.QueryInfo;
import com.ixvano.android.danimeapp.contents.SeriesCursorCombinator;
import com.ixvano.android.danimeapp.downloads.DownloadRecord;
import com.ixvano.android.danimeapp.log.Log;
import com.ixvano.android.danimeapp.util.ContextUtils;
import com.ixvano.android.danimeapp.util.MiscUtils;
import com.ixvano.android.danimeapp.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.ImageLoader;
import unnamed.WidthAnimation;

public class SeriesListFragment extends EditableListFragment {

    /**
     * Passes the list layout and the id of the edit layout that updateEditLayout shows or hides.
     */
    public SeriesListFragment() {
        super(R.layout.fragment_content_list, R.id.layout_edit);
    }

    /**
     * Values read from one cursor row by getRecord. mSeriesId also keys the thumbnail load and
     * tags the row's checkbox.
     */
    public static class Record {
        private String mSeriesId;
        private String mKeyVisualUrl;
        private String mSeries;
        private long mFileSize;
        private int mUnPlayCount;
        private int mEpisodeCount;

        private Record() {
        }
    }

    /**
     * Views of one row, found once in newView and stored as the row view's tag so that bindView
     * can reuse them on recycled rows.
     */
    public static class ViewHolder {
        private RemoteImageView thumbnail;
        private TextView seriesTitle;
        private TextView fileSizeAndEpisodeCount;
        private CheckBox select;
        private StatusViewHolder statusIcon;

        private ViewHolder() {
        }
    }

    /**
     * Download status icons of a row. updateStatusIcon keeps exactly one of them visible, or only
     * the unplayed mark.
     */
    public class StatusViewHolder {
        private ProgressBar progress;
        private ImageView running;
        private ImageView paused;
        private ImageView failure;
        private ImageView unPlay;

        private StatusViewHolder() {
        }
    }

    /**
     * Cursor adapter for the series rows. It reads this fragment's edit state and selection while
     * binding and reports row-count changes back to the fragment.
     */
    public class ContentListAdapter extends ResourceCursorAdapter {

        /**
         * Row count seen at the previous notifyDataSetChanged. It lets that method act only on
         * moves between empty and non-empty.
         */
        private int mDataCount = 0;

        /**
         * Full width of a visible checkbox, taken from a layout view in newView. It is shared by
         * all rows and is the end point of the width animations.
         */
        private int mDefaultCheckboxWidth;

        /**
         * Starts with no cursor. FLAG_REGISTER_CONTENT_OBSERVER makes the adapter watch its cursor
         * for content changes.
         */
        public ContentListAdapter(Context context) {
            super(context, R.layout.list_item_series, null, FLAG_REGISTER_CONTENT_OBSERVER);
        }

        /**
         * getColumnIndexOrThrow throws IllegalArgumentException when a column is absent. bindView
         * catches it and logs it.
         */
        private Record getRecord(Cursor cursor) {

            Record record = new Record();

            record.mSeriesId = cursor.getString(cursor.getColumnIndexOrThrow("series_id"));
            record.mKeyVisualUrl = cursor.getString(cursor.getColumnIndexOrThrow("key_visual_url"));
            record.mSeries = cursor.getString(cursor.getColumnIndexOrThrow("series_name"));
            // The size shown is the sum of three byte columns. For example, file_size 300,
            // current_bytes 50 and downloaded_file_bytes 0 give 350.
            record.mFileSize =
                    cursor.getLong(cursor.getColumnIndexOrThrow("file_size"))
                            + cursor.getLong(cursor.getColumnIndexOrThrow("current_bytes"))
                            + cursor.getLong(cursor.getColumnIndexOrThrow("downloaded_file_bytes"));
            record.mUnPlayCount = cursor.getInt(cursor.getColumnIndexOrThrow("un_play"));
            // Failed episodes count toward the shown total. For example, episode_count 4 and
            // error_episode_count 1 give 5.
            record.mEpisodeCount =
                    cursor.getInt(cursor.getColumnIndexOrThrow("episode_count"))
                            + cursor.getInt(cursor.getColumnIndexOrThrow("error_episode_count"));

            return record;
        }

        /**
         * The listener may be null, so the call is skipped in that case. The same holds for
         * showPageNavigationView.
         */
        private void hidePageNavigationView() {
            if (mOnShowContentListener != null) {
                mOnShowContentListener.hidePageNavigationView();
            }
        }

        private void showPageNavigationView() {
            if (mOnShowContentListener != null) {
                mOnShowContentListener.showPageNavigationView();
            }
        }

        /**
         * Four cases, keyed on current visibility and edit state. Visible but not editable
         * collapses the width to 0. Hidden but editable grows it to mDefaultCheckboxWidth,
         * animated when isAnimation is set. The other two cases just pin the current state.
         * clearAnimation first stops a half-finished animation on a recycled row.
         */
        private void updateCheckbox(Record record, ViewHolder holder) {
            if (holder.select.getVisibility() == View.VISIBLE) {
                if (isEditable() == false) {
                    // 表示してから非表示に変更する。
                    if (isAnimation == true) {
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
                if (isEditable() == true) {
                    // 非表示から表示に変更する。
                    if (isAnimation == true) {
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

            // Rows are recycled, so the tag and checked state are reset on each bind. Otherwise a
            // row would keep the series id and check mark of the row it last showed.
            holder.select.setTag(record.mSeriesId);
            // setChecked can trigger the fragment's OnCheckedChangeListener that newView
            // installed. Outside edit mode every box is unchecked, and in edit mode it mirrors
            // isSelected for this series.
            if (isEditable() == false) {
                holder.select.setChecked(false);
            } else {
                holder.select.setChecked(isSelected(record.mSeriesId));
            }
            // The click listener only sends analytics. Selection changes reach the fragment
            // through the checked-change listener.
            holder.select.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendFAClickCheckbox();
                }
            });
        }

        /**
         * Only in-progress rows show a download state: paused, then error, then an indeterminate
         * spinner as the fallback. Rows whose download succeeded or is pending show no download
         * icon and only the unplayed mark.
         */
        private void updateStatusIcon(Cursor cursor, StatusViewHolder holder, Context context) {

            final Record record = getRecord(cursor);

            DownloadRecord downloadRecord = new DownloadRecord.Reader(cursor).newRecord(context);

            if (!isDownloadSuccessContent(cursor) && !downloadRecord.isPending()) {
                if (downloadRecord.isPause()) {
                    holder.progress.setVisibility(View.GONE);
                    holder.running.setVisibility(View.GONE);
                    holder.paused.setVisibility(View.VISIBLE);
                    holder.failure.setVisibility(View.GONE);
                    holder.unPlay.setVisibility(View.GONE);
                } else if (downloadRecord.isError()) {
                    holder.progress.setVisibility(View.GONE);
                    holder.running.setVisibility(View.GONE);
                    holder.paused.setVisibility(View.GONE);
                    holder.failure.setVisibility(View.VISIBLE);
                    holder.unPlay.setVisibility(View.GONE);
                } else {
                    holder.progress.setIndeterminate(true);
                    holder.progress.setVisibility(View.VISIBLE);
                    holder.running.setVisibility(View.GONE);
                    holder.paused.setVisibility(View.GONE);
                    holder.failure.setVisibility(View.GONE);
                    holder.unPlay.setVisibility(View.GONE);
                }
            } else {
                // The unplayed mark uses INVISIBLE rather than GONE when the count is 0, so it
                // keeps its space in the row layout.
                holder.progress.setVisibility(View.GONE);
                holder.running.setVisibility(View.GONE);
                holder.paused.setVisibility(View.GONE);
                holder.failure.setVisibility(View.GONE);

                // 未再生の話が含まれていれば未再生マークを表示する。
                holder.unPlay.setVisibility(record.mUnPlayCount > 0 ? View.VISIBLE : View.INVISIBLE);
            }
        }

        /**
         * Any exception while binding is logged and swallowed. The row then stays partly bound
         * instead of crashing the list.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            try {
                Drawable background = ResourcesCompat.getDrawable(context.getResources(),
                        R.drawable.list_item_even, context.getTheme());
                view.setBackground(background);

                final Record record = getRecord(cursor);

                // The tag was set in newView, which the cursor adapter calls before binding each
                // new row view.
                final ViewHolder holder = (ViewHolder) view.getTag();
                updateCheckbox(record, holder);
                updateStatusIcon(cursor, holder.statusIcon, context);

                holder.thumbnail.setImageUrl(record.mSeriesId, record.mKeyVisualUrl, R.drawable.default_download_thumbnail);
                holder.seriesTitle.setText(record.mSeries);

                String episodeCountText = MiscUtils.toSeriesEpisodeCountText(context, record.mEpisodeCount);
                String descriptionText = MiscUtils.toSeriesDescriptionText(context, record.mFileSize);
                CharSequence text =
                        MiscUtils.toSeriesEpisodeCountTextAndDescriptionText(context, episodeCountText, descriptionText);

                holder.fileSizeAndEpisodeCount.setText(text);
            } catch (Exception e) {
                Log.w("failed.", e);
            }
        }

        /**
         * Inflates list_item_series through the superclass and caches its child views. The
         * checkbox's first width is set here from the current edit state, so new rows need no
         * animation.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final View view = super.newView(context, cursor, parent);

            final ViewHolder holder = new ViewHolder();
            holder.thumbnail = view.findViewById(R.id.imageView_thumbnail);
            holder.seriesTitle = view.findViewById(R.id.textView_series_title);
            holder.fileSizeAndEpisodeCount = view.findViewById(R.id.textView_file_size_and_episode_count);
            holder.select = view.findViewById(R.id.checkBox_select);
            // Reassigned on every new row from the same layout view. The checkbox width is
            // therefore known before the first bindView runs.
            mDefaultCheckboxWidth =
                    view.findViewById(R.id.checkbox_animation_width_value).getLayoutParams().width;
            view.setTag(holder);

            // The fragment itself handles checked changes for every row.
            holder.select.setOnCheckedChangeListener(SeriesListFragment.this);
            if (isEditable() == true) {
                holder.select.setVisibility(View.VISIBLE);
                holder.select.getLayoutParams().width = mDefaultCheckboxWidth;
            } else {
                holder.select.setVisibility(View.INVISIBLE);
                holder.select.getLayoutParams().width = 0;
            }

            holder.statusIcon = new StatusViewHolder();
            holder.statusIcon.progress = view.findViewById(R.id.progressBar_download);
            holder.statusIcon.running = view.findViewById(R.id.imageView_download_running);
            holder.statusIcon.paused = view.findViewById(R.id.imageView_download_series_paused);
            holder.statusIcon.failure = view.findViewById(R.id.imageView_download_failure);
            holder.statusIcon.unPlay = view.findViewById(R.id.imageView_un_play);

            return view;
        }

        /**
         * After the base notification, refreshes the options menu and adjusts edit mode to the new
         * row count. It returns early when the fragment is detached, and then mDataCount keeps its
         * old value.
         */
        @Override
        public void notifyDataSetChanged() {

            super.notifyDataSetChanged();

            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            // オプションメニューを更新
            activity.invalidateOptionsMenu();

            // 編集可否のチェック
            final int dataCount = getCount();
            // For example, 0 → 3 rows shows the edit layout and page navigation, 3 → 5 changes
            // nothing, and 5 → 0 leaves edit mode and hides both.
            if (dataCount == 0) {
                setEditable(false);
                updateEditLayout(false);
                hidePageNavigationView();
            } else if (mDataCount == 0 && dataCount > 0) {
                updateEditLayout(true);
                showPageNavigationView();
            }

            // Stored last so that the next call compares against this count.
            mDataCount = dataCount;
        }
    }

    /**
     * Title order sorts by series_kana and then content_id. Any other value sorts by entry_date
     * ascending, unlike getSortOrderSql, which sorts it descending.
     */
    @Override
    public String getCombineSortOrderSql(int sortOrder) {
        // 設定内容とソート順のマッピングを行う。
        if (sortOrder == SORT_ORDER_TITLE) {
            //ローマ字順
            return "series_kana, content_id";
        } else {
            //日付順
            return "entry_date";
        }
    }

    /**
     * The aggregate columns are aliased to the plain names that getRecord reads back, such as
     * un_play, file_size and episode_count. MAX(_id) is aliased to _id because the cursor adapter
     * needs an _id column.
     */
    @Override
    public String[] getContentProjection() {
        return new String[] {
                "MAX(_id) _id",
                "content_id",
                "title",
                "series_id",
                "series_name",
                "series_kana",
                "key_visual_url",
                "SUM(un_play) un_play",
                "SUM(duration) duration",
                "SUM(file_size) file_size",
                "MAX(last_modification) last_modification",
                "episode_name",
                "episode_number",
                "episode_visual_url",
                "MAX(license_expiration_date) license_expiration_date",
                "MAX(entry_date) entry_date",
                "COUNT( content_id) episode_count"
        };
    }

    @Override
    public String getContentSelection() {
        // No selection and no arguments, so the query filters no rows.
        return null;
    }

    @Override
    public String[] getContentSelectionArgs() {
        return null;
    }

    @Override
    public Uri getContentUri() {
        return Contents.CONTENT_SERIES_URI;
    }

    @Override
    public CursorCombinator getCursorCombinator() {
        return new SeriesCursorCombinator();
    }

    /**
     * A stored order of 1 sorts on series_kana and content_id. Every other value, including the
     * default 0 from getSortOrder, sorts on entry_date.
     */
    @Override
    public String[] getSortColumns() {
        if (getSortOrder() == 1) {
            return new String[] {"series_kana", "content_id"};
        }
        return new String[] {"entry_date"};
    }

    /**
     * Title order sorts by reading and content id. Other values sort by entry_date with the newest
     * first.
     */
    @Override
    public String getSortOrderSql(int sortOrder) {
        // 設定内容とソート順のマッピングを行う。
        if (sortOrder == SORT_ORDER_TITLE) {
            //ローマ字順
            return "series_kana, content_id";
        } else {
            //日付順
            return "entry_date desc";
        }
    }

    /**
     * Builds one "series_id = ?" term per id, joined with OR. For example, {"a", "b"} gives
     * "series_id = ? OR series_id = ?" with arguments taken from the same set in its iteration
     * order. An empty set gives an empty selection and no arguments.
     */
    @Override
    public QueryInfo getQueryInfo(Set<String> selectArgs) {
        final StringBuilder ids = new StringBuilder();
        for (String seriesId : selectArgs) {
            if (ids.length() > 0) {
                ids.append(" OR ");
            }
            ids.append("series_id")
                    .append(" = ")
                    .append("?");
            selectArgs.add(seriesId);
        }

        return new QueryInfo(
                ids.toString(),
                selectArgs.toArray(new String[selectArgs.size()]),
                null);
    }

    /**
     * Removes cached images for the ids of the given records, then deletes their content as one
     * group.
     */
    @Override
    public void deleteFiles(List<ContentRecord> contentRecords) {
        // 対象のシリーズIDを取得
        final Set<String> seriesIds = new HashSet<>();
        final Set<String> contentIds = new HashSet<>();
        for (ContentRecord content : contentRecords) {
            seriesIds.add(content.getContentId());
            seriesIds.add(content.getSeriesId());

            contentIds.add(content.getContentId());
        }

        // サムネイルIDをキーに処理をキャンセル
        for (String seriesId : seriesIds) {
            // bindView loads thumbnails under the series id, so deleting by that id drops the
            // cached image of the series.
            ImageLoader.getInstance().deleteById(getContext(), seriesId);
        }

        // Skips the delete call when the list is empty.
        if (!contentIds.isEmpty()) {
            ContextUtils.deleteContentGroup(getContext(), new ArrayList<>(contentIds));
        }
    }

    /**
     * Assumes the list's empty view is a TextView. Any other view type throws ClassCastException.
     */
    @Override
    public void setEmptyText(CharSequence text) {
        ((TextView) getListView().getEmptyView()).setText(text);
    }

    /**
     * Position 0 is the header and is ignored. In edit mode a tap toggles the row's checkbox.
     * Otherwise it opens the tapped series.
     */
    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        if (position == 0) {
            return;
        }

        if (isEditable() == true) {
            final ViewHolder holder = (ViewHolder) v.getTag();
            sendFAClickCheckbox();
            // Flipping the box fires the fragment's checked-change listener, so a row tap selects
            // just like a checkbox tap.
            holder.select.setChecked(!holder.select.isChecked());
        } else {
            Adapter adapter = getListAdapter();
            if (adapter == null) {
                return;
            }

            // Subtracts the header row from the position to get the adapter index.
            Cursor cursor = ((Cursor) adapter.getItem(position - 1)); // ヘッダー分差し引く
            ContentRecord contentRecord = new ContentRecord.Reader(cursor).newRecord();
            String seriesId = contentRecord.getSeriesId();
            if (!TextUtils.isEmpty(seriesId)) {
                sendFAClickContents();
                mOnShowContentListener.onShow(seriesId);
                // Refreshes the edit layout from the current row count after the series view is
                // requested.
                updateEditLayout(getListAdapter().getCount() > 0);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Adds the footer space before the adapter is attached. The adapter starts with no cursor,
        // and restartLoader runs only after it is in place.
        addListViewFooterSpace();

        setListAdapter(new ContentListAdapter(getActivity()));
        restartLoader();
    }

    /**
     * Returns 0 when no order was ever saved.
     */
    @Override
    public int getSortOrder() {
        PreferenceHelper preferenceHelper = new PreferenceHelper(getContext());
        if (preferenceHelper.contains("downloadSeriesListSortMethod")) {
            return preferenceHelper.loadInt("downloadSeriesListSortMethod");
        } else {
            return 0;
        }
    }

    @Override
    public void saveSortOrder(int order) {
        PreferenceHelper preferenceHelper = new PreferenceHelper(getContext());
        preferenceHelper.save("downloadSeriesListSortMethod", order);
    }

    /**
     * Skips the call while the previous dialog is still showing, so repeated taps don't stack
     * dialogs. Confirming sends analytics and then deletes the selected series.
     */
    @Override
    public void showConfirmDelete() {
        if (isShowing(mDialogFragment)) {
            return;
        }

        ConfirmBottomSheetDialogFragment dialog = new ConfirmBottomSheetDialogFragment();
        dialog.showBottomSheet(
                getParentFragmentManager(),
                R.string.confirm_delete_series,
                new ConfirmBottomSheetDialogFragment.OnClickListener() {
                    @Override
                    public void onClickConfirm() {
                        sendFAClickDelete();
                        deleteSelectedContents();
                    }
                });

        // Kept so that the next call can check whether this dialog is still showing.
        mDialogFragment = dialog;
    }

    /**
     * Same guard as showConfirmDelete. Confirming sends analytics and then requests licences for
     * the selection.
     */
    @Override
    public void showConfirmBatchLicense() {
        if (isShowing(mDialogFragment)) {
            return;
        }

        ConfirmBottomSheetDialogFragment dialog = new ConfirmBottomSheetDialogFragment();
        dialog.showBottomSheet(
                getParentFragmentManager(),
                R.string.confirm_batch_license_series,
                new ConfirmBottomSheetDialogFragment.OnClickListener() {
                    @Override
                    public void onClickConfirm() {
                        sendFAClickAcquire();
                        requestBatchLicense();
                    }
                });

        mDialogFragment = dialog;
    }
}
