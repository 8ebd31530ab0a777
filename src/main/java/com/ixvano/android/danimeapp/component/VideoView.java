/*
 * A SurfaceView that sizes itself to keep a video's aspect ratio inside the space its parent
 * offers, and passes each surface lifecycle event on to one registered SurfaceCallback. Every
 * constructor registers the view on its own SurfaceHolder, so surfaceCreated, surfaceChanged and
 * surfaceDestroyed reach the listener set through setSurfaceCallback. setVideoSize feeds
 * onMeasure, and until both sizes are non-zero the view takes the plain default size. A debug
 * overlay of two text views and a button can be added to the parent RelativeLayout. The button
 * opens a dialog showing the text set through setJsonText, with a button to copy it to the
 * clipboard.
 */
package com.ixvano.android.danimeapp.component;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.log.Log;

public class VideoView extends SurfaceView implements SurfaceHolder.Callback {

        /**
         * The single listener for surface events. While it is null, events are only logged, and
         * events that arrived before it was set are not replayed.
         */
        private SurfaceCallback mSurfaceCallback;

        /**
         * Video size in pixels, read by onMeasure. A 0 in either field means the size is unknown
         * and turns off aspect fitting.
         */
        private int mVideoWidth;
        private int mVideoHeight;

        /**
         * Text shown in the dialog and copied to the clipboard. It is null until setJsonText runs
         * or showJsonDialog stores its notice here.
         */
        private String mJsonText;

        /**
         * Overlay views filled only by createDebugDisplay; they stay null until it runs.
         */
        public Button mJsonShowButton;
        public TextView mTimeDebugTextView;
        public TextView mBitrateDebugTextView;

