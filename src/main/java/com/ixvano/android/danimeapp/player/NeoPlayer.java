/*
 * Wraps one media-player instance from the ini.dcm library behind IMediaPlayer. Each call checks
 * that the player is non-null, catches IllegalStateException so the caller gets a default (-1 or
 * false) instead of an exception, and brackets the library call with start and end entries in a
 * trace log. Callers register their own listeners: each is kept in a field, and the library is
 * handed a private adapter that logs the event and forwards it to that field. The expected order
 * is construction, setDataSource, listener setup, prepareAsync, then playback controls. release
 * nulls the player, after which every IMediaPlayer method here does nothing or returns its
 * default.
 */
package com.ixvano.android.danimeapp.player;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceHolder;

import com.ixvano.android.danimeapp.log.Log;

import ini.dcm.mediaplayer.MediaPlayer;
import ini.dcm.mediaplayer.PlayerConfiguration;

import java.util.Date;

import unnamed.CrashlyticsTraceLog;
import unnamed.OperatingModeHolder;

public class NeoPlayer implements IMediaPlayer {
    /**
     * Buffer settings written into the PlayerConfiguration on every prepareAsync. Minimum and
     * maximum are both 90000, so the buffer target is one fixed value rather than a range.
     */
    private static final int MIN_BUFFER_DURATION = 90000;
    private static final int MAX_BUFFER_DURATION = 90000;
    private static final int REBUFFER_DURATION = 6000;
    private static final int PLAYBACK_BUFFER_DURATION = 6000;

    /**
     * Set to null by a successful release. Every method checks it before use, so calls after
     * release are harmless no-ops.
     */
    private MediaPlayer mPlayer;
    /**
     * Caller-supplied listeners, filled by the matching setters and read by the adapter objects
     * near the end of the class when the library fires an event.
     */
    private IMediaPlayer.OnCompletionListener mCompletionListener;
    private IMediaPlayer.OnErrorListener mErrorListener;
    private IMediaPlayer.OnInfoListener mInfoListener;
    private IMediaPlayer.OnPreparedListener mPreparedListener;
    private IMediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener;
    private IMediaPlayer.OnSeekCompleteListener mSeekCompleteListener;
    private IMediaPlayer.OnVideoSizeChangedListener mVideoSizeChangedListener;

    /**
     * Records a start and end entry around each library call, plus the events seen by the
     * adapters, so a trace shows the last player call before a failure.
     */
    private final CrashlyticsTraceLog mEventTraceLogCrashlytics = new CrashlyticsTraceLog();

    public NeoPlayer() {
        // MediaPlayer生成
        Log.v("create MediaPlayer");
        mEventTraceLogCrashlytics.startCall("MediaPlayer");
        mPlayer = new MediaPlayer();
        // Logs the new instance's string form, which lets later trace entries that print the
        // player be matched to this construction.
        mEventTraceLogCrashlytics.startCallWithArgs("MediaPlayer", mPlayer.toString());
    }

    /**
     * 再生を停止し、再生完了リスナーへ通知する
     */
    @Override
    public synchronized void completePlayback() {
        // Without a completion listener nothing happens, not even stop. seekTo only reaches this
        // path when a listener is set.
        if (mPlayer == null || mCompletionListener == null) {
            return;
        }
        // stop acts only if the player reports playing. The listener is then told of completion
        // with the live player, the same call the library adapter makes when playback ends on its
        // own.
        stop();
        mCompletionListener.onCompletion(mPlayer);
    }

    @Override
    public synchronized int getCurrentPosition() {
        // -1 is returned when there is no player or the library throws IllegalStateException, so
        // callers cannot tell it apart from a real value without checking.
        int value = -1;
        try {
            if (mPlayer != null) {
                Log.v("call getCurrentPosition");
                value = mPlayer.getCurrentPosition();
            }
        } catch (IllegalStateException e) {
            Log.w("failed.", e);
        }
        return value;
    }

    @Override
    public synchronized int getDuration() {
        // seekTo compares its target against this value. If it comes back -1, any non-negative
        // target counts as past the end; for example, target 0 >= -1 triggers completion.
        int value = -1;
        try {
            if (mPlayer != null) {
                Log.v("call getDuration");
                mEventTraceLogCrashlytics.startCall("getDuration");
                value = mPlayer.getDuration();
                mEventTraceLogCrashlytics.endCallWithResult("getDuration", Integer.toString(value));
            }
        } catch (IllegalStateException e) {
            Log.w("failed.", e);
        }
        return value;
    }

