package ini.dcm.mediaplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import ini.dcm.mediaplayer.ibis.drm.KeyResponseInfo;

import app.mediaplayer.common.DataLoader;
import app.mediaplayer.common.Subtitle;
import app.mediaplayer.common.TimeRange;
import app.mediaplayer.common.TrackGroups;
import ini.dcm.mediaplayer.ibis.IbisPlayer;
import ini.dcm.mediaplayer.ibis.OnScreenAlertView;
import ini.dcm.mediaplayer.ibis.drm.Config;
import ini.dcm.mediaplayer.ibis.drm.OfflineLicenseManager;
import ini.dcm.mediaplayer.metadata.MetaData;
import ini.dcm.mediaplayer.plugin.NativePlugin;
import unnamed.ParsedCue;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;


/**
 * <code>MediaPlayer</code>class can be used to play audio and video.
 * It also provides additional features such as timed text playback, DRM license acquisition and QoE alerts.
 *
 * */
public class MediaPlayer {

    public static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    public static final int MEDIA_INFO_BUFFERING_START = 701;
    public static final int MEDIA_INFO_BUFFERING_END = 702;
    public static final int MEDIA_ERROR_IO = -1004;
    /**
     * Sent as info by the subtitle loader when a source times out. extra holds the code from
     * toErrorCode and the payload is the source URI string.
     */
    public static final int MEDIA_INFO_SUBTITLE_TIMED_OUT = 902;
    public static final int MEDIA_INFO_UNKNOWN = 1;

    /**
     * Same as MEDIA_INFO_SUBTITLE_TIMED_OUT but with information on the error
     */
    public static final int MEDIA_INFO_TIMEDTEXT_ERROR = 100201;

    /**
     * Unspecified media player error.
     */
    public static final int MEDIA_ERROR_UNKNOWN = 1;

    /**
     * The media cannot be seeked.
     */
    public static final int MEDIA_INFO_NOT_SEEKABLE = 801;

    public static final int MEDIA_ERROR_UNSUPPORTED = -1010;

    /**
     * The selected external subtitle file is not supported.
     */
    public static final int MEDIA_INFO_UNSUPPORTED_SUBTITLE = 901;

    /**
     * A video track is lagging in the playback.
     */
    public static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;

    public static final int MEDIA_INFO_CURRENT_PLAYING_BANDWIDTH = 100104;

    public static final int MEDIA_INFO_TUNNELED_VIDEO_PLAYBACK_ENABLED = 100105;

    public static final int MEDIA_INFO_VIDEO_FRAME_DROP = 100106;

    public static final int MEDIA_INFO_VIDEO_BUFFER_OVERFLOW = 100107;

    public static final int MEDIA_INFO_KEY_CHANGE = 100108;

    public static final int MEDIA_INFO_LOAD_COMPLETE = 100109;

    public static final int MEDIA_ERROR_MALFORMED = -1007;

    /**
     * A timed text track changed or set to not-active.
     */
    public static final int MEDIA_INFO_TIMEDTEXT_TRACK_CHANGED = 100001;

    /**
     * Mime types for timed text
     */
    public static final String MEDIA_MIMETYPE_TEXT_SUBRIP = "application/x-subrip";
    /**
     * NTTML and SubRip are the two types loaded by the subtitle loader.
     */
    public static final String MEDIA_MIMETYPE_TEXT_NTTML = "application/nttml+xml";
    public static final String MEDIA_MIMETYPE_TEXT_TTML = "application/ttml+xml";
    /**
     * addTimedTextSource compares against the literal "text/vtt", the same value as this constant.
     */
    public static final String MEDIA_MIMETYPE_TEXT_WEBVTT = "text/vtt";

    /**
     * Scale the video to fit the view.
     */
    public final static int VIDEO_SCALING_MODE_SCALE_TO_FIT = 1;

    /**
     * Scale the video to fit the view, cropping it.
     */
    public final static int VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING = 2;

    private static final String TAG = "MediaPlayer";

    private Handler mainHandler;
    private EventHandler eventHandler;
    private Context context;
    private MediaClientAds clientAds;
    private PowerManager.WakeLock wakeLock = null;
    private boolean screenOn;
    private boolean playing;
    private SurfaceHolder surfaceHolder;
    private IbisPlayer ibisPlayer = null;
    private OnScreenAlertView alertView;
    private ViewGroup alertContainer;
    /**
     * Guards alert view creation and use, and the handshake in runOnMainThread.
     */
    private final Object lock = new Object();
    private Timer timer;
    /**
     * Set by the prepared event and reset to 0 by reset. textTrackCount decides whether external
     * subtitles are auto-selected.
     */
    private int videoTrackCount;
    private int audioTrackCount;
    private int textTrackCount;

    private OnPreparedListener preparedListener;

    private OnBufferingUpdateListener bufferingListener;

    private OnSeekCompleteListener seekListener;

    private OnVideoSizeChangedListener videoSizeListener;

    private OnCompletionListener completionListener;

    private OnErrorListener errorListener;

    private OnInfoListener infoListener;

    private OnTimedTextListener timedTextListener;
    private OnLicenseAcquiredListener licenseListener;
    private OnQoEAlertListener qoeListener;
    private MediaServerAds serverAds;
    private SubtitleLoader subtitleLoader = null;
    OnTimedTextCuesListener timedTextCuesListener;

    /**
     * Called to indicate an error.
     */
    public interface OnErrorListener {
        /**
         * Called to indicate an error.
         */
        public boolean onError(final MediaPlayer mp, final int what, final int extra, @Nullable Throwable throwable);
    }

    /**
     * Default constructor.
     */
    public MediaPlayer() {
        // Done before any other work in the constructor.
        MediaPlayerInit.ensureInitialized();
        MediaLog.logExit(String.format(Locale.US, "Version: %s", "18dd24b722e34ac0fa0555ce6b276f8b197b2b98 Mon, 9 Jun 2025 17:29:40 +0900"));

        Looper looper = null;
        // Callbacks are delivered on the constructing thread's looper, or on the main looper if
        // that thread has none. eventHandler stays null only when no looper exists, and
        // sendMessageToHandler uses it without a check.
        if ((looper = Looper.myLooper()) != null) {
            eventHandler = new EventHandler(this, looper);
        } else {
            looper = Looper.getMainLooper();
            if (looper != null) {
                eventHandler = new EventHandler(this, looper);
            } else {
                eventHandler = null;
            }
        }
        // View work always goes through the main looper, whatever thread receives events.
        mainHandler = new Handler(Looper.getMainLooper());
        timer = new Timer();
        // This must follow the eventHandler assignment, since IbisPlayer is built with that
        // handler.
        initIbisPlayer();
        MediaLog.logEnter("<void>");
    }

    /**
     * Acquires a DRM license explicitly.
     *
     * @param context Application context
     */
    public static void acquireLicense(Context context, UUID notifier, String contentUrl, String licenseUrl, String contentId, String password, OnLicenseAcquiredListener listener)
    {
        MediaLog.logExit(String.format(Locale.US, "context: %s, uuid: %s, contentUri: %s, licenseUrl: %s, licenseHeaders: %s, customData: %s, listener: %s", context, notifier, contentUrl, licenseUrl, contentId, password, listener));
        acquireLicense(context, notifier, contentUrl, licenseUrl, contentId, password, listener, null, null);
        MediaLog.logEnter("<void>");
    }

    /**
     * Release the current context and related resources from memory.
     */
    public void release() {
        MediaLog.logExit("");
        if (ibisPlayer != null) {
            ibisPlayer.release();
        }
        if (clientAds != null) {
            clientAds.reset();
        }
        if (serverAds != null) {
            serverAds.release();
        }
        applyPlayingState(false);
        updateKeepScreenOn();
        clearAlertView();
        cancelSubtitleTask();
        // The timer is cancelled only here, not in reset. After release no subtitle loader can be
        // scheduled again.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        MediaLog.logEnter("<void>");
    }

    /**
     * A cancelled TimerTask cannot be scheduled again, so the reference is dropped and
     * scheduleSubtitleTask builds a fresh loader. purge removes the cancelled task from the timer
     * queue.
     */
    private void cancelSubtitleTask() {
        if (subtitleLoader != null) {
            subtitleLoader.cancel();
            subtitleLoader = null;
            if(timer != null) {
                timer.purge();
            }
        }
    }

    /**
     * At most one loader runs at a time. It starts at once and repeats every 100 ms. After release
     * the timer is null, so this does nothing and the loader stays null.
     */
    private void scheduleSubtitleTask() {
        if (timer != null && subtitleLoader == null) {
            subtitleLoader = new SubtitleLoader();
            timer.schedule(subtitleLoader, 0L, 100L);
        }
    }

