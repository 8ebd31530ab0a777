/*
 * Chooses whether video plays on the device screen, on a second display reached through
 * MediaRouter's live-video route, or on a tiny overlay surface while the app's own surface is
 * gone, and tells an OnDisplayListener which SurfaceHolder to use. updatePresentation turns the
 * selected route into a shown or removed ExternalPresentation and records the old and new display
 * types. changeVideoView reports a change only when those two types differ. The host must call
 * onCreate, onStart and onDestroy in step with its own lifecycle. The surface callbacks on the
 * internal and external VideoViews flip mInBackground and ask the listener to reopen the player.
 */
package com.ixvano.android.danimeapp.component;

import android.annotation.SuppressLint;
import android.app.Presentation;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.media.MediaRouter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.RequiresApi;

import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.log.Log;

/**
 * Switches video output between the internal screen and an external presentation display.
 */
public class DisplayManager {

    /**
     * Start value for both type fields, so the first real type is always seen as a change.
     */
    private static final int TYPE_DEFAULT = -1;
    public static final int TYPE_INTERNAL = 0;
    public static final int TYPE_EXTERNAL = 1;

    private final Context mContext;
    private final VideoView mInternalVideoView;
    private final OnDisplayListener mDisplayListener;

    /**
     * Non-null only while a presentation exists; removeExternalView and mOnDismissListener both
     * set it back to null.
     */
    private Presentation mPresentation;
    private final MediaRouter mMediaRouter;
    /**
     * Registered in onCreate and removed in onDestroy; when the route's display changes, the
     * presentation is rebuilt first so that changeVideoView compares the updated types.
     */
    private final MediaRouter.SimpleCallback mMediaRouterCallback = new MediaRouter.SimpleCallback() {
        @Override
        public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
            updatePresentation();
            changeVideoView(true);
        }
    };

    /**
     * Overlay window content that holds mBackgroundSurfaceView; it is created by
     * createBackgroundView and removed from the window manager by removeBackgroundView.
     */
    private FrameLayout mBackgroundLayout = null;
    private SurfaceView mBackgroundSurfaceView;
    private VideoView mExternalVideoView;
    /**
     * True after the internal surface is destroyed and false again after onStart or after a
     * surface is created; while true, getSurfaceView returns the overlay surface and no
     * presentation is created.
     */
    private boolean mInBackground;

    /**
     * updatePresentation copies the current type into the previous one before each change, so the
     * pair always holds the last transition.
     */
    private int mPreDisplayType = TYPE_DEFAULT;
    private int mCurrentDisplayType = TYPE_DEFAULT;

    /**
     * Both views come from the presentation's layout and stay null until its onCreate runs.
     */
    private ProgressBar mExternalProgress;
    private TextView mExternalProgressMessage;

    public DisplayManager(Context context, VideoView internalVideoView, OnDisplayListener listener) {
        mContext = context;
        mInternalVideoView = internalVideoView;
        mDisplayListener = listener;
        mMediaRouter = (MediaRouter) context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        // The presentation may already be shown here, before onCreate registers the router
        // callback, and the listener is not told about it.
        updatePresentation();
    }

    /**
     * Calls the listener only when the type has just changed. For example, previous INTERNAL and
     * current EXTERNAL calls onExternal, while INTERNAL twice in a row calls nothing. The external
     * branch needs mExternalVideoView, which is set when the presentation is created.
     */
    private void changeVideoView(boolean notRemove) {
        if (mDisplayListener != null && mPreDisplayType != mCurrentDisplayType) {
            if (mCurrentDisplayType == TYPE_EXTERNAL) {
                mDisplayListener.onExternal(mExternalVideoView.getHolder(),
                        mExternalProgress, mExternalProgressMessage);
            } else {
                mDisplayListener.onInternal(mInternalVideoView.getHolder(), notRemove);
            }
        }
    }

    private SurfaceView createBackgroundView() {
        // An overlay surface created with the application context, so its window is not tied to
        // the activity's window.
        SurfaceView sv = new SurfaceView(mContext.getApplicationContext());

        // Without overlay permission the surface is returned without being attached to any window.
        if (!Settings.canDrawOverlays(mContext)) {
            return sv;
        }

        WindowManager wm = (WindowManager) mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        if (wm == null) {
            return sv;
        }
        // Takes the previous overlay layout out of the window manager so that repeated calls do
        // not stack windows.
        removeBackgroundView();
        mBackgroundLayout = new FrameLayout(mContext.getApplicationContext());
        sv.setLayoutParams(new WindowManager.LayoutParams());

        // Tiny overlay window holding the surface used while in the background.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                2, 1,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        // The outer window uses a size of 0 by 0 and the inner surface uses 2 by 1; both are
        // pinned to the bottom-end corner and take no focus.
        WindowManager.LayoutParams fl = new WindowManager.LayoutParams(
                0, 0,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        lp.gravity = (Gravity.BOTTOM | Gravity.END);
        fl.gravity = (Gravity.BOTTOM | Gravity.END);

        mBackgroundLayout.addView(sv, lp);
        wm.addView(mBackgroundLayout, fl);
        return sv;
    }

    /**
     * Removes the overlay layout from the window if one exists; the field itself keeps its value.
     */
    private void removeBackgroundView() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null && mBackgroundLayout != null) {
            wm.removeView(mBackgroundLayout);
        }
    }

    /**
     * Reads the live-video route's presentation display and treats a powered-off display as no
     * display. It dismisses a presentation that sits on a different display, then either shows a
     * new presentation (type EXTERNAL) or falls back to INTERNAL.
     */
    private void updatePresentation() {
        Display display = null;
        MediaRouter.RouteInfo route = mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
        if (route != null) {
            display = route.getPresentationDisplay();
            if (display != null) {
                if (display.getState() == Display.STATE_OFF) {
                    Log.v("The external display may not be powered on, so playing on the main screen.");
                    display = null;
                }
            }
        }

        // This check is also true when the display became null, so a presentation whose display
        // has gone is dismissed too.
        if (mPresentation != null && mPresentation.getDisplay() != display) {
            removeExternalView();
            Log.v("external display has changed.");
        }

        // While in the background no presentation is created; onStart calls this method again once
        // the host is visible.
        if (!mInBackground && mPresentation == null && display != null) {
            Log.v("output external display. info=" + display);
            mPresentation = new ExternalPresentation(mContext, display);
            mPresentation.setOnDismissListener(mOnDismissListener);
            try {
                // The type is set before show() so that the external surface callback, which
                // checks for TYPE_EXTERNAL, accepts the surface.
                mPreDisplayType = mCurrentDisplayType;
                mCurrentDisplayType = TYPE_EXTERNAL;
                mPresentation.show();
            } catch (WindowManager.InvalidDisplayException ex) {
                // If show fails the presentation is dropped and the type becomes INTERNAL;
                // mPreDisplayType keeps the value it was given just above.
                mPresentation = null;
                mCurrentDisplayType = TYPE_INTERNAL;
            }
        } else if (display == null) {
            Log.v("output internal display.");
            mPreDisplayType = mCurrentDisplayType;
            mCurrentDisplayType = TYPE_INTERNAL;
        }
    }

    /**
     * Returns an empty string when no presentation exists.
     */
    public String getDisplayName() {
        if (mPresentation == null) {
            return "";
        } else {
            return mPresentation.getDisplay().getName();
        }
    }

    /**
     * Background takes priority, then a presentation's external view, then the internal view;
     * isInitialize replaces the overlay surface with a new one.
     */
    public SurfaceView getSurfaceView(boolean isInitialize) {
        if (mInBackground) {
            if (isInitialize) {
                mBackgroundSurfaceView = createBackgroundView();
            }
            return mBackgroundSurfaceView;
        }

        if (mPresentation == null) {
            return mInternalVideoView;
        }

        return mExternalVideoView;
    }

    public boolean isExternal() {
        return mCurrentDisplayType == TYPE_EXTERNAL;
    }

    /**
     * Registers the route callback, builds the overlay surface and hooks the internal view's
     * surface lifecycle so the player follows the screen's visibility.
     */
    public void onCreate() {
        mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
        mBackgroundSurfaceView = createBackgroundView();

        mInternalVideoView.setSurfaceCallback(new VideoView.SurfaceCallback() {
            @Override
            public void onSurfaceCreated(SurfaceHolder holder) {
                mInBackground = false;
                if (mCurrentDisplayType == TYPE_INTERNAL) {
                    // The external branch also passes the presentation's progress views so that
                    // loading state can be shown on the second display.
                    mDisplayListener.reOpenPlayer(TYPE_INTERNAL, null, null);
                } else {
                    mDisplayListener.reOpenPlayer(TYPE_EXTERNAL, mExternalProgress, mExternalProgressMessage);
                }
            }

            @Override
            public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void onSurfaceDestroyed(SurfaceHolder holder) {
                // The internal surface is gone, so the player is moved to the overlay surface's
                // holder.
                mInBackground = true;
                mDisplayListener.onBackground(mBackgroundSurfaceView.getHolder());
            }
        });
    }

    /**
     * Unregisters the route callback, then removes the overlay window and the presentation.
     */
    public void onDestroy() {
        mMediaRouter.removeCallback(mMediaRouterCallback);
        removeBackgroundView();
        removeExternalView();
    }

    public void onStart() {
        mInBackground = false;

        // Rebuilds the overlay surface when there is none or its surface is no longer valid, then
        // checks the route again.
        if (mBackgroundSurfaceView == null || !mBackgroundSurfaceView.getHolder().getSurface().isValid()) {
            mBackgroundSurfaceView = createBackgroundView();
        }
        updatePresentation();
    }

    /**
     * Dismissal can throw if the window is already gone; the error is logged and the field is
     * cleared anyway in finally, so a later updatePresentation can create a new presentation.
     */
    public void removeExternalView() {
        if (mPresentation == null) {
            return;
        }
        try {
            mPresentation.dismiss();
        } catch (IllegalStateException | WindowManager.BadTokenException e) {
            Log.w("dismiss failed", e);
        } finally {
            mPresentation = null;
        }
    }

    private final DialogInterface.OnDismissListener mOnDismissListener
            = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // The identity check stops a dismissal of an older presentation from clearing a newer
            // one.
            if (dialog == mPresentation) {
                mPresentation = null;
            }
        }
    };

    @SuppressLint("NewApi")
    public class ExternalPresentation extends Presentation {

        @RequiresApi(Build.VERSION_CODES.TIRAMISU)
        OnBackInvokedDispatcher mBackInvokedDispatcher;

        @RequiresApi(Build.VERSION_CODES.TIRAMISU)
        OnBackInvokedCallback mBackInvokedCallback;

        public ExternalPresentation(Context context, Display display) {
            super(context, display);
        }

        @Override
        public void dismiss() {
            // On API 33 and later the back callback registered in onCreate is removed before the
            // dialog goes away.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (mBackInvokedDispatcher != null && mBackInvokedCallback != null) {
                    mBackInvokedDispatcher.unregisterOnBackInvokedCallback(mBackInvokedCallback);
                }
            }
            super.dismiss();
        }

        @Override
        public void onBackPressed() {
            // Both this method and the API 33 back callback lead to the same listener method.
            mDisplayListener.onExternalPresentationBackPressed();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_external_display);
            mExternalVideoView = (VideoView) findViewById(R.id.surface_view);

            // The listener gets the presentation before the progress views below are assigned.
            mDisplayListener.onExternalPresentationCreate(this);

            mExternalVideoView.setSecure(true);
            mExternalVideoView.setSurfaceCallback(new VideoView.SurfaceCallback() {
                @Override
                public void onSurfaceCreated(SurfaceHolder holder) {
                    // A surface on this view reopens the player only while the current type is
                    // EXTERNAL.
                    if (mCurrentDisplayType == TYPE_EXTERNAL) {
                        mInBackground = false;
                        mDisplayListener.reOpenPlayer(TYPE_EXTERNAL, mExternalProgress, mExternalProgressMessage);
                    }
                }

                @Override
                public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void onSurfaceDestroyed(SurfaceHolder holder) {
                }
            });

            mExternalProgress = findViewById(R.id.progressBar);
            mExternalProgressMessage = findViewById(R.id.textView_progress_title);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mBackInvokedDispatcher = getOnBackInvokedDispatcher();
                mBackInvokedCallback = new OnBackInvokedCallback() {
                    @Override
                    public void onBackInvoked() {
                        mDisplayListener.onExternalPresentationBackPressed();
                    }
                };
                mBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, mBackInvokedCallback);
            }
        }

        @Override
        public void onDisplayRemoved() {
            // Passes the removed display's presentation to the listener; this method does not
            // clear mPresentation.
            mDisplayListener.onDisplayRemoved(this);
        }
    }

    /**
     * The host implements this to move the player between the holders that DisplayManager hands
     * over.
     */
    public interface OnDisplayListener {
        /**
         * will display on internal screen.
         *
         * @param holder      : target holder of this contents.
         * @param notReCreate : passed through from the display change.
         */
        void onInternal(SurfaceHolder holder, boolean notReCreate);

        /**
         * will display on external screen.
         *
         * @param holder    : target holder of this contents.
         * @param progress  : target progress of this contents.
         * @param progressM : target progress message of this contents.
         */
        void onExternal(SurfaceHolder holder, ProgressBar progress, TextView progressM);

        /**
         * called when the external presentation is created.
         */
        void onExternalPresentationCreate(Presentation presentation);

        /**
         * will not display any screen.
         *
         * @param holder : target holder of this contents.
         */
        void onBackground(SurfaceHolder holder);

        /**
         * reopen player when a video surface is created.
         *
         * @param displayType : current displayType.
         * @param progress    : target progress of this contents.
         * @param progressM   : target progress message of this contents.
         */
        void reOpenPlayer(int displayType, ProgressBar progress,
                          TextView progressM);

        /**
         * execute onBackPressed from presentation widget.
         */
        void onExternalPresentationBackPressed();

        /**
         * when displayRemoved() is executed from presentation widget.
         */
        void onDisplayRemoved(Presentation presentation);

    }
}