    @Override
    public synchronized boolean isPlaying() {
        // stop depends on this result. A false from a missing player or a thrown exception makes
        // stop skip the library's stop call.
        boolean value = false;
        try {
            if (mPlayer != null) {
                Log.v("call isPlaying");
                mEventTraceLogCrashlytics.startCall("isPlaying");
                value = mPlayer.isPlaying();
                mEventTraceLogCrashlytics.endCallWithResult("isPlaying", String.valueOf(value));
            }
        } catch (IllegalStateException e) {
            Log.w("failed.", e);
        }
        return value;
    }

    @Override
    public synchronized boolean pause() {
        // true only when the library call returned without throwing. It is false both when there
        // is no player and when pause threw IllegalStateException.
        boolean value = false;
        try {
            if (mPlayer != null) {
                Log.v("call pause");
                mEventTraceLogCrashlytics.startCall("pause");
                mPlayer.pause();
                mEventTraceLogCrashlytics.endCall("pause");
                value = true;
            }
        } catch (IllegalStateException e) {
            Log.w("failed.", e);
        }
        return value;
    }

    @Override
    public synchronized void prepareAsync(int startPosition, int fileBitrate) {
        try {
            if (mPlayer != null) {
                // PlayerConfiguration オブジェクト生成
                final PlayerConfiguration playerConfiguration = new PlayerConfiguration();
                // Adaptive bitrate is switched on, but the startup and maximum bandwidth both get
                // the caller's fileBitrate, so the starting value and the cap are the same number.
                playerConfiguration.setBoolean("ABR_ENABLED", true);
                playerConfiguration.setInt("STARTUP_BANDWIDTH",
                                           fileBitrate);
                playerConfiguration.setInt("MAX_BANDWIDTH",
                                           fileBitrate);

                playerConfiguration.setBoolean("ENABLE_THREADED_VIDEO_CODEC", true);
                playerConfiguration.setInt("SEEK_PARAMETERS", 1);
                playerConfiguration.setInt("PLAYBACK_BUFFER_DURATION",
                                           PLAYBACK_BUFFER_DURATION);
                playerConfiguration.setInt("REBUFFER_DURATION",
                                           REBUFFER_DURATION);
                playerConfiguration.setInt("MIN_BUFFER_DURATION",
                                           MIN_BUFFER_DURATION);
                playerConfiguration.setInt("MAX_BUFFER_DURATION",
                                           MAX_BUFFER_DURATION);

                // In reserved mode, the same check that makes setDataSource choose the alternate
                // DRM scheme also enables the software DRM setting. The offline time reference is
                // the current time in whole seconds, cast to int; for example, 12,345,678 ms
                // becomes 12345.
                if (OperatingModeHolder.Companion.isModeReserved()) {
                    playerConfiguration.setBoolean("USE_SOFTWARE_PLAYREADY", true);
                    playerConfiguration.setInt("DRM_OFFLINE_TIME_REFERENCE",
                                               (int)(new Date().getTime()/1000));
                }

                Log.v("call prepareAsync");
                // Reads the two bandwidths back from the configuration, so the log shows what was
                // actually stored.
                Log.v(String.format("STARTUP_BANDWIDTH:%s, MAX_BANDWIDTH:%s",
                                    playerConfiguration.getInt("STARTUP_BANDWIDTH"),
                                    playerConfiguration.getInt("MAX_BANDWIDTH")));
                mEventTraceLogCrashlytics.startCallWithArgs("prepareAsync",
                                            "startTime: " + startPosition + ", playerConfiguration: " + playerConfiguration);
                // Negative start positions are clamped to 0 (-500 starts at 0; 1200 passes
                // unchanged). Preparation completes later, through mOnPreparedListener.
                mPlayer.prepareAsync(startPosition < 0 ? 0 : startPosition, playerConfiguration);
                mEventTraceLogCrashlytics.endCall("prepareAsync");
            }
        } catch (IllegalStateException e) {
            Log.w("failed.", e);
        }
    }

    @Override
    public synchronized void release() {
        // reset runs before release. mPlayer is nulled only after both return; if either throws,
        // the exception is logged and the field keeps the old instance.
        try {
            if (mPlayer != null) {
                Log.v("call reset");
                mEventTraceLogCrashlytics.startCall("reset");
                mPlayer.reset();
                mEventTraceLogCrashlytics.endCall("reset");
                Log.v("call release");
                mEventTraceLogCrashlytics.startCall("release");
                mPlayer.release();
                mEventTraceLogCrashlytics.endCall("release");
                mPlayer = null;
            }
        } catch (IllegalStateException | NullPointerException e) {
            Log.w("failed.", e);
        }
    }

