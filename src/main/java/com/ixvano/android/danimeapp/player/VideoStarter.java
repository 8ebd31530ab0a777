/*
 * Opens one content item for playback. It picks the cast control screen when a cast session is
 * connected and the local player otherwise. openVideo refuses to start without network, builds the
 * record for the content id and hands it, wrapped in a one-item playlist, to the chosen activity.
 */
package com.ixvano.android.danimeapp.player;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.ixvano.android.danimeapp.StoreException;
import com.ixvano.android.danimeapp.activity.CastControlActivity;
import com.ixvano.android.danimeapp.activity.PlayerActivity;
import com.ixvano.android.danimeapp.cast.CastUtils;
import com.ixvano.android.danimeapp.contents.ContentRecord;
import com.ixvano.android.danimeapp.network.Network;

import org.json.JSONException;

import com.ixvano.android.danimeapp.analytics.AnalyticsTracker;

public class VideoStarter {
    private final Activity mActivity;

    public VideoStarter(Activity activity) {
        mActivity = activity;
    }

    public void openVideo(final String contentId) throws StoreException {
        try {
            // Checked first, so no record is built and no activity starts while offline; the
            // caller gets StoreException ERROR_NETWORK_DISABLED.
            if (!Network.getInstance().isNetworkOk()) {
                throw new StoreException(StoreException.ERROR_NETWORK_DISABLED, "network disabled.", String.valueOf(1));
            }

            final CastContext castContext = CastUtils.getCastContext();
            // A null cast context, or any state other than CONNECTED, means local playback.
            final boolean isReceiverApp = castContext != null && castContext.getCastState() == CastState.CONNECTED;
            final ContentRecord video = new ContentRecord(mActivity.getContentResolver(), contentId, true, false, isReceiverApp);

            if (isReceiverApp) {
                openVideo(video, CastControlActivity.class);
            } else {
                openVideo(video, PlayerActivity.class);
            }
        } catch (JSONException e) {
            throw new StoreException(StoreException.ERROR_PARSE_OTHER);
        }

    }

    private void openVideo(final ContentRecord video, Class<?> cls) {
        Intent intent = new Intent(mActivity, cls);
        final Playlist playlist = new Playlist();
        playlist.setContent(video);
        intent.putExtra("playlist", playlist);
        // The same "WebView" source label goes into the intent and to the analytics tracker before
        // the activity starts.
        intent.putExtra("via", "WebView");
        AnalyticsTracker.INSTANCE.trackVia("WebView");
        mActivity.startActivity(intent);
    }
}