        /**
         * Mirrors SurfaceHolder.Callback, so an owner can react to the surface without subclassing
         * this view.
         */
        public interface SurfaceCallback {
                public void onSurfaceCreated(SurfaceHolder surfaceHolder);
                public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height);
                public void onSurfaceDestroyed(SurfaceHolder surfaceHolder);
        }


        public VideoView( final Context context ) {
                super( context );
                // Registering here, in each constructor, is what routes the holder's surface
                // events to the overrides below.
                getHolder().addCallback( this );
                initVideoView();
        }

        public VideoView( final Context context, final AttributeSet attrs ) {
                super( context, attrs );
                getHolder().addCallback( this );
                initVideoView();
        }

        public VideoView( final Context context, final AttributeSet attrs, final int defStyleAttr ) {
                super( context, attrs, defStyleAttr );
                getHolder().addCallback( this );
                initVideoView();
        }

        /**
         * Zero sizes make onMeasure fall back to the default measured size.
         */
        private void initVideoView() {
                mVideoWidth = 0;
                mVideoHeight = 0;
        }

        /**
         * Adds a bitrate line, a time line under it and a JSON button under that to the parent.
         * The parent must be a RelativeLayout, or the cast throws ClassCastException. The view
         * must also already have a parent, because getParent returns null before that.
         */
        private void createDebugDisplay() {
                RelativeLayout rl = ( RelativeLayout ) getParent();

                TextView tv1 = new TextView( getContext() );
                tv1.setTextColor( Color.WHITE );
                tv1.setTextSize( 30.0f );
                tv1.setShadowLayer( 3.0f, 3.0f, 3.0f, Color.BLACK );
                RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                );
                // The generated id lets the later views place themselves BELOW this one, since
                // RelativeLayout rules refer to ids, not to view objects.
                tv1.setId( View.generateViewId() );
                // Added with the parent's default layout parameters and no rules, so it sits at
                // the parent's top start corner.
                rl.addView( tv1 );
                mBitrateDebugTextView = tv1;

                TextView tv2 = new TextView( getContext() );
                tv2.setTextColor( Color.WHITE );
                tv2.setTextSize( 30.0f );
                tv2.setShadowLayer( 3.0f, 3.0f, 3.0f, Color.BLACK );
                RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                );
                tv2.setId( View.generateViewId() );
                lp2.addRule( RelativeLayout.BELOW, tv1.getId() );
                lp2.addRule( RelativeLayout.ALIGN_PARENT_START );
                // The margin is in raw pixels, not dp.
                lp2.topMargin = 10;
                rl.addView( tv2, lp2 );
                mTimeDebugTextView = tv2;

                Button b1 = new Button( getContext() );
                b1.setTextColor( Color.WHITE );
                b1.setTextSize( 15.0f );
                b1.setText( R.string.json_show_button_message );
                b1.setBackground( setJsonShowButtonBackgroundStyle() );
                b1.setShadowLayer( 3.0f, 3.0f, 3.0f, Color.BLACK );
                RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                );
                lp3.addRule( RelativeLayout.BELOW, tv2.getId() );
                lp3.addRule( RelativeLayout.ALIGN_PARENT_START );
                lp3.topMargin = 10;
                rl.addView( b1, lp3 );
                mJsonShowButton = b1;

                // Each tap builds a new dialog from the current mJsonText.
                b1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                                showJsonDialog();
                        }
                });
        }

        /**
         * Builds a semi-transparent filled rectangle with rounded corners and a faint light
         * border. Alpha 178 and 76 out of 255 give about 70% and 30% opacity.
         */
        private GradientDrawable setJsonShowButtonBackgroundStyle() {
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setShape( GradientDrawable.RECTANGLE );
                gradientDrawable.setColor( Color.argb( 178, 59, 89, 152 ) );
                gradientDrawable.setCornerRadius( 10.0f );
                gradientDrawable.setStroke( 1, Color.argb( 76, 255, 255, 255 ) );
                return gradientDrawable;
        }

        /**
         * Builds a dialog with a close button. The copy button is added only when mJsonText was
         * non-null on entry.
         */
        private void showJsonDialog() {
                AlertDialog.Builder builder = new AlertDialog.Builder( getContext() );
                boolean showNegativeButton = true;
                // When no JSON is set, a fixed notice is written into mJsonText and the copy
                // button is left off.
                if ( mJsonText == null ) {
                        mJsonText = "コンテンツJSONが取得できませんでした。\n※ストリーミング再生時のみJSONを表示します";
                        showNegativeButton = false;
                }
                builder.setTitle( "JSON" )
                        .setMessage( mJsonText )
                        .setPositiveButton( "閉じる", new DialogInterface.OnClickListener() {
                                public void onClick( DialogInterface dialog, int which ) {
                                        dialog.dismiss();
                                }
                        } );
                if ( showNegativeButton ) {
                        builder.setNegativeButton( "コピー", new DialogInterface.OnClickListener() {
                                public void onClick( DialogInterface dialog, int which ) {
                                        copyClipBoard();
                                }
                        } );
                }
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
        }

        /**
         * Puts mJsonText on the clipboard as plain text with an empty label, replacing the current
         * clip.
         */
        private void copyClipBoard() {
                ClipboardManager clipboard = ( ClipboardManager ) getContext().getSystemService( Context.CLIPBOARD_SERVICE );
                ClipData clipData = ClipData.newPlainText( "", mJsonText );
                clipboard.setPrimaryClip( clipData );
        }

        @Override
        public void onAttachedToWindow() {
                super.onAttachedToWindow();
        }

        @Override
        public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec ) {
                if ( !this.isInEditMode() ) {
                        Log.v( this.getClass() + "VideoView onMeasure" );
                }
                // getDefaultSize returns the spec's size for EXACTLY and AT_MOST, and the video
                // size only when the spec is UNSPECIFIED.
                final int defaultWidth = View.getDefaultSize( mVideoWidth, widthMeasureSpec );
                final int defaultHeight = View.getDefaultSize( mVideoHeight, heightMeasureSpec );

                int width = defaultWidth;
                int height = defaultHeight;
                // If either size is 0 the ratio is unknown and the default size is kept. Equal
                // ratios skip both inner branches and also keep it.
                if ( mVideoWidth != 0 && mVideoHeight != 0 ) {
                        if ( mVideoWidth * defaultHeight > defaultWidth * mVideoHeight ) {
                                height = defaultWidth * mVideoHeight / mVideoWidth;
                        } else if ( mVideoWidth * defaultHeight < defaultWidth * mVideoHeight ) {
                                width = defaultHeight * mVideoWidth / mVideoHeight;
                        }
                        setMeasuredDimension( width, height );
                } else  {
                        setMeasuredDimension( width, height );
                }
        }

        /**
         * Only stores the size; onMeasure reads it on the next measure pass.
         */
        public void setVideoSize( final int videoWidth, final int videoHeight ) {
                mVideoWidth = videoWidth;
                mVideoHeight = videoHeight;
        }

        public void setJsonText( final String jsonText ) {
                mJsonText = jsonText;
        }

        public void setSurfaceCallback( final SurfaceCallback surfaceCallback ) {
                mSurfaceCallback = surfaceCallback;
        }

        @Override
        public void surfaceCreated(@NonNull final SurfaceHolder surfaceHolder) {
                // Each surface callback logs the event and forwards it unchanged when a listener
                // is set.
                Log.v(this.getClass() + "VideoView surfaceCreated");
                if (mSurfaceCallback != null) {
                        mSurfaceCallback.onSurfaceCreated(surfaceHolder);
                }
        }

        @Override
        public void surfaceChanged(@NonNull final SurfaceHolder surfaceHolder, final int format, final int width, final int height) {
                Log.v(this.getClass() + "VideoView surfaceChanged");
                if (mSurfaceCallback != null) {
                        mSurfaceCallback.onSurfaceChanged(surfaceHolder, format, width, height);
                }
        }

        @Override
        public void surfaceDestroyed(@NonNull final SurfaceHolder surfaceHolder) {
                Log.v(this.getClass() + "VideoView surfaceDestroyed");
                if (mSurfaceCallback != null) {
                        mSurfaceCallback.onSurfaceDestroyed(surfaceHolder);
                }
        }
}