    @Override
    public synchronized boolean seekTo(int currentPosition) {
        boolean value = false;
        try {
            if (mPlayer != null) {
                // getDuration locks the same object, and Java monitors are reentrant, so calling
                // it inside this synchronized method does not block.
                int duration = getDuration();
                // A target at or past the duration ends playback instead of seeking, but only when
                // a completion listener exists. With duration 60000, a target of 60000 completes
                // and 59999 seeks; without a listener, even 70000 goes to the library's seekTo.
                if (currentPosition >= duration && mCompletionListener != null) {
                    Log.v("play finished. ms=" + currentPosition + ", duration=" + duration);
                    completePlayback();
                    value = true;
                } else {
                    Log.v("call seekTo");
                    mEventTraceLogCrashlytics.startCallWithArgs("seekTo", "ms: " + currentPosition);
                    // Negative targets are clamped to 0 before the library sees them.
                    mPlayer.seekTo(currentPosition < 0 ? 0 : currentPosition);
                    mEventTraceLogCrashlytics.endCall("seekTo");
                    value = true;
                }
            }
        } catch (IllegalStateException e) {
            Log.w("failed.", e);
        }
        return value;
    }

    @Override
    public synchronized void setDataSource(final Context context, final Uri uri) {
        // Unlike the other methods, this does not catch IllegalStateException, so exceptions from
        // setDrmConfig or setDataSource reach the caller.
        if (mPlayer != null) {
            Log.v("call setDrmConfig");
            String scheme;
            // The DRM scheme is configured before the data source is set. The reserved-mode branch
            // matches the software DRM settings that prepareAsync applies in the same mode.
            if (OperatingModeHolder.Companion.isModeReserved()) {
                scheme = "playready";
            } else {
                scheme = "widevine";
            }
            mEventTraceLogCrashlytics.startCallWithArgs("setDrmConfig", "context: " + context + ", value: " + scheme);
            mPlayer.setDrmConfig("SUPPORTED_MEDIA_DRM_SCHEME", scheme);
            mEventTraceLogCrashlytics.endCall("setDrmConfig");
            Log.v("call setDataSource");
            mEventTraceLogCrashlytics.startCallWithArgs("setDataSource", "context: " + context + ", uri: " + uri);
            mPlayer.setDataSource(context, uri);
            mEventTraceLogCrashlytics.endCall("setDataSource");
        }
    }

    @Override
    public synchronized void setDisplay(final SurfaceHolder surfaceHolder) {
        try {
            if (mPlayer != null) {
                Log.v("call setDisplay");
                mEventTraceLogCrashlytics.startCallWithArgs("setDisplay", "surfaceHolder: " + surfaceHolder);
                mPlayer.setDisplay(surfaceHolder);
                mEventTraceLogCrashlytics.endCall("setDisplay");
            }
        } catch (IllegalStateException e) {
            Log.w("failed.", e);
        }
    }

    @Override
    public synchronized void setOnBufferingUpdateListener(final IMediaPlayer.OnBufferingUpdateListener listener) {
        try {
            // A null listener is ignored, so an earlier listener cannot be cleared through this
            // call. The library is always given the private adapter, never the caller's object, so
            // every event passes through the adapter first.
            if (mPlayer != null && listener != null) {
                mBufferingUpdateListener = listener;
                Log.v("call setOnBufferingUpdateListener");
                mEventTraceLogCrashlytics.startCallWithArgs("setOnBufferingUpdateListener", "listener: " + listener);
                mPlayer.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
                mEventTraceLogCrashlytics.endCall("setOnBufferingUpdateListener");
            }
        } catch (IllegalStateException e) {
            Log.w("failed.", e);
        }
    }

    @Override
    public synchronized void setOnCompletionListener(final IMediaPlayer.OnCompletionListener listener) {
        try {
            // Same pattern as the other setters. The stored listener is also the one
            // completePlayback calls directly.
            if (mPlayer != null && listener != null) {
                mCompletionListener = listener;
                mEventTraceLogCrashlytics.startCallWithArgs("setOnCompletionListener", "listener: " + listener);
                mPlayer.setOnCompletionListener(mOnCompletionListener);
                mEventTraceLogCrashlytics.endCall("setOnCompletionListener");
            }
        } catch (IllegalStateException e) {
            Log.w("failed.", e);
        }
    }

