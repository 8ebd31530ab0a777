/*
 * Ties an EpubBook2 to OcfContentProvider for the life of this object and hides a loading overlay
 * once a MediaPlayer is prepared. The constructor registers the book under the app's package name
 * and keeps the returned key, and release unregisters that same key.
 */
package com.talbeza.bookreader;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.FrameLayout;

import unnamed.EpubBook2;
import unnamed.Lock;
import unnamed.CustomViewListener;

public class CancellableDownload implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    public final Context context;

    /**
     * Key returned by registerContainer; release hands it back so the same container is removed.
     */
    public final OcfContentProvider.ContainerKey session;

    public View loadingView = null;

    public FrameLayout overlayLayout;

    public Listener listener = null;

    public final Lock emptyLock = new Lock() {
    };

    public CancellableDownload(Context ctx, EpubBook2 src) {
        context = ctx;
        session = OcfContentProvider.registerContainer(ctx.getPackageName(), src);
    }

    public void release() {
        OcfContentProvider.unregisterContainer(context.getPackageName(), session);
    }

    public void onStateChanged(CustomViewListener state) {

    }

    public void setListener(Listener cancellableDownload) {
        listener = cancellableDownload;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Needs both the view and its overlay; clearing loadingView afterwards turns later prepare
        // callbacks into no-ops.
        if (loadingView != null && overlayLayout != null) {
            loadingView.setVisibility(View.GONE);
            overlayLayout.removeView(loadingView);
            loadingView = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        throw null;
    }

    public interface Listener {
    }
}
