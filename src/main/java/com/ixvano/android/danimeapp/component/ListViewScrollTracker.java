/*
 * Reports how far a list scrolled, in pixels, between onScroll calls. Each call snapshots the top
 * of every visible row by adapter position. It then finds the first position from the previous
 * snapshot that still has a non-zero top and sends the difference to the registered listeners.
 * stopTracking only mutes notifications, because the snapshot is still refreshed on every call.
 */
package com.ixvano.android.danimeapp.component;

import android.util.SparseIntArray;
import android.widget.AbsListView;

import com.ixvano.android.danimeapp.log.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListViewScrollTracker {
    /**
     * Maps adapter positions to child top offsets from the most recent onScroll; the map is null
     * until the first call.
     */
    private SparseIntArray mPositions;
    /**
     * A copy-on-write list, so listeners can be added or removed while a notification loop is
     * running.
     */
    private final List<OnListViewScrollListener> mListeners = new CopyOnWriteArrayList<>();
    private boolean mIsTrackingEnable = true;

    private final AbsListView mListView;

    public ListViewScrollTracker(AbsListView listView) {
        mListView = listView;

        // Replaces any scroll listener already set on the list view.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The offset is computed before the tracking check so that the snapshot stays
                // current; after startTracking, the first offset is then measured from the latest
                // position and not from an old one.
                int offset = calculateIncrementalOffset(firstVisibleItem, visibleItemCount);

                if (!mIsTrackingEnable) {
                    return;
                }

                if (offset != 0) {
                    notifyScrollWithValue(offset);
                }
            }
        });
    }

    /**
     * Example: if position 5 had a top of 120 and now has a top of 90, the result is -30. The loop
     * stops at the first match it finds in key order.
     */
    private int calculateIncrementalOffset(int firstVisibleItem, int visibleItemCount) {
        int returnValue = 0;

        final SparseIntArray previousPositions = mPositions;
        mPositions = new SparseIntArray();

        // current position map
        for (int i = 0; i < visibleItemCount; ++i) {
            // Assumes the list has at least visibleItemCount children, in the same order as the
            // adapter positions.
            mPositions.put(firstVisibleItem + i, mListView.getChildAt(i).getTop());
        }

        // calculate offset
        if (previousPositions != null) {
            for (int i = 0; i < previousPositions.size(); ++i) {
                int key = previousPositions.keyAt(i);
                int prevTop = previousPositions.get(key);
                int newTop = mPositions.get(key);

                // SparseIntArray.get returns 0 for a missing key, so positions that scrolled out
                // of view are skipped; a row whose new top is exactly 0 is skipped the same way.
                if (newTop != 0) {
                    returnValue = newTop - prevTop;
                    break;
                }
            }
        }

        return returnValue;
    }

    private void notifyScrollWithValue(int scrollOffset) {
        for (OnListViewScrollListener listener : mListeners) {
            listener.onScrollWithValue(scrollOffset);
        }
    }

    public void addDirectionChangeListener(OnListViewScrollListener listener) {
        // A duplicate registration is logged and ignored, so each listener is notified once per
        // scroll.
        if (mListeners.contains(listener)) {
            Log.e("same listener (" + listener + ") has been already registered");
            return;
        }

        Log.v("add listener (" + listener + ")");
        mListeners.add(listener);
    }

    public void removeDirectionChangeListener(OnListViewScrollListener listener) {
        // Removing a listener that was never added is logged and otherwise does nothing.
        if (!mListeners.contains(listener)) {
            Log.e("listener (" + listener + ") has not been registered");
            return;
        }

        Log.v("remove listener (" + listener + ")");
        mListeners.remove(listener);
    }

    public void startTracking() {
        mIsTrackingEnable = true;
    }

    public void stopTracking() {
        mIsTrackingEnable = false;
    }

    public interface OnListViewScrollListener {
        void onScrollWithValue(int value);
    }
}