    @Override
    public synchronized void setOnErrorListener(final IMediaPlayer.OnErrorListener listener) {
        try {
            if (mPlayer != null && listener != null) {
                mErrorListener = listener;
                Log.v("call setOnErrorListener");
                mEventTraceLogCrashlytics.startCallWithArgs("setOnErrorListener", "listener: " + listener);
                mPlayer.setOnErrorListener(mOnErrorListener);
                mEventTraceLogCrashlytics.endCall("setOnErrorListener");
            }
        } catch (IllegalStateException e) {
            Log.w("failed.", e);
        }
    }

    @Override
    public synchronized void setOnInfoListener(final IMediaPlayer.OnInfoListener listener) {
        try {
            if (mPlayer != null && listener != null) {
                // Only the four-argument onInfo of the adapter forwards to this listener; the
                // three-argument variant just logs.
                mInfoListener = listener;
                Log.v("call setOnInfoListener");
                mEventTraceLogCrashlytics.startCallWithArgs("setOnInfoListener", "listener: " + listener);
                mPlayer.setOnInfoListener(mOnInfoListener);
                mEventTraceLogCrashlytics.endCall("setOnInfoListener");
            }
        } catch (IllegalStateException e) {
            Log.w("failed.", e);
        }
    }

    @Override
    public synchronized void setOnPreparedListener(final IMediaPlayer.OnPreparedListener listener) {
        try {
            if (mPlayer != null && listener != null) {
                mPreparedListener = listener;
                Log.v("call setOnPreparedListener");
                mEventTraceLogCrashlytics.startCallWithArgs("setOnPreparedListener", "listener: " + listener);
                mPlayer.setOnPreparedListener(mOnPreparedListener);
                mEventTraceLogCrashlytics.endCall("setOnPreparedListener");
            }
        } catch (IllegalStateException e) {
            Log.w("failed.", e);
        }
    }

    @Override
    public synchronized void setOnSeekCompleteListener(final IMediaPlayer.OnSeekCompleteListener listener) {
        try {
            if (mPlayer != null && listener != null) {
                mSeekCompleteListener = listener;
                Log.v("call setOnSeekCompleteListener");
                mEventTraceLogCrashlytics.startCallWithArgs("setOnSeekCompleteListener", "listener: " + listener);
                mPlayer.setOnSeekCompleteListener(mOnSeekCompleteListener);
                mEventTraceLogCrashlytics.endCall("setOnSeekCompleteListener");
            }
        } catch (IllegalStateException e) {
            Log.w("failed.", e);
        }
    }

    @Override
    public synchronized void setOnVideoSizeChangedListener(final IMediaPlayer.OnVideoSizeChangedListener listener) {
        try {
            if (mPlayer != null && listener != null) {
                mVideoSizeChangedListener = listener;
                Log.v("call setOnVideoSizeChangedListener");
                mEventTraceLogCrashlytics.startCallWithArgs("setOnVideoSizeChangedListener", "listener: " + listener);
                mPlayer.setOnVideoSizeChangedListener(mOnVideoSizeChangedListener);
                mEventTraceLogCrashlytics.endCall("setOnVideoSizeChangedListener");
            }
        } catch (IllegalStateException e) {
            Log.w("failed.", e);
        }
    }

    @Override
    public synchronized boolean setSpeed(int speed) {
        boolean value = false;
        try {
            if (mPlayer != null) {
                Log.v("call setSpeed");
                mEventTraceLogCrashlytics.startCallWithArgs("setSpeed", "speed: " + speed);
                mPlayer.setSpeed(speed);
                mEventTraceLogCrashlytics.endCall("setSpeed");
                value = true;
            }
        } catch (IllegalStateException e) {
            Log.w("failed.", e);
        }
        return value;
    }

    @Override
    public synchronized void setVolume(float volume) {
        try {
            if (mPlayer != null) {
                Log.v("call setVolume");
                // The single volume value is applied to both the left and right channels.
                mEventTraceLogCrashlytics.startCallWithArgs("setVolume", "leftVolume: " + volume + ", rightVolume: " + volume);
                mPlayer.setVolume(volume, volume);
                mEventTraceLogCrashlytics.endCall("setVolume");
            }
        } catch (IllegalStateException e) {
            Log.w("failed.", e);
        }
    }

    @Override
    public synchronized boolean start() {
        boolean value = false;
        try {
            if (mPlayer != null) {
                Log.v("call start");
                mEventTraceLogCrashlytics.startCall("start");
                mPlayer.start();
                mEventTraceLogCrashlytics.endCall("start");
                value = true;
            }
        } catch (IllegalStateException e) {
            Log.w("failed.", e);
        }
        return value;
    }

