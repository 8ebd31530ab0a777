/*
 * Multiplexes several CursorLoaders over one LoaderManager. Each LoaderClient gets a loader id
 * from a static counter and is registered in mClients. startLoading stores the projection and
 * QueryInfo and restarts that id with this object as the callbacks, and each LoaderManager
 * callback looks the client up by loader id and dispatches to it. Finished cursors reach the
 * listener through CustomCursorWrapper.copy, and a reset delivers null. Clients are never removed
 * from the map.
 */
package com.ixvano.android.danimeapp.component;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.ixvano.android.danimeapp.contents.CustomCursorWrapper;
import com.ixvano.android.danimeapp.contents.QueryInfo;
import com.ixvano.android.danimeapp.log.Log;

public class ContentsCursorLoader implements LoaderManager.LoaderCallbacks<Cursor> {

    private final Context mContext;
    private final LoaderManager mLoaderManager;
    private final SparseArray<LoaderClient> mClients = new SparseArray<>();
    /**
     * The counter is static, so ids keep increasing across every instance in the process: the
     * first client gets 0, the next 1, and so on.
     */
    private static int sNextLoaderId;

    public class LoaderClient {
        private final int mLoaderId;
        private final Uri mUri;
        private final Listener mListener;

        private String mProjection[];
        private QueryInfo mQueryInfo;

        private LoaderClient(final int loaderId, final Uri uri, final Listener listener) {
            mLoaderId = loaderId;
            mUri = uri;
            mListener = listener;
        }

        /**
         * This relies on startLoading having set mQueryInfo, since it is called from the
         * restartLoader started there.
         */
        private Loader<Cursor> onCreateLoader() {
            return new CursorLoader(mContext, mUri, mProjection, mQueryInfo.getSelection(), mQueryInfo.getSelectionArgs(), mQueryInfo.getOrderBy());
        }

        private void onLoadFinished(final Cursor cursor) {
            mListener.onCursorUpdated(cursor);
        }

        private void onLoaderReset() {
            onLoadFinished(null);
        }

        public void startLoading(final String projection[], final QueryInfo queryInfo) {
            mProjection = projection;
            mQueryInfo = queryInfo;
            // Restarting discards any earlier load for this id and queries again with the current
            // projection and query.
            mLoaderManager.restartLoader(mLoaderId, null, ContentsCursorLoader.this);
        }
    }

    public interface Listener {
        public void onCursorUpdated(@Nullable Cursor cursor);
    }

    public ContentsCursorLoader(final Context context, final LoaderManager loaderManager) {
        mContext = context;
        mLoaderManager = loaderManager;
    }

    public LoaderClient createClient(@NonNull final Uri uri, final Listener listener) {
        LoaderClient client = new LoaderClient(sNextLoaderId, uri, listener);
        // append suits SparseArray here because keys always arrive in increasing order.
        mClients.append(sNextLoaderId, client);
        sNextLoaderId++;
        return client;
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(final int id, @Nullable final Bundle args) {
        LoaderClient client = mClients.get(id);
        if (client == null) {
            Log.w("client is not found, return empty CursorLoader");
            // An unknown id still gets a non-null loader, one built on an empty Uri.
            return new CursorLoader(mContext, Uri.parse(""), null, null, null, null);
        }
        return  client.onCreateLoader();
    }

    @Override
    public void onLoadFinished(@NonNull final Loader<Cursor> loader, final Cursor data) {
        LoaderClient client = mClients.get(loader.getId());
        if (client == null) {
            Log.w("client is not found, do nothing");
            return;
        }
        // The listener gets the wrapper's copy, not the cursor the loader delivered.
        client.onLoadFinished(new CustomCursorWrapper(data).copy());
    }

    @Override
    public void onLoaderReset(@NonNull final Loader<Cursor> loader) {
        LoaderClient client = mClients.get(loader.getId());
        if (client == null) {
            Log.w("client is not found, do nothing");
            return;
        }
        // The listener receives null, which signals that the previous cursor is no longer
        // available.
        client.onLoaderReset();
    }
}