    private void clearAlertView() {
        if (alertView != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    alertView.hideAlert();
                }
            });
        }
        // This also drops any showAlertView task still queued on the main handler, so a prepare
        // followed at once by reset or release does not add an overlay afterwards. The hide call
        // above has already run by now, because runOnMainThread waits for it.
        mainHandler.removeCallbacksAndMessages(null);
        alertContainer = null;
    }

    /**
     * The screen is kept on only with a SurfaceHolder set, and only while both screenOn and
     * playing are true.
     */
    private void updateKeepScreenOn() {
        if (surfaceHolder != null) {
            surfaceHolder.setKeepScreenOn(screenOn && playing);
        }
    }

    private void applyPlayingState(boolean playing) {
        if (this.wakeLock != null) {
            if (playing && !this.wakeLock.isHeld()) {
                this.wakeLock.acquire();
            } else if (!playing && this.wakeLock.isHeld()) {
                this.wakeLock.release();
            }
        }
        this.playing = playing;
        updateKeepScreenOn();
    }

    /**
     * Delivers every listener callback on the looper chosen in the constructor. msg.what selects
     * the event, arg1 and arg2 carry its codes, and obj its payload.
     */
    public class EventHandler extends Handler {
        private MediaPlayer owner;

        public EventHandler(MediaPlayer owner, Looper looper) {
            super(looper);
            this.owner = owner;
        }

        private void notifyError(int errorCode, int extra, @Nullable Throwable throwable) {
            MediaLog.e(TAG, "Error (" + errorCode + "," + extra + "," + Integer.toHexString(extra) + ")");
            boolean handled = false;
            if (owner.errorListener != null) {
                MediaLog.logApiCall(String.format(Locale.US, "onError(%s, %s, %s, %s)", owner, errorCode, extra, throwable));
                handled = owner.errorListener.onError(owner, errorCode, extra, throwable);
            }
            // Completion is reported after an error only when no error listener is set or the
            // listener returned false. The playing state is cleared in every case.
            if (owner.completionListener != null && !handled) {
                owner.completionListener.onCompletion(owner);
            }
            setPlaying(owner, false);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // nothing to do
                    return;
                case 1: {
                    String msg_text = "MEDIA_PREPARED event";
                    MediaLog.d(TAG, msg_text);

                    // Counts are taken before onPrepared so the listener sees them. If
                    // getTrackInfo throws IllegalStateException, for example because no subtitle
                    // loader is running, all three counts stay 0. A textTrackCount of 0 later
                    // makes the loader auto-select the first external subtitle.
                    int vcount = 0;
                    int acount = 0;
                    int tcount = 0;
                    try {
                        TrackInfo[] trackinfo = owner.getTrackInfo();
                        for (TrackInfo trackInfo : trackinfo) {
                            int trackType = trackInfo.getTrackType();
                            if (trackType == TrackInfo.MEDIA_TRACK_TYPE_VIDEO) vcount++;
                            if (trackType == TrackInfo.MEDIA_TRACK_TYPE_AUDIO) acount++;
                            if (trackType == TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) tcount++;
                        }
                    } catch (IllegalStateException e) {
                        MediaLog.w(TAG, "MediaPlayer already released.", e);
                    }
                    owner.videoTrackCount = vcount;
                    owner.audioTrackCount = acount;
                    owner.textTrackCount = tcount;

                    if (owner.preparedListener != null) {
                        MediaLog.logApiCall(String.format(Locale.US, "onPrepared(%s)", owner));
                        owner.preparedListener.onPrepared(owner);
                    }
                    return;
                }
                case 5:
                    MediaLog.d(TAG, "MEDIA_SET_VIDEO_SIZE event, " + msg.arg1 + ", " + msg.arg2);
                    if (owner.videoSizeListener != null) {
                        MediaLog.logApiCall(String.format(Locale.US, "onVideoSizeChanged(%s, %s, %s)", owner, msg.arg1, msg.arg2));
                        owner.videoSizeListener.onVideoSizeChanged(owner, msg.arg1, msg.arg2);
                    }
                    return;
                case 2:
                    MediaLog.d(TAG, "MEDIA_PLAYBACK_COMPLETE event");
                    if (owner.completionListener != null) {
                        MediaLog.logApiCall(String.format(Locale.US, "onCompletion(%s)", owner));
                        owner.completionListener.onCompletion(owner);
                    }
                    setPlaying(owner, false);
                    break;
                case 4:
                    MediaLog.d(TAG, "MEDIA_SEEK_COMPLETE event");
                    if (owner.seekListener != null) {
                        MediaLog.logApiCall(String.format(Locale.US, "onSeekComplete(%s)", owner));
                        owner.seekListener.onSeekComplete(owner);
                    }
                    return;
                case 3:
                    MediaLog.d(TAG, "MEDIA_BUFFERING_UPDATE event, " + msg.arg1);
                    if (owner.bufferingListener != null) {
                        MediaLog.logApiCall(String.format(Locale.US, "onBufferingUpdate(%s, %s)", owner, msg.arg1));
                        owner.bufferingListener.onBufferingUpdate(owner, msg.arg1);
                    }
                    return;
                case 300:
                    MediaLog.d(TAG, "MEDIA_QOE_ALERT event");

                    // Both payload kinds are handled only while a QoE listener is set. Without
                    // one, a QOEMessage is not shown in the overlay either. A String payload goes
                    // to the listener, and a QOEMessage goes to the on-screen view only.
                    if (owner.qoeListener != null) {
                        Object messageBody;
                        if((messageBody = msg.obj) instanceof String)
                        {
                            MediaLog.logApiCall(String.format(Locale.US, "onQoEAlert(%s, %s)", owner, msg.obj));
                            owner.qoeListener.onQoEAlert(owner, (String)msg.obj);
                        }
                        else if(messageBody instanceof IbisPlayer.QOEMessage)
                        {
                            IbisPlayer.QOEMessage qoeMsg = (IbisPlayer.QOEMessage)messageBody;
                            MediaLog.i(TAG, "QoE:AlertInfo: " + qoeMsg.alertInfo);
                            MediaLog.i(TAG, "QoE:ViewInfo:  " + qoeMsg.viewInfo);
                            // Taken on the event handler's thread, which may not be the main
                            // thread. It pairs with the lock held while showAlertView creates the
                            // view.
                            synchronized ((owner.lock)) {
                                if (owner.alertView != null) {
                                    owner.alertView.showQoeAlert(qoeMsg.alertInfo, qoeMsg.viewInfo, qoeMsg.charset, 10000);
                                }
                            }
                        }
                    }
                    return;
                case 202:

                    MediaLog.d(TAG, "MEDIA_LICENSE_RESPONSE event");
                    if (owner.licenseListener != null) {
                        // The payload must be a HashMap with the keys "license-info" and
                        // "license-error". arg2 carries the result passed to the listener.
                        Object licenseResponse = ((HashMap) msg.obj).get("license-info");
                        Throwable licenseError = (Throwable) ((HashMap) msg.obj).get("license-error");
                        // Any other response type, or none, still reaches the listener with a null
                        // response and the error, if there is one.
                        if (licenseResponse != null && licenseResponse instanceof KeyResponseInfo) {
                            final KeyResponseInfo response = (KeyResponseInfo) licenseResponse;
                            OnLicenseAcquiredListener.HttpResponse res = new OnLicenseAcquiredListener.HttpResponse(response.statusCode, response.headers, response.body);
                            MediaLog.logApiCall(String.format(Locale.US, "onLicenseAcquired(%s, %s, %s)", msg.arg2, res, licenseError));
                            owner.licenseListener.onLicenseAcquired(msg.arg2, res, licenseError);
                        } else {
                            owner.licenseListener.onLicenseAcquired(msg.arg2, null, licenseError);
                            MediaLog.d(TAG, "key response is null or not valid");
                        }
                    }
                    return;
                case 99:
                    // timed text
                    if (owner.timedTextListener == null) {
                        return;
                    }
                    if (msg.obj == null) {
                        // A null payload tells the listener to clear the text, by sending an empty
                        // TimedText.
                        Object timedText = new TimedText("");
                        owner.timedTextListener.onTimedText(owner, (TimedText) timedText);
                    } else {
                        TimedText timedText = null;
                        if (msg.obj instanceof TimedText) {
                            timedText = (TimedText) msg.obj;
                        } else if (msg.obj instanceof Parcel) {
                            // The Parcel is recycled once it has been read, so the sender must not
                            // use it after posting.
                            timedText = new TimedText((Parcel) msg.obj);
                            ((Parcel) msg.obj).recycle();
                        } else {
                            MediaLog.w(TAG, "Illegal object type for the timed text: " + msg.obj.getClass().getSimpleName());
                            return;
                        }
                        MediaLog.d(TAG, "onTimedText(@" + timedText.getStartTime() + " [" + timedText.getText() + "])");
                        MediaLog.logApiCall(String.format(Locale.US, "onTimedText(%s, %s)", owner, timedText));
                        owner.timedTextListener.onTimedText(owner, timedText);
                    }
                    return;

                case 98:
                    // timed text cues
                    if (owner.timedTextCuesListener == null) {
                        return;
                    }

                    if (msg.obj == null) {
                        // A null payload is delivered as an empty list, so the listener can clear
                        // displayed cues.
                        owner.timedTextCuesListener.onTimedTextCues(owner,
                                new ArrayList<Cue>());
                    } else {
                        @SuppressWarnings("unchecked")
                        List<com.google.android.exoplayer2.text.Cue> list =
                                (List<com.google.android.exoplayer2.text.Cue>) msg.obj;
                        List<Cue> cueList = new ArrayList<Cue>(list.size());

                        for (com.google.android.exoplayer2.text.Cue cue : list) {
                            cueList.add(Cue.fromParsedCue(new ParsedCue(cue)));
                        }

                        MediaLog.logApiCall(String.format(Locale.US, "onTimedTextCues(%s, %s)", owner, cueList));
                        owner.timedTextCuesListener.onTimedTextCues(owner, cueList);
                    }
                    return;

                case 100:
                    // error
                    notifyError(msg.arg1, msg.arg2, (Throwable) msg.obj);
                    // After an error the subtitle loader is cancelled and nulled. getTrackInfo,
                    // selectTrack and deselectTrack then throw IllegalStateException until
                    // setDataSource, setMediaServerAds or addTimedTextSource schedules a new
                    // loader.
                    owner.cancelSubtitleTask();
                    return;

                case 200:
                    MediaLog.d(TAG, "Info (" + msg.arg1 + " " + infoCodeToString(msg.arg1) + "," + msg.arg2 + "," + msg.obj + ")");
                    if (owner.infoListener != null) {
                        MediaLog.logApiCall(String.format(Locale.US, "onInfo(%s, %s, %s, %s)", owner, msg.arg1, msg.arg2, msg.obj));
                        // The four-argument onInfo is tried first. Only when it returns false is
                        // the deprecated three-argument form called, so a listener returning false
                        // gets both calls for one event.
                        if (!owner.infoListener.onInfo(owner, msg.arg1, msg.arg2, msg.obj)) {
                            MediaLog.logApiCall(String.format(Locale.US, "onInfo(%s, %s, %s)", owner, msg.arg1, msg.arg2));
                            owner.infoListener.onInfo(owner, msg.arg1, msg.arg2);
                        }
                    }
                    return;

                default:
                    MediaLog.e(TAG, "Unknown message type " + msg.what);
            }
        }
    }

    /**
     * Assign the view group on which the alerts are overlaid.
     *
     * @param contentsView The view group in hierarchy.
     */
    public void setAlertView(ViewGroup contentsView) {
        MediaLog.logExit(String.format(Locale.US, "viewGroup: %s", contentsView));
        checkState();
        alertContainer = contentsView;
        MediaLog.logEnter("<void>");
    }

    /**
     * Runs the runnable on the main thread and waits until it has run.
     */
    private void runOnMainThread(final Runnable runnable) {
        // Runs the task on the main thread and blocks the caller until it has finished. On the
        // main thread it runs inline, because waiting there would block the looper that has to run
        // the posted task. Off the main thread, lock.wait() gives up the monitor so the posted
        // task can take it, run, and notify. Both sides hold the same lock, so the task never
        // overlaps alert view creation in showAlertView or the QoE handling in EventHandler.
        synchronized (lock) {
            Looper currentLooper = Looper.myLooper();
            Looper mainLooper = Looper.getMainLooper();
            boolean mainThread = (Looper.myLooper() != null && currentLooper == mainLooper);
            if (mainThread) {
                runnable.run();
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            runnable.run();
                            lock.notify();
                        }
                    }
                });
                try {
                    lock.wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    public void setAudioSessionId(int sessionId) {
        MediaLog.logExit(String.format(Locale.US, "sessionId: %s", sessionId));
        checkState();
        this.ibisPlayer.setAudioSessionId(sessionId);
        MediaLog.logEnter("<void>");
    }

    /**
     * Returns the audio session id, or 0 if there is no player.
     */
    public int getAudioSessionId() {
        MediaLog.logExit("");
        if(ibisPlayer != null){
            MediaLog.logEnter(String.format("%s", ibisPlayer.getAudioSessionId()));
            return ibisPlayer.getAudioSessionId();
        }
        MediaLog.logEnter("0");
        return 0;
    }

    /**
     * Returns codec details of the current audio stream.
     */
    public Map<String, String> getAudioCodecInfo(){
        MediaLog.logExit("");
        checkState();
        MediaLog.logEnter(String.format(Locale.US, "%s", ibisPlayer.getAudioCodecDetails()));
        return ibisPlayer.getAudioCodecDetails();
    }


    public void setVolume(float leftVolume, float rightVolume) {
        MediaLog.logExit(String.format(Locale.US, "leftVolume: %s, rightVolume: %s", leftVolume, rightVolume));

        if(ibisPlayer != null)
            ibisPlayer.setChannelVolume(leftVolume, rightVolume);

        MediaLog.logEnter("<void>");
    }

    /**
     * Set playback speed.
     *
     * @param speed playback speed
     */
    public void setSpeed(int speed) {
        MediaLog.logExit(String.format(Locale.US, "speed: %s", speed));
        checkState();
        ibisPlayer.setSpeed(speed);
        MediaLog.logEnter("<void>");
    }

    /**
     * Returns the playback speed.
     */
    public int getSpeed() {
        MediaLog.logExit("");
        checkState();
        MediaLog.logEnter(String.format(Locale.US, "%s", ibisPlayer.getSpeed()));
        return ibisPlayer.getSpeed();
    }

    /**
     * Register a callback to be invoked when timed text cues are available.
     *
     * @param listener The callback that will be run
     */
    public void setOnTimedTextCuesListener(OnTimedTextCuesListener listener) {
        MediaLog.logExit(String.format(Locale.US, "listener: %s", listener));
        timedTextCuesListener = listener;
        MediaLog.logEnter("<void>");
    }

    /**
     * Register a callback to be invoked when a timed text is available
     * for display.
     *
     * @param listener the callback that will be run
     */
    public void setOnTimedTextListener(OnTimedTextListener listener)
    {
        MediaLog.logExit(String.format(Locale.US, "listener: %s", listener));
        timedTextListener = listener;
        MediaLog.logEnter("<void>");
    }

    /**
     * Returns the duration, or -1 if it is unknown.
     */
    public int getDuration() {
        MediaLog.logExit("");
        if (ibisPlayer != null) {
            Object[] objs = new Object[1];
            long durationMs = ibisPlayer.getDuration();
            objs[0] = durationMs;
            MediaLog.logEnter(String.format(Locale.US, "%s", objs));
            // C.TIME_UNSET marks an unset time
            return (durationMs != C.TIME_UNSET) ? (int) durationMs : -1;
        }
        MediaLog.logEnter("-1");
        return -1;
    }

    /**
     * Returns the current playback position, or 0 if there is no player.
     *
     * @return currently playing position.
     */
    public int getCurrentPosition() {
        MediaLog.logExit("");
        if (ibisPlayer != null) {
            Object[] values = new Object[1];
            // Positions above Integer.MAX_VALUE milliseconds wrap on the cast.
            int dcm = (int)ibisPlayer.getCurrentPosition();
            values[0] = dcm;
            MediaLog.logEnter(String.format(Locale.US, "%s", values));
            return dcm;
        }
        MediaLog.logEnter(String.format(Locale.US, "0"));
        return 0;
    }

    /**
     *
     * @return the currently playing date, or null if there is no player.
     */
    public Date getCurrentDate() {
        MediaLog.logExit("");
        if (ibisPlayer != null) {
            MediaLog.logEnter(String.format(Locale.US, "%s", new Date(ibisPlayer.getCurrentDateTimeMs())));
            return new Date(ibisPlayer.getCurrentDateTimeMs());
        }
        MediaLog.logEnter("null");
        return null;
    }

    /**
     * Select track through index.
     *
     * @param index index of the track.
     * @param representations a list of track representation, null set to adaptive selection.
     */
    public void selectTrack(int index, int[] representations) {
        MediaLog.logExit(String.format(Locale.US, "index: %s, representations: %s", index, Arrays.asList(representations)));
        checkState();
        TrackInfo[] allTracks = getAllTracks();
        int subtitleIndex;

        List<TrackInfo> externalTextTracks;

        // A running subtitle loader is required even when selecting an internal track.
        if (subtitleLoader != null) {
            externalTextTracks = subtitleLoader.getTrackList();
        } else {
            throw new IllegalStateException("Invalid state");
        }

        // One index space covers everything: first the player's own tracks in getAllTracks order,
        // then the external subtitle tracks. Example: 2 video, 1 audio and 1 text track make 4
        // internal tracks. Index 5 then gives subtitleIndex 1, the second external track.
        subtitleIndex = index - (allTracks.length);

        // The && binds tighter than ||, so this rejects any negative index and any index past the
        // end of both ranges. Example: with 4 internal and 2 external tracks, valid indices are 0
        // to 5 and 6 throws.
        if (index >= allTracks.length && subtitleIndex >= externalTextTracks.size() || index < 0) {
            throw new IllegalArgumentException("Invalid select index : " + index);
        }

        // handle internal track of IbisPlayer
        if (index < allTracks.length) {

            // select/deselect track accordingly
            boolean adaptiveSelection = false;
            int[] reps = representations;
            // With null representations, every representation of the track is listed and adaptive
            // selection is turned on. For 3 representations the list is {0, 1, 2}.
            if (reps == null) {
                adaptiveSelection = true;
                reps = new int[allTracks[index].getRepresentations().length];
                for (int i = 0; i < reps.length; i++) {
                    reps[i] = i;
                }
            }

            // Only one timed text track is active at a time. Selecting an internal text track
            // unselects all external ones, because selectSubtitleTrack(0, false) sets every track
            // to unselected.
            if ((externalTextTracks.size() > 0) && allTracks[index].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                subtitleLoader.selectSubtitleTrack(0, false);
            }
            ibisPlayer.setTrackSelection(
                    allTracks[index].mRendererIndex,
                    allTracks[index].mTrackIndex,
                    reps,
                    adaptiveSelection);
        }
        // handle external text track, it's allowed to select only one timed text track
        else {
            // Selecting an external subtitle clears the selection of every internal text track
            // first.
            for (int i = 0; i < allTracks.length; i++) {
                if (allTracks[i].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    ibisPlayer.clearTrackSelection(
                            allTracks[i].mRendererIndex,
                            allTracks[i].mTrackIndex);
                }
            }
            subtitleLoader.selectSubtitleTrack(subtitleIndex, true);
        }
        MediaLog.logEnter("<void>");
    }

    public void deselectTrack(int index) {
        MediaLog.logExit(String.format(Locale.US, "index: %s", index));
        checkState();
        TrackInfo[] allTracks = getAllTracks();

        int subtitleIndex;

        List<TrackInfo> externalTextTracks;
        if(subtitleLoader != null)
            externalTextTracks = subtitleLoader.getTrackList();
        else
            throw new IllegalStateException("Invalid state");

        subtitleIndex = index - (allTracks.length);

        if (index >= allTracks.length && subtitleIndex >= externalTextTracks.size() || index < 0) {
            throw new IllegalArgumentException("Invalid select index : " + index);
        }

        // handle internal track of IbisPlayer
        if (index < allTracks.length) {
            // Only timed text tracks can be deselected. An index of an internal video or audio
            // track passes the range check and then does nothing.
            if (allTracks[index].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                ibisPlayer.clearTrackSelection(allTracks[index].mRendererIndex,
                        allTracks[index].mTrackIndex);
            }
        }
        else {
            subtitleLoader.selectSubtitleTrack(subtitleIndex, false);
        }
        MediaLog.logEnter("<void>");
    }

    public void enableTunneledVideoPlayback() {
        MediaLog.logExit("");
        ibisPlayer.setTunnelingEnabled(true);
        MediaLog.logEnter("<void>");
    }

    /**
     * Returns a list of track info available in loaded source.
     *
     * @return array of @{MediaPlayer.TrackInfo} type
     */
    public TrackInfo[] getTrackInfo() {
        // The list order must stay the same as in selectTrack and deselectTrack, since callers
        // pass positions in this array back as indices.
        MediaLog.logExit("");
        checkState();
        List<TrackInfo> tracks = new ArrayList<>();

        if(subtitleLoader != null) {
            TrackInfo[] trackInfo = getAllTracks();
            for (TrackInfo trackInfo1 : trackInfo) {
                tracks.add(trackInfo1);
            }
            // add subtitle tracks
            tracks.addAll(subtitleLoader.getTrackList());
        } else {
            throw new IllegalStateException("Invalid state");
        }

        MediaLog.logEnter(String.format(Locale.US, "%s", tracks));
        return tracks.toArray(new TrackInfo[tracks.size()]);
    }

    /**
     * Renderer types and TrackInfo types use different numbers: renderer 2 is
     * MEDIA_TRACK_TYPE_VIDEO (1), renderer 1 is MEDIA_TRACK_TYPE_AUDIO (2), and renderer 3 is
     * MEDIA_TRACK_TYPE_TIMEDTEXT (3).
     */
    private TrackInfo[] getAllTracks() {
        List<TrackInfo> tracks = new ArrayList<>();
        // renderer track types: 2 video, 1 audio, 3 text
        tracks.addAll(getTracksOfType(C.TRACK_TYPE_VIDEO));
        tracks.addAll(getTracksOfType(C.TRACK_TYPE_AUDIO));
        tracks.addAll(getTracksOfType(C.TRACK_TYPE_TEXT));
        return tracks.toArray(new TrackInfo[tracks.size()]);
    }

    private List getTracksOfType(int trackType) {
        int exoplayerTrackTypeIndex = ibisPlayer.getRendererIndex(trackType);
        // A renderer index of -1 means the player has no renderer of this type, and the type
        // contributes no tracks.
        if (exoplayerTrackTypeIndex == -1) {
            return new ArrayList();
        }
        int trackCount = ibisPlayer.getTrackGroupCount(exoplayerTrackTypeIndex);
        List<TrackInfo> tracks = new ArrayList<>(trackCount);

        for (int ix = 0; ix < trackCount; ix++) {
            TrackGroups.Group trackGroupInfo = ibisPlayer.getTrackGroupInfo(exoplayerTrackTypeIndex, ix);
            // Unavailable groups are skipped, so positions in the result depend on availability at
            // call time. If availability changes, an index taken from an older getTrackInfo result
            // can point to another track.
            if (!trackGroupInfo.available) {
                MediaLog.d(TAG, "hiding unavailable track: t=" + trackType + " index=" + ix);
                continue;
            }
            Format[] formats = trackGroupInfo.formats;
            Format bestFormat = null;
            int numberOfChannels = -1;
            Format rendererFormat = ibisPlayer.getRendererFormat(exoplayerTrackTypeIndex);

            // The format with the largest bitrate supplies mime, language and name for the whole
            // group. Ties keep the earlier format.
            for (Format candidateFormat : formats) {
                if (bestFormat == null || (candidateFormat.bitrate > bestFormat.bitrate)) {
                    bestFormat = candidateFormat;
                }
                // For audio, the channel count is the largest known one among the formats, and -1
                // entries are ignored. Example: formats with 2 and 6 channels give 6.
                if (trackType == C.TRACK_TYPE_AUDIO && candidateFormat.channelCount != Format.NO_VALUE && candidateFormat.channelCount > numberOfChannels) {
                    numberOfChannels = candidateFormat.channelCount;
                }
            }

            // A known channel count of the format the renderer is currently using overrides the
            // maximum. In the example above, a renderer playing the 2-channel format reports 2.
            if (trackType == C.TRACK_TYPE_AUDIO && rendererFormat != null && rendererFormat.channelCount != Format.NO_VALUE) {
                MediaLog.d(TAG, "current channel=" + numberOfChannels + ", real-channel=" + rendererFormat.channelCount);
                numberOfChannels = rendererFormat.channelCount;
            }
            int[] bitrates = new int[formats.length];
            int[] widths = new int[formats.length];
            int[] heights = new int[formats.length];

            for (int i = 0; i < formats.length; i++) {
                Format tempFormat = formats[i];
                bitrates[i] = tempFormat.bitrate;
                widths[i] = tempFormat.width;
                heights[i] = tempFormat.height;

                // workaround: width and height missing during load
                if (trackType == C.TRACK_TYPE_VIDEO && rendererFormat != null) {
                    // For video, a representation whose bitrate matches the renderer's current format
                    // takes that format's width and height where its own are -1. Known values are
                    // never overwritten.
                    if (bitrates[i] == rendererFormat.bitrate) {
                        if (widths[i] == Format.NO_VALUE && rendererFormat.width != Format.NO_VALUE) {
                            MediaLog.d(TAG, "real-width=" + rendererFormat.width);
                            widths[i] = rendererFormat.width;

                        }
                        if (formats[i].height == Format.NO_VALUE && rendererFormat.height != Format.NO_VALUE) {
                            MediaLog.d(TAG, "real-height=" + rendererFormat.height);
                            heights[i] = rendererFormat.height;
                        }
                    }
                }
            }

            int mediaTrackType;
            if (trackType == C.TRACK_TYPE_VIDEO) {
                mediaTrackType = TrackInfo.MEDIA_TRACK_TYPE_VIDEO;
            } else if (trackType == C.TRACK_TYPE_AUDIO) {
                mediaTrackType = TrackInfo.MEDIA_TRACK_TYPE_AUDIO;
            } else if (trackType == C.TRACK_TYPE_TEXT) {
                mediaTrackType = TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT;
            } else {
                mediaTrackType = TrackInfo.MEDIA_TRACK_TYPE_UNKNOWN;
            }

            String mime = bestFormat.sampleMimeType;
            if (mime == null) {
                mime = "";
            }
            String rawLang = bestFormat.language;
            // A missing language is reported as "und".
            String lang = rawLang == null ? "und" : rawLang;
            String name = bestFormat.id;
            // The name falls back to the raw language. If that is null too, the TrackInfo
            // constructor turns it into "unknown".
            if (name == null) {
                name = rawLang;
            }
            TrackInfo track = new TrackInfo(
                    exoplayerTrackTypeIndex,
                    ix,
                    mediaTrackType,
                    mime,
                    lang,
                    name,
                    numberOfChannels,
                    bitrates,
                    widths,
                    heights);


            tracks.add(track);
        }
        return tracks;
    }

    /**
     * Register native plugins
     *
     * @param plugin an instance of NativePlugin plugin
     */
    public void setNativePlugin(NativePlugin plugin) {
        MediaLog.logExit(String.format(Locale.US, "plugin: %s", plugin));
        checkState();
        this.ibisPlayer.setPlugin(plugin);
        MediaLog.logEnter("<void>");
    }

    /**
     * To update source parameters at run time.
     *
     * @param contentInfo Map of key-value data.
     */
    public void setContentInfo(Map<String, String> contentInfo) {
        MediaLog.logExit(String.format(Locale.US, "contentInfo: %s", contentInfo.toString()));
        checkState();
        this.ibisPlayer.setSourceMetadata(contentInfo);
        MediaLog.logEnter("<void>");
    }

    /**
     * Returns true if playing content is live.
     */
    public boolean isLive() {
        MediaLog.logExit("");
        checkState();
        MediaLog.logEnter(String.format(Locale.US, "%s", ibisPlayer.isLiveContent()));
        return ibisPlayer.isLiveContent();
    }

    /**
     * Returns the meta data of the source, or null if there is no player.
     */
    public MetaData getMediaMetaData(){
        MediaLog.logExit("");
        if (this.ibisPlayer == null) {
            MediaLog.logEnter("null");
            return null;
        }
        MediaLog.logEnter(String.format(Locale.US, "%s", this.ibisPlayer.getMetaData()));
        return this.ibisPlayer.getMetaData();
    }

    public NonSilentResponse getNonSilentResponse() {
        MediaLog.logExit("");
        if (this.ibisPlayer == null) {
            MediaLog.logEnter("null");
            return null;
        }
        MediaLog.logEnter(String.format(Locale.US, "%s", this.ibisPlayer.getNonSilentResponse()));
        return this.ibisPlayer.getNonSilentResponse();
    }

    /**
     * Returns video height in pixels.
     */
    public int getVideoHeight() {
        MediaLog.logExit("");
        if(ibisPlayer != null){
            Object[] objs = new Object[1];
            int height = ibisPlayer.getVideoHeight();
            objs[0] = height;
            MediaLog.logEnter(String.format(Locale.US, "%s", objs));
            return height;
        }
        MediaLog.logEnter(String.format(Locale.US, "0"));
        return 0;
    }

    /**
     * Returns video width in pixels.
     */
    public int getVideoWidth() {
        MediaLog.logExit("");
        if(ibisPlayer != null){
            int width = ibisPlayer.getVideoWidth();
            MediaLog.logEnter(String.format(Locale.US, "%s", ibisPlayer.getVideoWidth()));
            return width;
        }
        MediaLog.logEnter(String.format(Locale.US, "0"));
        return 0;
    }

    /**
     * Returns codec details of the current video stream.
     */
    public Map<String, String> getVideoCodecInfo(){
        MediaLog.logExit("");
        checkState();
        MediaLog.logEnter(String.format(Locale.US, "%s", ibisPlayer.getVideoCodecDetails()));
        return ibisPlayer.getVideoCodecDetails();
    }

    /**
     * Returns true if looping is enabled.
     */
    public boolean isLooping() {
        MediaLog.logExit("");
        if(ibisPlayer != null){
            MediaLog.logEnter(String.format(Locale.US, "%s", ibisPlayer.getPlayWhenReady()));
            return ibisPlayer.getPlayWhenReady();
        }
        MediaLog.logEnter("false");
        return false;
    }

    /**
     * Returns true if playing status active.
     */
    public boolean isPlaying() {
        MediaLog.logExit("");
        checkState();
        MediaLog.logEnter(String.format(Locale.US, "%s", ibisPlayer.isPlaying()));
        return ibisPlayer.isPlaying();
    }

    /**
     * This api is to adjust video scaling modes:
     * VIDEO_SCALING_MODE_SCALE_TO_FIT, and VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
     *
     * @param mode  scaling mode
     */
    public void setVideoScalingMode(int mode) {
        MediaLog.logExit(String.format(Locale.US, "mode: %s", mode));
        checkState();
        if(mode == VIDEO_SCALING_MODE_SCALE_TO_FIT || mode == VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
            ibisPlayer.setAudioStreamType(mode);

        MediaLog.logEnter("<void>");
    }

    /**
     * Attach a {@link MediaClientAds} instance to enable client side ad support.
     *
     * @param ads {@link MediaClientAds} instance.
     */
    public void setMediaClientAds(MediaClientAds ads) {
        if (ads == null) {
            throw new IllegalArgumentException("mediaClientAds is null.");
        }
        MediaLog.logExit(String.format(Locale.US, "mediaClientAds: %s", ads));
        // Without a player the ads object is not stored or attached.
        if (ibisPlayer != null) {
            clientAds = ads;
            this.clientAds.attachPlayer(this.ibisPlayer);
            this.ibisPlayer.setMediaClientAds(this.clientAds);
        }
        MediaLog.logEnter("<void>");
    }

    /**
     * Attach a {@link MediaServerAds} instance to enable server side ad support.
     *
     * @param ads {@link MediaServerAds} instance.
     */
    public void setMediaServerAds(MediaServerAds ads) {
        if (ads == null) {
            throw new IllegalArgumentException("mediaServerAds is null.");
        }
        MediaLog.logExit(String.format(Locale.US, "mediaServerAds: %s", ads));
        serverAds = ads;
        // The context from the server ads replaces any earlier one. It is the context
        // showAlertView and Config.initUserAgent use.
        context = serverAds.getContext();
        if (ibisPlayer != null) {
            serverAds.attachIbisPlayer(ibisPlayer);
            ibisPlayer.attach(context, serverAds.getEventHandler());
        }
        Config.initUserAgent(context);
        scheduleSubtitleTask();
        MediaLog.logEnter("<void>");
    }

    /**
     * Attach a surface to render the video to.
     * @param surface the surface.
     */
    public void setSurface(final Surface surface){
        MediaLog.logExit(String.format(Locale.US, "surface: %s", surface));
        checkState();
        // Dropping the holder means keep-screen-on no longer applies while rendering to a bare
        // Surface.
        surfaceHolder = null;
        ibisPlayer.setVideoSurface(surface);
        MediaLog.logEnter("<void");
    }

    /**
     * Attach a surface holder to render the video to.
     * @param sh is a surfaceHolder.
     */
    public void setDisplay(final SurfaceHolder sh){
        MediaLog.logExit(String.format(Locale.US, "surfaceHolder: %s", sh));
        checkState();
        surfaceHolder = sh;
        ibisPlayer.setVideoSurfaceHolder(surfaceHolder);
        updateKeepScreenOn();
        MediaLog.logEnter("<void>");
    }

    /**
     * Register a callback to be invoked for info events.
     */
    public void setOnInfoListener(OnInfoListener listener){
        MediaLog.logExit(String.format(Locale.US, "listener: %s", listener));
        infoListener = listener;
        MediaLog.logEnter("<void>");
    }

    public void setOnLicenseAcquiredListener(OnLicenseAcquiredListener listener){
        MediaLog.logExit(String.format(Locale.US, "listener: %s", listener));
        licenseListener = listener;
        MediaLog.logEnter("<void>");
    }

    public void setOnQoEAlertListener(OnQoEAlertListener listener){
        MediaLog.logExit(String.format(Locale.US, "listener: %s", listener));
        qoeListener = listener;
        MediaLog.logEnter("<void>");
    }

    /**
     * Get drm configuration parameters.
     */
    public String getDrmConfig(final String key){
        MediaLog.logExit(String.format(Locale.US, "name: %s", key));
        MediaLog.logEnter(String.format(Locale.US, "%s", AppConfig.getInstance().getString(mapDrmConfigKey(key))));
        return AppConfig.getInstance().getString(mapDrmConfigKey(key));
    }

    /**
     * Set drm configuration parameters.
     */
    public void setDrmConfig(final String key, final String value){
        MediaLog.logExit(String.format(Locale.US, "name: %s, value: %s", key, value));
        AppConfig.getInstance().putString(mapDrmConfigKey(key), value);
        MediaLog.logEnter("<void>");
    }

    /**
     * Only this one key is translated; any other key is used as given. A null key throws
     * NullPointerException from the String switch.
     */
    private static String mapDrmConfigKey(String drmConfigKey) {
        String key;
        switch (drmConfigKey) {
            case "SUPPORTED_MEDIA_DRM_SCHEME":
                key = "player.supportedMediaDrmScheme";
                break;
            default:
                key = drmConfigKey;
        }
        return key;
    }

    /**
     *  To acquire DRM license explicitly.
     *
     * @param context Android app context
     * @param listener receives the licensing status
     * @param configuration player configuration, may be null
     */
    public static void acquireLicense(final Context context, UUID notifier, String mediaUrl, String licenseUrl,
                                      String token, String usrReserved,
                                      OnLicenseAcquiredListener listener, @Nullable PlayerConfiguration configuration) {
        MediaLog.logExit(String.format(Locale.US, "context: %s, uuid: %s, contentUri: %s, licenseUrl: %s, licenseHeaders: %s, customData: %s, listener: %s, configuration: %s", context, notifier, mediaUrl, licenseUrl, token, usrReserved, listener, configuration));
        acquireLicense(context, notifier, mediaUrl, licenseUrl, token, usrReserved, listener, configuration, null);
        MediaLog.logEnter("<void>");
    }

    /**
     * This removes an offline license.
     *
     * @param context Android app context
     * @param contentUri URI of the content
     */
    public static void removeLicense(Context context, String contentUri) {
        MediaLog.logExit(String.format(Locale.US, "context: %s contentUri: %s", context, contentUri));
        final OfflineLicenseManager manager = new OfflineLicenseManager(context);
        manager.removeLicense(contentUri);
        MediaLog.logEnter("<void>");
    }

    /**
     * Revokes provisioning and clears the stored licenses.
     *
     * @return false if revoking failed.
     */
    @RequiresApi(api = 23)
    public static boolean revokeProvisioning(Context context, PlayerConfiguration configuration) {
        MediaLog.logExit(String.format(Locale.US, "context: %s, playerConfiguration: %s", context, configuration));
        try {
            // The configuration is applied before the licenses are cleared. Any exception in
            // either step is logged and gives false.
            IbisPlayer.unprovisionDrm(context, configuration);
            final OfflineLicenseManager manager = new OfflineLicenseManager(context);
            manager.clearLicenses();
        } catch (Exception e) {
            MediaLog.e(TAG, "revoke provisioning failed.", e);
            MediaLog.logEnter(String.format(Locale.US, "false"));
            return false;
        }
        MediaLog.logEnter(String.format(Locale.US, "true"));
        return true;
    }

    /**
     * Resets the MediaPlayer to its uninitialized state. After calling
     * this method, you will have to initialize it again by setting the
     * data source and calling prepareAsync().
     */
    public void reset() {
        MediaLog.logExit("");
        if (ibisPlayer != null) {
            ibisPlayer.reset();
        }
        if (clientAds != null) {
            clientAds.reset();
        }
        if(serverAds != null) {
            serverAds.release();
        }
        // Unlike release, reset keeps the timer, so a later setDataSource can start a new loader.
        // Pending events are removed so that callbacks queued before the reset are not delivered
        // afterwards.
        applyPlayingState(false);
        cancelSubtitleTask();
        textTrackCount = 0;
        audioTrackCount = 0;
        videoTrackCount = 0;
        if (eventHandler != null) {
            eventHandler.removeCallbacksAndMessages(null);
        }
        clearAlertView();
        MediaLog.logEnter("<void>");
    }

    /**
     * Sets the data source (file-path or http URL) to use.
     *
     * @param context Android application context.
     * @param uri path of the file, or the http URL
     */
    public void setDataSource(Context context, Uri uri) {
        MediaLog.logExit(String.format(Locale.US, "context: %s, uri: %s", context, uri));
        setDataSource(context, uri, null);
        MediaLog.logEnter("<void>");
    }

    /*
     * Sets the data source as a content Uri.
     *
     * @param context the Context to use when resolving the Uri
     * @param uri the Content URI of the data you want to play
     * @param headers the headers to be sent together with the request for the data
     */
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        if (uri == null) {
            throw new IllegalArgumentException("uri is null.");
        }
        MediaLog.logExit(String.format(Locale.US, "context: %s, uri: %s, headers: %s", context, uri.toString(), headers != null ? headers.toString() : null));
        checkState();

        // Config is initialized with the new context before the player is attached. The subtitle
        // loader is started here so that getTrackInfo works once the source is prepared.
        Config.initUserAgent(context);
        scheduleSubtitleTask();
        this.context = context;
        ibisPlayer.setDataSourceWithHeaders(context, uri.toString(), headers);
        MediaLog.logEnter("<void>");
    }

    private void initIbisPlayer() {
        ibisPlayer = new IbisPlayer(eventHandler);

        ibisPlayer.setVideoListener(new IbisPlayer.VideoListener() {
            @Override
            public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                           float pixelWidthHeightRatio) {
            }

            @Override
            public void onRenderedFirstFrame() {
            }
        });
        ibisPlayer.setAudioListener(new AudioRendererEventListener() {
        });
        ibisPlayer.setTextOutput(new VideoRendererEventListener() {
        });
        ibisPlayer.setCueOutput(new TextOutput() {
            @Override
            public void onCues(List list) {

            }

            @Override
            public void onCues(CueGroup cues) {
                // Cues are forwarded as event 98 so the cues listener runs on the event handler's
                // thread. The plain List overload is ignored.
                dispatchEventWithPayload(MediaPlayer.this, 98, 0, 0, cues.cues);
            }
        });

        ibisPlayer.setMetadataOutput(new MetadataOutput() {
            @Override
            public void onMetadata(Metadata metadata) {

            }
        });
    }

    /**
     * Prepares the player for playback, asynchronously.
     *
     * @throws IllegalStateException if it is called in an invalid state
     */
    public void prepareAsync() {
        MediaLog.logExit("");
        // -1 is passed when the caller gives no start time.
        prepareAsync(-1, null);
        MediaLog.logEnter("<void>");
    }

    /**
     * Prepares the player for playback, asynchronously.
     *
     * @param startTimeSeconds the start time where the source should play.
     */
    public void prepareAsync(int startTimeSeconds) {
        MediaLog.logExit(String.format(Locale.US, "startTime: %s", startTimeSeconds));
        prepareAsync(startTimeSeconds, null);
        MediaLog.logEnter("<void>");
    }

    /**
     * Prepares the player for playback, asynchronously.
     *
     * @param configuration to customize playback configuration
     */
    public void prepareAsync(PlayerConfiguration configuration) {
        MediaLog.logExit(String.format(Locale.US, "playerConfiguration: %s", configuration));
        prepareAsync(-1, configuration);
        MediaLog.logEnter("<void>");
    }

    /**
     * Prepares the player for playback, asynchronously.
     *
     * @param configuration to customize playback configuration
     */
    public void prepareAsync(int startTimeSeconds, PlayerConfiguration configuration) {
        MediaLog.logExit(String.format(Locale.US, "startTime: %s, playerConfiguration: %s", startTimeSeconds, configuration));
        checkState();
        showAlertView();
        ibisPlayer.setConfiguration(configuration);
        // With server ads the start time is ignored and preparation is left to waitForPreparation.
        // The repeat mode is applied only on the plain path.
        if (serverAds != null) {
            ibisPlayer.waitForPreparation(true);
        } else {
            ibisPlayer.prepareAt(startTimeSeconds, true);
            ibisPlayer.setRepeatMode();
        }
        MediaLog.logEnter("<void>");
    }

    private void showAlertView() {
        // The overlay is built only when setAlertView supplied a container and a context is known,
        // from setDataSource or setMediaServerAds. Otherwise alertView is cleared, and QoE alert
        // messages then show nothing. The view is created and added on the main thread under lock,
        // so a QoE message sees either no view or one already in the container. It starts
        // INVISIBLE until an alert is shown.
        if (alertContainer != null && context != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        alertView = new OnScreenAlertView(context);
                        alertView.setLayoutParams(new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                        alertContainer.addView(alertView);
                        alertView.setVisibility(View.INVISIBLE);
                    }
                }
            });
        } else {
            alertView = null;
        }
    }

    /**
     * Starts or resumes playback.
     *
     * @throws IllegalStateException if it is called in an invalid state
     */
    public void start() {
        MediaLog.logExit("");
        checkState();
        // The playing state is set before the player call.
        applyPlayingState(true);
        ibisPlayer.start();
        MediaLog.logEnter("<void>");
    }

    /**
     * Prepares the player for playback.
     *
     * @throws IllegalStateException if it is called in an invalid state
     */
    public void prepare() {
        MediaLog.logExit("");
        checkState();
        showAlertView();
        if (serverAds != null) {
            ibisPlayer.waitForPreparation(false);
        } else {
            ibisPlayer.prepareAt(-1, false);
            ibisPlayer.setRepeatMode();
        }
        MediaLog.logEnter("<void>");
    }

    /**
     * Pauses playback.
     *
     * @throws IllegalStateException if it is called in an invalid state
     */
    public void pause() {
        MediaLog.logExit("");
        checkState();
        applyPlayingState(false);
        ibisPlayer.pause();
        MediaLog.logEnter("<void>");
    }

    /**
     * Stops playback.
     *
     * @throws IllegalStateException if the internal player engine has not been
     *                               initialized.
     */
    public void stop() {
        MediaLog.logExit("");
        checkState();
        applyPlayingState(false);
        ibisPlayer.stop();
        MediaLog.logEnter("<void>");
    }

    @Override
    public void finalize() {
    }

    /**
     * Seeks to specified time position.
     *
     * @param msec the offset in milliseconds from the start to seek to
     * @throws IllegalStateException if the internal player engine has not been
     *                               initialized
     */
    public void seekTo(int msec) {
        MediaLog.logExit(String.format(Locale.US, "msec: %s", msec));
        checkState();
        ibisPlayer.seekTo(msec, false);
        MediaLog.logEnter("<void>");
    }

    /**
     * Sets the player to be looping or non-looping.
     *
     * @param looping whether to loop or not
     */
    public void setLooping(boolean looping) {
        MediaLog.logExit(String.format("looping: %s", looping));
        if (ibisPlayer != null) {
            this.ibisPlayer.setPlayWhenReady(looping);
        }
        MediaLog.logEnter("<void>");
    }

    /**
     * Register a callback to be invoked when the end of a media source
     * has been reached during playback.
     *
     * @param listener the callback that will be invoked
     */
    public void setOnCompletionListener(OnCompletionListener listener) {
        MediaLog.logExit(String.format(Locale.US, "listener: %s", listener));
        completionListener = listener;
        MediaLog.logEnter("<void>");
    }

    /**
     * Register a callback to be invoked when the buffering status changes.
     *
     * @param listener the callback that will be invoked
     */
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        MediaLog.logExit(String.format(Locale.US, "listener: %s", listener));
        bufferingListener = listener;
        MediaLog.logEnter("");
    }

    /**
     * Register a callback to be invoked when a seek operation has completed.
     *
     * @param listener the callback that will be run
     */
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        MediaLog.logExit(String.format(Locale.US, "listener: %s", listener));
        seekListener = listener;
        MediaLog.logEnter("<void>");
    }


    /**
     * Register a callback to be invoked when the video size is known or updated.
     *
     * @param listener the callback that will be run
     */
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        MediaLog.logExit(String.format(Locale.US, "listener: %s", listener));
        videoSizeListener = listener;
        MediaLog.logEnter("<void>");
    }

    /**
     * Register a callback to be invoked when the media source is ready for playback.
     *
     * @param listener the callback that will be run.
     */
    public void setOnPreparedListener(OnPreparedListener listener) {
        MediaLog.logExit(String.format(Locale.US, "listener: %s", listener));
        preparedListener = listener;
        MediaLog.logEnter("<void>");
    }

    /**
     * Sets an optional keep screen on during playback.
     */
    public void setScreenOnWhilePlaying(boolean screenOn) {
        MediaLog.logExit(String.format(Locale.US, "screenOn: %s", screenOn));
        // Only a change of value touches the surface holder.
        if (this.screenOn != screenOn) {
            this.screenOn = screenOn;
            updateKeepScreenOn();
        }
        MediaLog.logEnter("<void>");
    }

    /**
     * Marks the content as HDR content or not.
     *
     * @param isHdr whether the content is HDR
     */
    public void setHdrContent(boolean isHdr) {
        MediaLog.logExit(String.format(Locale.US, "isHdrContent: %s", isHdr));
        if (this.ibisPlayer == null) {
            return;
        }
        ibisPlayer.setHdrContent(isHdr);
        MediaLog.logEnter("<void>");
    }

    /**
     * Sets the read timeout of http data sources.
     *
     * @param timeout read timeout in milliseconds, a negative value selects 8000.
     */
    public void setHttpDataSourceReadTimeout(int timeout) {
        MediaLog.logExit(String.format(Locale.US, "httpDataSourceReadTimeout: %s", timeout));
        // Only negative values are replaced by 8000; zero is passed through as given.
        if (timeout < 0) {
            timeout = 8000;
        }
        this.ibisPlayer.setReadTimeout(timeout);
        MediaLog.logEnter("<void>");
    }

    /**
     * Sets the connect timeout of http data sources.
     *
     * @param timeout connect timeout in milliseconds, a negative value selects 8000.
     */
    public void setHttpDataConnectTimeout(int timeout) {
        MediaLog.logExit(String.format(Locale.US, "httpDataSourceConnectTimeout: %s", timeout));
        // Same rule as the read timeout: negatives become 8000, and zero stays.
        if (timeout < 0) {
            timeout = 8000;
        }
        this.ibisPlayer.setConnectTimeout(timeout);
        MediaLog.logEnter("<void>");
    }

    /**
     * Register a callback to be invoked when an error happens
     * during an asynchronous operation.
     *
     * @param listener the callback that will be run
     */
    public void setOnErrorListener(OnErrorListener listener)
    {
        MediaLog.logExit(String.format(Locale.US, "listener: %s", listener));
        errorListener = listener;
        MediaLog.logEnter("<void>");
    }

    /**
     * Add an external timed text source through file path or URL.
     * TTML and WebVTT sources are handed to the player, SubRip and NTTML
     * sources are loaded from a local file.
     *
     * @param path is a URL or file path
     * @param mimeType is a MIME type
     */
    public void addTimedTextSource(String path, String mimeType) {
        MediaLog.logExit(String.format(Locale.US, "path: %s, mimeType: %s", path, mimeType));
        checkState();

        // TTML and WebVTT go straight to the player, so they show up among the player's own tracks
        // and not in the loader's track list. This path returns before the loader is touched.
        if (MEDIA_MIMETYPE_TEXT_TTML.equals(mimeType) || "text/vtt".equals(mimeType)) {
            ibisPlayer.setDataSourceWithMime(path, mimeType);
            return;
        }
        ibisPlayer.enableTimedText();

        if (!isTimedTextMimeSupported(mimeType)) {
            throw new IllegalArgumentException("Illegal mimeType for timed text source: " + mimeType);
        }

        Uri uri = Uri.parse(path);
        String scheme = uri.getScheme();
        // Only local sources are accepted here: no scheme, an empty scheme, or "file" in any case.
        // Any other scheme throws IllegalArgumentException.
        if (scheme == null || scheme.length() == 0 || scheme.toLowerCase(Locale.US).equals("file")) {
            //Ok
        }
        else {
            throw new IllegalArgumentException("invalid path " + path);
        }

        scheduleSubtitleTask();
        // Loading happens on the next timer tick, within about 100 ms. Failures come back as info
        // events, not as exceptions from this call.
        subtitleLoader.addSource(uri, mimeType);
        MediaLog.logEnter("<void>");
    }

    /**
     * Add an external timed text source through {@link Uri}.
     * TTML and WebVTT sources are handed to the player, SubRip and NTTML
     * sources are loaded by the media player.
     *
     * @param context Android application context
     * @param uri is a Uri object
     * @param mimeType is a MIME type
     */
    public void addTimedTextSource(Context context, Uri uri, String mimeType) {
        MediaLog.logExit(String.format(Locale.US, "context: %s, uri: %s, mimeType: %s", context, uri, mimeType));
        checkState();

        // This overload does no scheme check. loadSubtitle accepts file, http and https, and other
        // schemes fail later as MEDIA_INFO_TIMEDTEXT_ERROR.
        if (MEDIA_MIMETYPE_TEXT_TTML.equals(mimeType) || "text/vtt".equals(mimeType)) {
            ibisPlayer.addExternalSource(uri, mimeType, null);
            return;
        }

        ibisPlayer.enableTimedText();

        if (!isTimedTextMimeSupported(mimeType)) {
            throw new IllegalArgumentException("Illegal mimeType for timed text source: " + mimeType);
        }

        scheduleSubtitleTask();

        // subtitleIndex is the internal text track count from the last prepared event. When it is
        // 0, the loader selects the first external subtitle by itself once a source has loaded.
        // Otherwise nothing is selected until selectTrack is called. The path-based overload
        // leaves the earlier value in place.
        subtitleLoader.setSubtitleIndex(textTrackCount);
        subtitleLoader.addSource(uri, mimeType);
        MediaLog.logEnter("");
    }

    /**
     * Only SubRip and NTTML pass. A null type is rejected.
     */
    private static boolean isTimedTextMimeSupported(String mimeType) {
        return mimeType != null && (mimeType.equals(MEDIA_MIMETYPE_TEXT_SUBRIP) || mimeType.equals(MEDIA_MIMETYPE_TEXT_NTTML));
    }

    /**
     * Get the Playready media drm agent for direct access.
     *
     * @param context Android app context
     */
    @Nullable
    public static PlayReadyAgent getPlayReadyAgent(@NonNull final Context context) throws IOException {
        MediaLog.logExit(String.format(Locale.US, "context: %s", context));
        MediaLog.logEnter(String.format(Locale.US, "%s", PlayReadyAgent.getInstance(context)));
        return PlayReadyAgent.getInstance(context);
    }

    public static void acquireLicense(final Context context, UUID notifier, String mediaUrl, String licenseUrl,
                                       String token, String usrReserved,
                                       OnLicenseAcquiredListener listener, @Nullable PlayerConfiguration configuration, NativePlugin jsPlugin) {
        MediaLog.logExit(String.format(Locale.US, "context: %s, uuid: %s, contentUri: %s, licenseUrl: %s, licenseHeaders: %s, customData: %s, listener: %s, configuration: %s, jsPlugin: %s", context, notifier, mediaUrl, licenseUrl, token, usrReserved, listener, configuration, jsPlugin));
        // Listener results are posted on the calling thread's looper, or the main looper if the
        // caller has none.
        Looper looper = Looper.myLooper();
        if (looper == null) {
            looper = Looper.getMainLooper();
        }
        if (looper == null) {
            throw new IllegalStateException("No looper thread");
        }

        Handler callbackHandler = new Handler(looper);

        // A null configuration is replaced by a default one before the manager starts.
        if (configuration == null) {
            configuration = new PlayerConfiguration();
        }

        AcquireLicenseManager manager = new AcquireLicenseManager(context, notifier, mediaUrl, licenseUrl, token, usrReserved, listener, callbackHandler, configuration, jsPlugin);
        manager.start();
        MediaLog.logEnter("<void>");
    }

    /**
     * Class for MediaPlayer to return each audio/video/subtitle track's information.
     */
    public static class TrackInfo {

        /**
         * Unknown track type.
         */
        public static final int MEDIA_TRACK_TYPE_UNKNOWN = 0;

        /**
         * Video track type.
         */
        public static final int MEDIA_TRACK_TYPE_VIDEO = 1;

        /**
         * Audio track type.
         */
        public static final int MEDIA_TRACK_TYPE_AUDIO = 2;

        /**
         * Timed text track type.
         */
        public static final int MEDIA_TRACK_TYPE_TIMEDTEXT = 3;
        /**
         * Return the channel count.
         * Represent the number of audio channels in the source for audio tracks.
         *
         * @return channel count.
         */
        public int getChannelCount() {
            MediaLog.logExit("");
            MediaLog.logEnter(String.format(Locale.US, "%s", channelCount));
            return this.channelCount;
        }
        /**
         * Return the language of the track.
         *
         * @return a language code.
         */
        public String getLanguage() {
            MediaLog.logExit("");
            MediaLog.logEnter(String.format(Locale.US, "%s", mLanguage));
            return mLanguage;
        }

        /**
         * Return the mime type.
         *
         * @return a MIME type (e.g. "video/mp4", "audio/mp4a" etc... ).
         */
        public String getMimeType() {
            MediaLog.logExit("");
            MediaLog.logEnter(String.format(Locale.US, "%s", mMime));
            return mMime;
        }

        public String getName() {
            MediaLog.logExit("");
            MediaLog.logEnter(String.format(Locale.US, "%s", mName));
            return mName;
        }


        /**
         * Return the available representations of the track.
         *
         * @return an array of available representations.
         */
        public TrackRepresentation[] getRepresentations() {
            MediaLog.logExit("");
            MediaLog.logEnter(String.format(Locale.US, "%s", new Object[]{representations}));
            return representations;
        }
        /**
         * Return the type of the track.
         *
         * @return one of the MEDIA_TRACK_TYPE_* values.
         */
        public int getTrackType() {
            MediaLog.logExit("");
            MediaLog.logEnter(String.format(Locale.US, "%s", mTrackType));
            return mTrackType;
        }

        @Override
        public String toString() {
            MediaLog.logExit("");
            String trackType = "unknown";
            switch (mTrackType) {
                case MEDIA_TRACK_TYPE_VIDEO:
                    trackType = "video";
                    break;
                case MEDIA_TRACK_TYPE_AUDIO:
                    trackType = "audio";
                    break;
                case MEDIA_TRACK_TYPE_TIMEDTEXT:
                    trackType = "timedtext";
                    break;

                case MEDIA_TRACK_TYPE_UNKNOWN:
                    break;
                default:
                    trackType += "(" + mTrackType + ")";
                    break;
            }
            Object[] objs = new Object[1];
            objs[0] = "TrackInfo(" + "type=" + trackType + ",mime=" + mMime + ",lang=" + mLanguage;
            MediaLog.logEnter(String.format(Locale.US, "%s", objs));
            return "TrackInfo(" + "type=" + trackType + ",mime=" + mMime + ",lang=" + mLanguage;
        }

        /* Renderer and track index in the underlying player. */
        private final int mRendererIndex;
        private final int mTrackIndex;
        String mName;
        final String mLanguage;
        String mMime;
        final int mTrackType;
        final int channelCount;
        final TrackRepresentation[] representations;

        private TrackInfo(int rendererIndex, int trackIndex, int trackType, String mime, String language, String name, int channelCount, int[] bitrates, int[] widths, int[] heights) {
            mRendererIndex=rendererIndex;
            mTrackIndex = trackIndex;
            mTrackType = trackType;
            mMime = mime;
            mName = (name == null ) ? "unknown" : name;
            mLanguage = language;
            // widths and heights must be at least as long as bitrates. Null bitrates give an empty
            // representation array.
            if (bitrates != null) {
                representations = new TrackRepresentation[bitrates.length];
                for (int ix = 0; ix < bitrates.length; ++ix){
                    representations[ix] = new TrackRepresentation(bitrates[ix], widths[ix], heights[ix]);
                }
            } else {
                representations = new TrackRepresentation[0];
            }
            this.channelCount = channelCount;
        }
    }

    /**
     * Representation of one track's characteristics: bitrate and resolution.
     */
    public static class TrackRepresentation {
        private final int bitrate;
        private final int width;
        private final int height;

        public TrackRepresentation(int bitrate, int width, int height) {
            MediaLog.logExit(String.format(Locale.US, "bitrate: %s, width: %s, height: %s", bitrate, width, height));
            this.bitrate = bitrate;
            this.width = width;
            this.height = height;
            MediaLog.logEnter("<void>");
        }

        /**
         * Return the bit rate.
         *
         * @return bit rate in bits per second.
         */
        public int getBitrate() {
            MediaLog.logExit("");
            MediaLog.logEnter(String.format(Locale.US, "%s", bitrate));
            return bitrate;
        }

        /**
         * Return the height of the video resolution in pixels.
         */
        public int getHeight() {
            MediaLog.logExit("");
            MediaLog.logEnter(String.format(Locale.US, "%s", height));
            return height;
        }

        /**
         * Return the width of the video resolution in pixels.
         */
        public int getWidth() {
            MediaLog.logExit("");
            MediaLog.logEnter(String.format(Locale.US, "%s", width));
            return width;
        }
    }

    public interface OnInfoListener {
        /**
         * Called to indicate an info or a warning.
         *
         * @param mp    the {@code MediaPlayer} the info pertains to.
         * @param event the info type.
         * @param extra an extra code, specific to the info.
         */
        @Deprecated
        boolean onInfo(MediaPlayer mp, int event, int extra);

        boolean onInfo(MediaPlayer mp, int event, int extra, Object obj);
    }

    public interface OnLicenseAcquiredListener {
        /**
         * Called to indicate that license acquisition is completed.
         */
        void onLicenseAcquired(int result, HttpResponse response, Throwable throwable);

        class HttpResponse {

            public final int statusCode;

            @NonNull
            public final Map<String, List<String>> headers;

            @NonNull
            public final byte[] body;

            /**
             * Creates HTTP response for a particular status code
             *
             * @param statusCode the status code of the response
             * @param body       body content for the response (can be null if no body was received)
             */
            public HttpResponse(int statusCode, Map headers, byte[] body) {
                this.statusCode = statusCode;
                // Copies keep the response apart from the caller's map and array. Null headers or
                // body become empty values, so the @NonNull fields always hold something.
                this.headers = headers != null ? new HashMap<>(headers) : new HashMap<>();
                this.body = body != null ? body.clone() : new byte[0];
            }
        }

    }

    public interface OnQoEAlertListener {
        /**
         * Called to indicate a quality of experience alert.
         */
        void onQoEAlert(
                MediaPlayer mp,
                String jsonMessage);
    }
    /**
     * Interface definition of a callback to be invoked when a
     * media source is ready for playback.
     */
    public interface OnPreparedListener {
        /**
         * Called when the media file is ready for playback.
         *
         * @param mp the MediaPlayer that is ready for playback
         */
        void onPrepared(MediaPlayer mp);
    }

    /**
     * Interface definition for a callback to be invoked when playback of
     * a media source has completed.
     */
    public interface OnCompletionListener {
        /**
         * Called when the end of a media source has been reached
         * during playback.
         *
         * @param mp the MediaPlayer that reached the end of the file
         */
        void onCompletion(MediaPlayer mp);
    }

    /**
     * Interface definition for a callback to be invoked indicating buffering status of
     * a media resource being streamed over the network.
     */
    public interface OnBufferingUpdateListener {
        /**
         * Called to update status in buffering a media stream.
         *
         * @param mp      the MediaPlayer the update pertains to
         * @param percent the percentage (0-100) of the content
         *                that has been buffered or played thus far
         */
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    /**
     * Interface definition of a callback to be invoked indicating
     * the completion of a seek operation.
     */
    public interface OnSeekCompleteListener {
        /**
         * Called to indicate the completion of a seek operation.
         *
         * @param mp the MediaPlayer that issued the seek operation
         */

        void onSeekComplete(MediaPlayer mp);
    }
    /**
     * Interface definition of a callback to be invoked when the
     * video size is first known or updated
     */
    public interface OnVideoSizeChangedListener {
        /**
         * Called to indicate the video size
         *
         * @param mp     the MediaPlayer associated with this callback
         * @param width  the width of the video
         * @param height the height of the video
         */
        void onVideoSizeChanged(MediaPlayer mp, int width, int height);
    }

    /**
     * Interface definition of a callback to be invoked when
     * a timed text is present for rendering
     */
    public interface OnTimedTextListener
    {
        /**
         * Called to indicate an available timed text
         *
         * @param mp      the MediaPlayer associated with this callback
         * @param text    the timed text sent by the mediaplayer
         *
         * @see TimedText
         */
         void onTimedText(MediaPlayer mp, TimedText text);
    }

    /**
     * Interface definition of a callback to be invoked when cues
     * are first known or updated
     */
    public interface OnTimedTextCuesListener {
        /**
         * Called to indicate the cues are available to render
         *
         * @param mp the MediaPlayer associated with this callback
         * @param cues the cues that need to be rendered
         */
        void onTimedTextCues(MediaPlayer mp, List<Cue> cues);
    }

    /**
     * A TimerTask run every 100 ms on the Timer's thread. It loads external SubRip and NTTML
     * sources and posts the matching cue text as timed text events. All of its state is guarded by
     * its own monitor.
     */
    public class SubtitleLoader extends TimerTask {
        public class TimedTextSource {
            final Uri uri;
            final String mimeType;
            final String language;

            public TimedTextSource(Uri uri, String mimeType, String language) {
                this.uri = uri;
                this.mimeType = mimeType;
                this.language = language;
            }
        }

        public class SubtitleTrack {
            private final TrackInfo trackInfo;
            private final Subtitle subtitle;
            private final int index;
            private boolean selected = false;
            private String lastText = null;

            public SubtitleTrack(TrackInfo track, Subtitle subtitle, int index) {
                this.trackInfo = track;
                this.subtitle = subtitle;
                this.index = index;
            }
        }

        /**
         * state starts at STOP and only selectSubtitleTrack sets CHANGED.
         */
        private static final int STOP = 0;
        private static final int CHANGED = 2;

        private int state = STOP;
        private List<TimedTextSource> pendingSources = new ArrayList<>();
        private List<SubtitleTrack> tracks = new ArrayList<>();
        private int subtitleIndex;

        public synchronized void setSubtitleIndex(int index) {
            subtitleIndex = index;
        }

        public synchronized void selectSubtitleTrack(int index, boolean select) {
            for (int ix = 0; ix < tracks.size(); ++ix) {
                SubtitleTrack track = tracks.get(ix);
                if (ix == index) {
                    track.selected = select;
                    if (!select) {
                        // Clearing lastText on deselect makes a later reselect resend the current
                        // cue instead of waiting for the next one.
                        track.lastText = null;
                    }
                }
                else {
                    track.lastText = null;
                    track.selected = false;
                }
            }
            state = CHANGED;
        }

        public synchronized void addSource(Uri uri, String mimeType) {
            pendingSources.add(new TimedTextSource(uri, mimeType, null));
        }

        @Override
        public void run() {
            synchronized (this) {
                boolean changed = false;
                // Loading runs on the timer thread while holding the loader's monitor. addSource,
                // selectSubtitleTrack and getTrackList block until all pending sources are loaded,
                // including slow HTTP fetches.
                for (TimedTextSource src : pendingSources) {
                    try {
                        Subtitle subtitle = loadSubtitle(src.uri, src.mimeType);
                        if (subtitle != null) {
                            addTrack(src, subtitle);
                            changed = true;
                        }
                        else {
                            dispatchEventWithPayload(MediaPlayer.this, 200, MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE, 0, null);
                        }
                    }
                    catch (Exception e) {
                        MediaLog.w(TAG, "failed to load timed text: " + e, e);
                        String path = src.uri.toString();
                        if(e instanceof SocketTimeoutException){
                            dispatchEventWithPayload(MediaPlayer.this, 200, MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT, toErrorCode(e), path);
                        }
                        else {
                            dispatchEventWithPayload(MediaPlayer.this, 200, MediaPlayer.MEDIA_INFO_TIMEDTEXT_ERROR, toErrorCode(e), path);
                        }
                    }
                }
                // Sources are dropped after one attempt whether they loaded or failed. A failed
                // source is not retried; it has to be added again.
                pendingSources.clear();

                if (changed) {
                    // Auto-selection happens only when there are no internal text tracks, so that
                    // an internal selection is not overridden. It also happens on every later load
                    // that adds tracks, so track 0 is reselected each time.
                    if (subtitleIndex == 0) {
                        List<TrackInfo> list = getTrackList();
                        if (list != null && list.size() > 0) {
                            selectSubtitleTrack(0, true);
                        }
                    }

                    dispatchEvent(MediaPlayer.this, 200, MediaPlayer.MEDIA_INFO_TIMEDTEXT_TRACK_CHANGED);
                }
            }

            // Without a timed text listener the loader still loads sources but skips rendering.
            if (MediaPlayer.this.timedTextListener == null) {
                return;
            }

            try {
                long pos = getCurrentPosition();

                synchronized (this) {
                    // Text is dispatched only after selectSubtitleTrack has set state to CHANGED.
                    // Before any selection, or with no tracks, nothing is sent.
                    if (state == CHANGED && tracks.size() > 0) {
                        for (int ix = 0; ix < tracks.size(); ++ix) {
                            SubtitleTrack track = tracks.get(ix);
                            if (track.selected == false) {
                                continue;
                            }
                            TimeRange range = track.subtitle.findRange(0, pos);
                            String color = track.subtitle.getColor();
                            if (range != null) {
                                String text = range.getLabel();
                                // A cue is posted only when its label differs from the last one
                                // sent for that track. This keeps the 100 ms tick from reposting
                                // the same text. When no range matches, nothing is sent and the
                                // listener keeps the previous text.
                                if (isMimeChanged(text, track.lastText)) {
                                    TimedText timedText = new TimedText(text, range.getStartMs(), range.getEndMs(), color);
                                    dispatchEventWithPayload(MediaPlayer.this, 99, 0, 0, timedText);
                                    track.lastText = text;
                                }
                            }
                        }
                    }
                }
            } catch (IllegalStateException e) {
                // getCurrentPosition can throw while the player is being torn down. The tick is
                // skipped and the timer keeps running.
                MediaLog.w(TAG, "getCurrentPosition throws " + e.toString());
            }
        }

        /**
         * Returns a copy taken under the monitor, so callers can iterate it while the timer thread
         * adds tracks.
         */
        public List<TrackInfo> getTrackList() {
            List<TrackInfo> result = new ArrayList<>();
            if (tracks != null) {
                synchronized (this) {
                    for (int ix = 0; ix < tracks.size(); ++ix) {
                        result.add(tracks.get(ix).trackInfo);
                    }
                }
            }
            return result;
        }

        private void addTrack(TimedTextSource src, Subtitle subtitle) {
            String[] langs = subtitle.getLanguages();
            for (int ix = 0; ix < langs.length; ++ix) {
                int trackType = TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT;
                String mime = src.mimeType;
                String lang = src.language;
                if (TextUtils.isEmpty(lang)) {
                    lang = langs[ix];
                }
                String name = lang;

                // Each language in the file becomes its own track. Renderer index -1 marks it as
                // external, with one representation of bitrate 0 and unknown size. ix restarts at
                // 0 for every source, so selection goes by position in tracks, not by this index.
                TrackInfo track = new TrackInfo(-1, ix, trackType,mime, lang, name, -1, new int[]{0}, new int[]{-1}, new int[]{-1});
                SubtitleTrack srcTrack = new SubtitleTrack(track, subtitle, ix);
                tracks.add(srcTrack);
            }
        }

        /**
         * Subtitle loader.
         * It may block.
         */
        private Subtitle loadSubtitle(Uri uri, String mimeTypeHint) throws IOException {
            String mime = mimeTypeHint;

            byte[] data = null;
            String scheme = uri.getScheme();
            // Scheme matching here is case-sensitive. Any scheme other than file, http or https
            // leaves data null and ends in the IOException below.
            if (scheme == null || scheme.equals("file")) {
                data = DataLoader.loadBytes(uri);
            }
            else if (scheme.equals("http") || scheme.equals("https")) {
                DataLoader.Response response = DataLoader.openResponse(uri);
                // Only 2xx statuses pass. Example: 204 / 100 = 2 is accepted, while 404 / 100 = 4
                // throws.
                int statusType = response.getStatusCode() / 100;
                if (statusType != 2) {
                    throw new IOException("HTTP error " + response.getStatusCode());
                }
                // A Content-Type header from the server replaces the caller's MIME hint.
                String[] values = response.getHeaderValues("Content-Type");
                if (values.length > 0) {
                    mime = values[0];
                }
                data = response.getData();
            }

            if (data == null) {
                throw new IOException("path not found" + uri.toString());
            }

            Subtitle.Options opt = new Subtitle.Options();
            if (mime != null) {
                Subtitle.Format fmt = Subtitle.Format.fromMimeType(mime);
                // An unknown MIME type falls back to auto-detection instead of failing.
                if (fmt == Subtitle.Format.INVALID) {
                    fmt = Subtitle.Format.AUTO_DETECT;
                }
                opt.format = fmt;
            }

            Subtitle subtitle = new Subtitle(data, opt);
            // A null result is reported by run as MEDIA_INFO_UNSUPPORTED_SUBTITLE, not as an
            // error.
            if (!subtitle.isValid()) {
                // the parser cannot parse the data
                return null;
            }
            return subtitle;
        }

        /**
         * Rethrows the exception to map it by type. MalformedURLException and UnknownHostException
         * are subclasses of IOException, so they must stay above it. A SocketTimeoutException maps
         * to MEDIA_ERROR_IO. Any other type gives Integer.MIN_VALUE.
         */
        private int toErrorCode(Exception e) {
            int errorCode = Integer.MIN_VALUE;
            try {
                // Only the first matching catch runs, so subclasses must come before IOException.
                throw e;
            }
            catch (MalformedURLException ex) {
                errorCode = MEDIA_ERROR_MALFORMED;
            }
            catch (UnknownHostException ex) {
                errorCode = -1002;
            }
            catch (IOException ex) {
                errorCode = MEDIA_ERROR_IO;
            }
            catch (IllegalArgumentException ex) {
                errorCode = MEDIA_ERROR_MALFORMED;
            }
            catch (Exception ex) {
            }
            return errorCode;
        }

        /**
         * A null-safe inequality test. Two nulls count as unchanged, and null against any string
         * counts as changed.
         */
        private boolean isMimeChanged(String newVal, String oldVal) {
            if (newVal == null && oldVal == null) {
                return false;
            }
            if (newVal == null && oldVal != null || newVal != null && oldVal == null) {
                return true;
            }
            return !newVal.equals(oldVal);
        }
    } //class SubtitleLoader

    /**
     * Posts an event without payload to the event handler.
     */
    private static void dispatchEvent(MediaPlayer mp, int what, int extra) {
        // extra arrives as arg1, with arg2 0 and no payload. For event 200 that means the info
        // code, with extra 0.
        mp.postMessageWithArg(what, extra);
    }

    private static void dispatchEventWithPayload(MediaPlayer mp, int what, int arg1, int arg2, Object obj) {
        mp.sendMessageToHandler(what, arg1, arg2, obj);
    }

    private void postMessageWithArg(int event, int arg1) {
        sendMessageToHandler(event, arg1, 0, null);
    }

    /**
     * obtainMessage reuses pooled messages. The second parameter is delivered as arg1.
     */
    private void sendMessageToHandler(int event, int arg1, int arg2, Object payload) {
        Message message = eventHandler.obtainMessage(event, arg1, arg2, payload);
        eventHandler.sendMessage(message);
    }

    /**
     * Used by the event handler to clear the playing state after completion or an error.
     */
    public static void setPlaying(MediaPlayer mp, boolean playing) {
        mp.applyPlayingState(playing);
    }

    /**
     * Every method that calls this throws IllegalStateException without a player, instead of
     * failing with a null dereference.
     */
    private void checkState() {
        if (ibisPlayer == null) {
            throw new IllegalStateException("Player is in an invalid state.");
        }
    }

    /**
     * Used only for logging; unlisted codes map to "undef".
     */
    private static String infoCodeToString(int event) {
        String code = "undef";
        switch (event) {
            case MEDIA_INFO_UNKNOWN:
                code = "UNKNOWN";
                break;
            case MEDIA_INFO_VIDEO_RENDERING_START:
                code = "VIDEO_RENDERING_START";
                break;
            case MEDIA_INFO_TIMEDTEXT_ERROR:
                code = "TIMEDTEXT_ERROR";
                break;
            case 100000:
                code = "CUSTOM_BASE";
                break;
            case MEDIA_INFO_TIMEDTEXT_TRACK_CHANGED:
                code = "TIMEDTEXT_TRACK_CHANGED";
                break;
            case MEDIA_INFO_VIDEO_TRACK_LAGGING:
                code = "VIDEO_TRACK_LAGGING";
                break;
            case MEDIA_INFO_BUFFERING_START:
                code = "BUFFERING_START";
                break;
            case MEDIA_INFO_BUFFERING_END:
                code = "BUFFERING_END";
                break;
            case 800:
                code = "BAD_INTERLEAVING";
                break;
            case MEDIA_INFO_NOT_SEEKABLE:
                code = "NOT_SEEKABLE";
                break;
            case 802:
                code = "METADATA_UPDATE";
                break;
            case 100103:
                code = "CURRENT_STREAMING_BANDWIDTH";
                break;
            case MEDIA_INFO_CURRENT_PLAYING_BANDWIDTH:
                code = "CURRENT_PLAYING_BANDWIDTH";
                break;
            case MEDIA_INFO_TUNNELED_VIDEO_PLAYBACK_ENABLED:
                code = "TUNNELED_VIDEO_PLAYBACK_ENABLED";
                break;
            case MEDIA_INFO_VIDEO_FRAME_DROP:
                code = "VIDEO_FRAME_DROP";
                break;
            case MEDIA_INFO_VIDEO_BUFFER_OVERFLOW:
                code = "VIDEO_BUFFER_OVERFLOW";
                break;
            case MEDIA_INFO_KEY_CHANGE:
                code = "KEY_CHANGE";
                break;
            case MEDIA_INFO_LOAD_COMPLETE:
                code = "MEDIA_INFO_LOAD_COMPLETE";
                break;
        }
        return code;
    }

}