    @Override
    public synchronized void stop() {
        try {
            // Only a player that reports playing is stopped. A paused or merely prepared player is
            // left as it is, so completePlayback on a paused player only notifies.
            if (mPlayer != null && isPlaying()) {
                Log.v("call stop");
                mEventTraceLogCrashlytics.startCall("stop");
                mPlayer.stop();
                mEventTraceLogCrashlytics.endCall("stop");
            }
        } catch (IllegalStateException e) {
            Log.w("failed.", e);
        }
    }

    /**
     * Adapter the library receives from setOnPreparedListener. It traces the event, then forwards
     * it to the caller's listener.
     */
    private final MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            mEventTraceLogCrashlytics.logEvent("onPrepared(" + mediaPlayer + ")");
            mPreparedListener.onPrepared(mediaPlayer);
        }
    };

    /**
     * Passes width and height through unchanged after tracing them.
     */
    private final MediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
            mEventTraceLogCrashlytics.logEvent("onVideoSizeChanged(" + mediaPlayer + ", " + width + ", " + height + ")");
            mVideoSizeChangedListener.onVideoSizeChanged(mediaPlayer, width, height);
        }
    };

    private final MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            mEventTraceLogCrashlytics.logEvent("onCompletion(" + mediaPlayer + ")");
            mCompletionListener.onCompletion(mediaPlayer);
        }
    };

    /**
     * Traces what and extra (not cause) and forwards all four values to the caller's error
     * listener.
     */
    private final MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra, Throwable cause) {
            mEventTraceLogCrashlytics.logEvent("onError(" + mediaPlayer + ", " + what + ", " + extra + ")");
            mErrorListener.onError(mediaPlayer, what, extra, cause);
            // The library always receives false, whatever the caller's listener does.
            return false;
        }

    };

    /**
     * The only adapter that forwards without writing a trace entry, so frequent buffering
     * percentages stay out of the trace log.
     */
    private final MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {

        @Override
        public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
            mBufferingUpdateListener.onBufferingUpdate(mediaPlayer, percent);
        }

    };

    private final MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {

        @Override
        public void onSeekComplete(MediaPlayer mediaPlayer) {
            mEventTraceLogCrashlytics.logEvent("onSeekComplete(" + mediaPlayer + ")");
            mSeekCompleteListener.onSeekComplete(mediaPlayer);
        }

    };

    /**
     * Drops repeated trace entries for info code 100107 only when both what and extra equal the
     * previous call's pair; every other code is logged. The last pair is stored on each call. So
     * 100107/1, 100107/1, 100107/2 logs the first and third, and 100107/1, 5/0, 100107/1 logs all
     * three.
     */
    public class OnInfoLogReducer {
        private int mLastSendWhat;
        private int mLastSendExtra;

        public boolean needsLoggingFor(final int what, final int extra) {
            boolean value = true;

            if (what == 100107) {
                // 直前と同じ 100107 の通知はログに出さない
                if (what == mLastSendWhat && extra == mLastSendExtra) {
                    value = false;
                }
            }

            mLastSendWhat = what;
            mLastSendExtra = extra;
            return value;
        }
    }

    /**
     * Each onInfo overload gets its own reducer, so calls to one overload do not hide repeats, or
     * break repeat detection, in the other.
     */
    private final OnInfoLogReducer mLogReducer = new OnInfoLogReducer();
    private final OnInfoLogReducer mLogReducerWithObject = new OnInfoLogReducer();

    /**
     * The three-argument callback only writes to the trace log. The four-argument one also
     * forwards what and extra to mInfoListener, but not obj. Both return false to the library.
     */
    private final MediaPlayer.OnInfoListener mOnInfoListener = new MediaPlayer.OnInfoListener() {

        @Override
        public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
            if (mLogReducer.needsLoggingFor(what, extra)) {
                StringBuilder log = new StringBuilder();
                log.append("onInfo(");
                log.append(mediaPlayer);
                log.append(", ");
                log.append(what);
                log.append(", ");
                log.append(extra);
                log.append(")");
                mEventTraceLogCrashlytics.logEvent(log.toString());
            }
            return false;
        }

        @Override
        public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra, Object obj) {
            if (mLogReducerWithObject.needsLoggingFor(what, extra)) {
                StringBuilder log = new StringBuilder();
                log.append("onInfo(");
                log.append(mediaPlayer);
                log.append(", ");
                log.append(what);
                log.append(", ");
                log.append(extra);
                log.append(", ");
                log.append(obj);
                log.append(")");
                mEventTraceLogCrashlytics.logEvent(log.toString());
            }
            // Called for every event, even when its trace entry was suppressed as a repeat.
            mInfoListener.onInfo(mediaPlayer, what, extra);
            return false;
        }

    };

}
