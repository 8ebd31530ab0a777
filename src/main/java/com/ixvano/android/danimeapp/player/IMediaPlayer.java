/*
 * Defines the player contract around the ini.dcm MediaPlayer library. Callers set listeners and a
 * display, give a data source, call prepareAsync, and then use start, pause, seekTo and setSpeed
 * before stop and release. Each listener callback receives the library MediaPlayer instance. The
 * interface also holds state codes sent through OnChangeStateListener, Intent extra keys, and
 * broadcast action and parameter names used by player screens.
 */
package com.ixvano.android.danimeapp.player;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceHolder;

import com.ixvano.android.danimeapp.contents.ContentRecord;

import ini.dcm.mediaplayer.MediaPlayer;

public interface IMediaPlayer {

    /**
     * Player state codes passed to OnChangeStateListener; STATE_ERROR is the only negative value.
     */
    int STATE_ERROR = -1;
    int STATE_IDLE = 0;
    int STATE_LICENSING = 1;
    int STATE_INITIALIZING = 2;

    int STATE_PREPARING = 3;
    int STATE_PREPARED = 4;

    int STATE_PLAYING = 5;
    int STATE_PAUSED = 6;
    int STATE_PLAYBACK_COMPLETED = 7;
    int STATE_STOPPED = 8;

    int STATE_SEEKING= 9;

    /**
     * Intent extra keys for starting playback, such as content id, resume and play source.
     */
    String KEY_EXTRA_BTN = "KEY_EXTRA_BTN";
    String EXTRA_CONTENT_ID = "contentId";
    String EXTRA_RESUME = "resume";
    String EXTRA_VIA = "via";
    String EXTRA_LOCAL_PLAY = "local_play";
    String EXTRA_NOTIFY_PLAY = "notify_play";
    /**
     * Broadcast action names, each with a matching parameter key below for the URL or button
     * value.
     */
    String BROADCAST_ACTION_PREVIOUS_URL = "CALL_PREVIOUS_URL";
    String BROADCAST_ACTION_TOP_URL = "CALL_TOP_URL";
    String BROADCAST_ACTION_EXTRA_BTN = "CALL_EXTRA_BTN";
    String BROADCAST_PARAMS_PREVIOUS_URL = "URL";
    String BROADCAST_PARAMS_TOP_URL = "TOP_URL";
    String BROADCAST_PARAMS_EXTRA_BTN = "EXTRA_BTN";

    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    void setOnInfoListener(OnInfoListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setDisplay(SurfaceHolder holder);

    void setVolume(float volume);

    void setDataSource(Context context, Uri uri);

    /**
     * Starts preparation with the given speed and application width; readiness is reported later
     * through OnPreparedListener.
     */
    void prepareAsync(int speed, int applicationWidth);

    int getDuration();

    /**
     * The boolean reports whether the seek was accepted; completion arrives through
     * OnSeekCompleteListener.
     */
    boolean seekTo(int start);

    int getCurrentPosition();

    void completePlayback();

    boolean setSpeed(int speed);

    boolean isPlaying();

    boolean start();

    boolean pause();

    void stop();

    void release();

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(MediaPlayer mp, int width, int height);
    }

    interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(MediaPlayer mp);
    }

    interface OnInfoListener {
        void onInfo(MediaPlayer mp, int what, int extra);
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    /**
     * Alongside the what and extra codes, this also receives the Throwable behind the error.
     */
    interface OnErrorListener {
        void onError(MediaPlayer mp, int what, int extra, Throwable e);
    }

    /**
     * Reports a state code from the STATE constants together with the content record being played.
     */
    interface OnChangeStateListener {
        void onChangeState(final int state, final ContentRecord contentData);
    }

}
