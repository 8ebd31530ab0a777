package com.ixvano.android.danimeapp.presentation.player;

import android.app.Activity;
import android.app.Presentation;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.ixvano.android.danimeapp.MyApplication;
import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.activity.CastControlActivity;
import com.ixvano.android.danimeapp.cast.CastUtils;
import com.ixvano.android.danimeapp.cast.CommonSessionListener;
import com.ixvano.android.danimeapp.component.DisplayManager;
import com.ixvano.android.danimeapp.component.MediaController;
import com.ixvano.android.danimeapp.component.VideoView;
import com.ixvano.android.danimeapp.contents.ContentRecord;
import com.ixvano.android.danimeapp.contents.Contents;
import com.ixvano.android.danimeapp.contents.ResumeRecord;
import com.ixvano.android.danimeapp.drm.LicenseManager;
import com.ixvano.android.danimeapp.analytics.AnalyticsTracker;
import com.ixvano.android.danimeapp.analytics.FADispatcher;
import com.ixvano.android.danimeapp.analytics.QualityRateTracker;
import com.ixvano.android.danimeapp.analytics.SettingChangeEvent;
import com.ixvano.android.danimeapp.log.AdditionalLogContainer;
import com.ixvano.android.danimeapp.log.Log;
import com.ixvano.android.danimeapp.network.Network;
import com.ixvano.android.danimeapp.player.IMediaPlayer;
import com.ixvano.android.danimeapp.player.NeoPlayer;
import com.ixvano.android.danimeapp.player.PlaySpeedSetting;
import com.ixvano.android.danimeapp.player.PlaySpeedSettingDefinition;
import com.ixvano.android.danimeapp.player.PlaySpeedSettingDefinitionInt;
import com.ixvano.android.danimeapp.player.PlaySpeedSettingMenuItem;
import com.ixvano.android.danimeapp.player.PlaybackNotifier;
import com.ixvano.android.danimeapp.player.PlayerService;
import com.ixvano.android.danimeapp.player.Playlist;
import com.ixvano.android.danimeapp.player.RemoteControlReceiver;
import com.ixvano.android.danimeapp.player.ResumeManager;
import com.ixvano.android.danimeapp.player.SimultaneousPlaybackChecker;
import com.ixvano.android.danimeapp.player.UpdateInfoManager;
import com.ixvano.android.danimeapp.player.autoskip.AutoSkipConfiguration;
import com.ixvano.android.danimeapp.player.autoskip.AutoSkipInfo;
import com.ixvano.android.danimeapp.player.autoskip.AutoSkipMonitoringOption;
import com.ixvano.android.danimeapp.player.autoskip.AutoSkipMonitoringTimer;
import com.ixvano.android.danimeapp.player.autoskip.AutoSkipMonitoringTimerDelegate;
import com.ixvano.android.danimeapp.player.autoskip.AutoSkipPlayerSetting;
import com.ixvano.android.danimeapp.player.autoskip.CancelEventState;
import com.ixvano.android.danimeapp.player.autoskip.PlayerInformation;
import com.ixvano.android.danimeapp.player.autoskip.SkipChapterPosition;
import com.ixvano.android.danimeapp.player.autoskip.SkipEventState;
import com.ixvano.android.danimeapp.presentation.settings.ContentQuality;
import com.ixvano.android.danimeapp.presentation.settings.QualitySetting;
import com.ixvano.android.danimeapp.presentation.settings.QualitySettingDefinition;
import com.ixvano.android.danimeapp.presentation.settings.QualitySettingMenuItem;
import com.ixvano.android.danimeapp.presentation.settings.SeekTimeSetting;
import com.ixvano.android.danimeapp.presentation.settings.SeekTimeSettingDefinition;
import com.ixvano.android.danimeapp.presentation.settings.SeekTimeSettingMenuItem;
import com.ixvano.android.danimeapp.recommend.AnimeRecommendUpdateDelegate;
import com.ixvano.android.danimeapp.recommend.BookRecommendImageCache;
import com.ixvano.android.danimeapp.recommend.PlaybackEndInformation;
import com.ixvano.android.danimeapp.recommend.animerecommend.AnimeRecommendViewModel;
import com.ixvano.android.danimeapp.recommend.nextanime.AnimeRecommendNextContentViewModel;
import com.ixvano.android.danimeapp.recommend.relatedbook.AnimeRelatedBookViewModel;
import com.ixvano.android.danimeapp.util.ContextUtils;
import com.ixvano.android.danimeapp.util.JSONObjectEx;
import com.ixvano.android.danimeapp.util.MiscUtils;
import com.ixvano.android.danimeapp.util.OcspUtils;
import com.ixvano.android.danimeapp.util.PreferenceHelper;

import ini.dcm.mediaplayer.MediaPlayer;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AlertInfo;
import unnamed.AnalyticsEvent;
import unnamed.ErrorCategory;
import unnamed.ErrorDomain;
import unnamed.ErrorMessage;
import unnamed.ErrorReason;
import unnamed.PipBlacklist;
import unnamed.ReviewPrompter;
import unnamed.ScreenOrigin;
import unnamed.ServiceStarter;

/**
 * メイン機能Presenterクラス。
 * メイン機能全般の操作・発動を行うクラス。
 */
public class PlayerPresenter implements PlayerContract.Presenter, AudioManager.OnAudioFocusChangeListener,
        CastStateListener, IMediaPlayer.OnVideoSizeChangedListener, IMediaPlayer.OnPreparedListener,
        IMediaPlayer.OnSeekCompleteListener, IMediaPlayer.OnChangeStateListener,
        IMediaPlayer.OnBufferingUpdateListener, IMediaPlayer.OnErrorListener, IMediaPlayer.OnCompletionListener,
        IMediaPlayer.OnInfoListener, AnimeRecommendUpdateDelegate, PlayerInformation,
        AutoSkipMonitoringTimerDelegate {

    /**
     * Message code for mSeekHandler. seekToDelayed removes any pending message with this code
     * before posting a new one, so only the last target of a burst of seek presses is applied.
     */
    private static final int COMMAND_SET_SEEK_POINT = 3;
    /**
     * Upper bound on failed surface checks in checkValidSurfaceView. With the 100 ms wait below,
     * the poll gives up after 31 failed checks and 30 waits, about three seconds, and shows error
     * 100-3.
     */
    private static final int VALID_VIEW_RETRY_MAX_COUNT = 30;
    private static final int VALID_VIEW_WAIT_TIME = 100;
    /**
     * Suffixes appended to STATUS_ERR_ENVIRONMENT with a dash to form codes shown to the user. An
     * invalid surface gives "100-3" and a player that cannot be built gives "100-2"; onPreCreate
     * writes the rooted-device case as a literal "1".
     */
    private static final String ERR_EXT_SURFACE_VIEW_INVALID = "3";
    private static final String ERR_EXT_MPD_URL_INVALID = "2";
    private static final String ERR_EXT_PIP_UNSUPPORTED = "4";
    /**
     * Suffix for a foreground service that could not be started.
     * sendFAAlertErrorStreamingCannotStartServiceForBG reports it with the player prefix as
     * "C100-5".
     */
    public static final String ERR_EXT_STREAMING_CANNOT_START_SERVICE_FOR_BG = "5";

    /**
     * Prefix for player error code.
     */
    public static final String PREFIX_PLAYER_ERROR = "C";

    /**
     * ステータスエラー。
     */
    public static final String STATUS_ERR_ENVIRONMENT = "100";

    /**
     * 前の動画に戻る時（他の動画はないと判断する時）のoffset
     */
    private static final int PREVIOUS_OFFSET_TIME = 3000;
    /**
     * True after the activity was rebuilt from saved state, until the next onPause. While it is
     * set, onStart passes false as the retry flag, so a rebuilt screen does not request a fresh
     * license.
     */
    private boolean mActivityRecreate;
    /**
     * Item currently being played, taken from mPlaylist in setContent and replaced in
     * successPlayNext. Most methods dereference it without a null check, so they assume setContent
     * succeeded.
     */
    private ContentRecord mContent;
    /**
     * Tells how the player was opened, from the "via" extra or saved state. getStringExtra returns
     * null when the extra is absent, so this can become null. The screen-view event then falls
     * back to "etc", and setContent picks its error dialog from this value.
     */
    private String mVia = "etc";
    /**
     * Set when onNewIntent accepts a "notify_play" intent. It lets canStartPlayback pass even from
     * a stopped state and lets checkAndStartPlayer start although the state is not IDLE;
     * checkAndStartPlayer clears it when it starts.
     */
    private boolean mOnNewIntent;
    private final PlayerContract.ContractView mContractView;
    /**
     * Content id for which the play-start event was last sent. onPrepared sends the event once per
     * content, not again when the same content is re-prepared after a retry, quality change or
     * display switch.
     */
    private String mPreContentId = null;
    private final Context mContext;
    private AudioFocusRequest mAudioFocusRequest = null;
    private DisplayManager mDisplayManager;
    /**
     * True between initReceiver and terminateReceiver. It guards terminateReceiver so receivers
     * are unregistered only while registered, since error() can call it more than once.
     */
    private boolean mInitReceiver;
    private IMediaPlayer mMediaPlayer = null;
    /**
     * Presenter-side playback state, one of the PLAYBACK_STATE_* constants, and not the player's
     * own state. changeCurrentState updates it and notifies the listeners.
     */
    private int mCurrentState = PLAYBACK_STATE_IDLE;
    /**
     * State the presenter is heading for. onPrepared pauses instead of playing when this is
     * PAUSED, and openPlayer aborts when it is STOPPED or ERROR. seekTo stores the pre-seek state
     * here so onSeekComplete can restore it.
     */
    private int mTargetState = PLAYBACK_STATE_IDLE;
    /**
     * Set by the "local_play" launch extra. The next start(boolean) then acquires a license
     * whatever its flag says, and clears this, so it applies once.
     */
    private boolean mLocalPlay;
    /**
     * True from onStop until the next onStart. It decides whether power saving and data saver are
     * checked, whether toasts are shown, and whether a Cast connection closes the screen.
     */
    private boolean mInBackground;
    /**
     * Last Cast state read from CastContext, refreshed in checkChromecast and onResume.
     * start(boolean) compares it with CastState.CONNECTED to hand streaming playback to the Cast
     * screen.
     */
    private int mCastState;
    /**
     * Resume point at the moment openPlayer ran. getStoreReviewFlagToStr compares it with the
     * current resume point.
     */
    private int startPoint;
    /**
     * Target of the delayed seek that has not run yet, or null. forwardSeek starts from it rather
     * than from the player position, so repeated presses add up: at 60000 ms, two 10 s presses
     * give 70000 and then 80000. onSeekComplete, onCompletion, cancelSeek and startNext clear it.
     */
    private Integer mTargetSeekPoint;
    /**
     * Replaced rather than reset. clearMonitoringTimer installs a blank instance, and
     * startMonitoringTimer installs the one returned by AutoSkipMonitoringTimer.Companion.
     */
    private AutoSkipMonitoringTimer mAutoSkipMonitoringTimer = new AutoSkipMonitoringTimer();
    /**
     * Holds the auto-skip on/off choice read and written through isAutoSkipMode and
     * setAutoSkipMode.
     */
    private final AutoSkipPlayerSetting mAutoSkipPlayerSetting = new AutoSkipPlayerSetting();

    /**
     * プレーヤーのステート変更を受け取るリスナー。
     */
    private final List<IMediaPlayer.OnChangeStateListener> mOnChangeStateListeners = new CopyOnWriteArrayList<>();
    /**
     * プレイリスト。
     */
    private Playlist mPlaylist;
    /**
     * Re-entry guard for openPlayer. It is set before any work and cleared on the cancel, success
     * and exception paths.
     */
    private boolean mIsPreparing = false;
    /**
     * コンテンツごとのライセンス期限を保存。
     */
    private final Map<String, Long> mLicenseExpirationDateMap = new HashMap<>();
    /**
     * Set when a player error triggers a license retry for downloaded content. While it is set and
     * the player has not been prepared, canRetryLicense refuses another retry. onPrepared clears
     * it.
     */
    private boolean mLicenseRetry;
    /**
     * Set when a play error is retried by reopening. It blocks the license-retry branch in onError
     * and is passed to DisplayManager.getSurfaceView when the player is reopened. onPrepared
     * clears it.
     */
    private boolean mPlayErrorRetry;
    private PlaybackNotifier mPlaybackNotifier;
    /**
     * Wall-clock time of the first start since creation, or 0. start() sets it only while it is 0,
     * and onDestroy turns the elapsed time into whole minutes for the finish-play event.
     */
    private long playStartTime = 0;
    /**
     * Receives the bandwidth reports from onInfo for streaming content. It is flushed when quality
     * changes, before the next item starts, and in onDestroy.
     */
    private final QualityRateTracker mFAPlayTimeAggregator = new QualityRateTracker();

    /**
     * 共有ライセンスコードプレフィックス。
     */
    private final String PREFIX_LICENSE_ERROR = "A";
    /**
     * 共有インターフェースコードプレフィックス。
     */
    private final String PREFIX_INTERFACE_ERROR = "B";
    /**
     * Counts playback errors through recordPlaybackError on each reported license, player or
     * playlist error.
     */
    private final ReviewPrompter mStoreReviewManager = new ReviewPrompter();
    private final PipBlacklist mPIPBlackList = new PipBlacklist();
    /**
     * Created in onPreCreate; used for alert, auto-skip and external display events.
     */
    private AnalyticsTracker mFAEventCreator;
    private final PreferenceHelper mPreferenceHelper;
    private CastContext mCastContext;
    /**
     * Device id of the connected Cast receiver, captured in onCastStateChanged. It reaches
     * Playlist.moveTo through CastUtils.getDecidedCastDeviceIdByState.
     */
    private String mCastDeviceId;
    /**
     * Streaming quality preference and the quality chosen for the current open. openPlayer derives
     * mCurrentQuality through the content's own quality table when one exists.
     */
    private QualitySetting mQualitySetting;
    private QualitySettingDefinition mCurrentQuality;
    /**
     * Seek-time settings and the values currently applied. The Current fields stay null until
     * openPlayer or a restore fills them, and seekForward, seekRewind and the getters read them
     * without a null check.
     */
    private SeekTimeSetting mFastforwardSeekTimeSetting;
    private SeekTimeSettingDefinition mCurrentFastforwardSeekTime;
    private SeekTimeSetting mRewindSeekTimeSetting;
    private SeekTimeSettingDefinition mCurrentRewindSeekTime;
    /**
     * Play speed definition loaded in onCreate; getPlaySpeed falls back to 1x while it is null.
     */
    private PlaySpeedSettingDefinition mPlaySpeed;
    /**
     * Tracks whether PlayerService was started, so startForegroundService starts it only once. The
     * service's ResultReceiver callback and onServiceDisconnected clear it.
     */
    private boolean isPlayerServiceRunning = false;
    /**
     * Number of failed surface checks in the current poll; each poll thread resets it before
     * checking.
     */
    private int mValidCheckRetryCount;
    /**
     * Media session for hardware media buttons. setupBluetooth creates it only when a Bluetooth
     * adapter exists, and terminateReceiver releases it.
     */
    private MediaSession mMediaSession;
    /**
     * Main-looper handler that runs the delayed seeks posted by seekToDelayed, so the seek and the
     * view callback both happen on the UI thread.
     */
    private final Handler mSeekHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case COMMAND_SET_SEEK_POINT:
                    // msg.obj is the Integer given to obtainMessage. After the seek the view is
                    // told the seek operation has finished.
                    Integer target = (Integer) msg.obj;
                    if (target != null) {
                        seekTo(target);
                        mContractView.finishedSeekOperation();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Checker used by restartInBackGround; checkSimultaneousPlayback builds its own instance
     * instead.
     */
    private SimultaneousPlaybackChecker mSimultaneousChecker;
    /**
     * True once onPrepared ran for the current player, and false again when openPlayer starts a
     * new one. While it is false getCurrentPosition returns -1, and the retry rules in
     * canRetryLicense and canRetryPlay depend on it.
     */
    private boolean mPrepared;
    /**
     * Set when a start or a display change arrives while the player is still initialising.
     * onPrepared then calls start(true) instead of starting playback, and clears it.
     */
    private boolean mRestartPlayback;
    /**
     * Loader for end-of-playback recommend data. requestRecommendInformation creates at most one;
     * clearPlaybackEndInformation cancels it and drops it.
     */
    private PlaybackEndInformation mPlaybackEndInformation;
    /**
     * 音声出力先の変更(AUDIO_BECOMING_NOISY)を受け取るレシーバ。再生中なら一時停止にする。
     */
    private final BroadcastReceiver mNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.v("NoisyReceiver. action=" + action);
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                // Stopped, completed or error states are left alone. Any other state, including
                // paused or preparing, goes to pause(), which acts only when the player is
                // actually playing.
                if (!isStopped()) {
                    pause();
                }
            }
        }
    };
    /**
     * Bluetoothの切断時のイベントを受け取るレシーバ。
     */
    private final BroadcastReceiver mBTConnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.v("BTConnectReceiver. action=" + action);
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // Any ACL disconnect pauses playback, whichever Bluetooth device it came from.
                if (!isStopped()) {
                    pause();
                }
            }
        }
    };
    /**
     * 省電力モードの変更を受け取るレシーバ。
     */
    private final BroadcastReceiver mPowerSaveModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.v("PowerSaveModeReceiver. action=" + action);
            if (PowerManager.ACTION_POWER_SAVE_MODE_CHANGED.equals(action)) {
                // checkPowerSaveMode does nothing in the foreground, so this only ends playback
                // while in background.
                checkPowerSaveMode();
            }
        }
    };
    /**
     * データセーバー有効時のインテントを受け取るレシーバ。
     */
    private final BroadcastReceiver mDataSaverReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.v("DataSaverReceiver. action=" + action);
            // A background-restriction change and a connectivity change both re-run the data saver
            // check, which acts only in background.
            if (ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED.equals(action)
                    || ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                checkDataSaver();
            }
        }
    };
    /**
     * リモコンを受け取るレシーバ。
     */
    private final BroadcastReceiver mRemoteControlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Remote buttons arrive as a local broadcast with the key code under "EXTRA_BTN". An
            // intent without extras is ignored, and a missing key reads as 0.
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Log.v("RemoteControlReceiver. action=" + extras.getInt("EXTRA_BTN"));
                onControlEvent(extras.getInt("EXTRA_BTN"));
            }
        }
    };

    /**
     * Passing -1 keeps the stored resume point, because the overload replaces it only for positive
     * points.
     */
    private boolean showCastActivityIfConnected() {
        return showCastActivityIfConnected(-1);
    }

    /**
     * @param context      コンテキスト
     * @param contractView View インスタンス
     */
    public PlayerPresenter(@NonNull Context context, @NonNull PlayerContract.ContractView contractView) {
        // Registers itself with the view at once, so the view can call back before onCreate. It
        // also clears the application-wide stopping flag that finishActivity raises.
        mContext = context;
        mContractView = contractView;
        mContractView.setPresenter(this);
        mPreferenceHelper = new PreferenceHelper(context);
        MyApplication.getInstance().mPlayerActivityIsStopping = false;
    }

    /**
     * Fresh launch path. It reads the via tag and the saved play speed, builds the playlist from
     * the intent through onLaunch and hands it to onPreCreate. The quality and seek settings are
     * loaded only after onPreCreate returns.
     */
    @Override
    public void onCreate(VideoView surfaceView, Intent intent) {
        mVia = intent.getStringExtra("via");
        mPlaySpeed = PlaySpeedSettingMenuItem.INSTANCE.getPlaySpeed().load();
        onPreCreate(surfaceView, onLaunch(intent));
        playStartTime = 0;
        mQualitySetting = QualitySettingMenuItem.Companion.getStreaming().loadSetting();
        mFastforwardSeekTimeSetting = SeekTimeSettingMenuItem.Companion.getFastforwardSeekTime();
        mRewindSeekTimeSetting = SeekTimeSettingMenuItem.Companion.getRewindSeekTime();
    }

    /**
     * Starts or resumes the existing player. It ensures the foreground service runs, requests
     * audio focus, reapplies the chosen speed and sets both states to PLAYING. It does nothing
     * when no player exists.
     */
    @Override
    public void start() {
        if (mMediaPlayer != null) {
            startForegroundService(PLAYBACK_STATE_PLAYING);
            requestAudioFocus(true);
            mMediaPlayer.setSpeed(mPlaySpeed.playSpeed());
            mMediaPlayer.start();
            changeCurrentState(PLAYBACK_STATE_PLAYING);
            changeTargetState(PLAYBACK_STATE_PLAYING);
            if (playStartTime == 0) {
                playStartTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Restore path after the activity was recreated. A saved PAUSED becomes the target state, and
     * any other live state is reset to IDLE so playback is opened again. Stopped, completed or
     * error states stay as saved, which makes onPreCreate show the end screen or skip playback.
     */
    @Override
    public void onCreate(VideoView surfaceView, Bundle savedInstanceState) {
        // Assigned directly, not through changeCurrentState; no listener is registered yet at this
        // point.
        mCurrentState = savedInstanceState.getInt("status");
        mVia = savedInstanceState.getString("via");
        mActivityRecreate = true;
        if (!isStopped()) {
            if (isPause()) {
                changeTargetState(PLAYBACK_STATE_PAUSED);
            }
            mCurrentState = PLAYBACK_STATE_IDLE;
        }
        mPlaySpeed = PlaySpeedSettingMenuItem.INSTANCE.getPlaySpeed().load();
        // Uses the playlist stored by onSaveInstanceState instead of onLaunch, so launch-only
        // handling such as the local_play flag and the resume extra does not run.
        onPreCreate(surfaceView, savedInstanceState.getParcelable("playlist"));
        playStartTime = 0;
        mQualitySetting = savedInstanceState.getParcelable("quality_setting");
        mCurrentQuality = (QualitySettingDefinition) savedInstanceState.getSerializable("quality");
        mFastforwardSeekTimeSetting = savedInstanceState.getParcelable("fastforward_seektime_setting");
        updateCurrentFastforwardSeekTime((SeekTimeSettingDefinition) savedInstanceState.getSerializable("fastforward_seektime"));
        mRewindSeekTimeSetting = savedInstanceState.getParcelable("rewind_seektime_setting");
        updateCurrentRewindSeekTime((SeekTimeSettingDefinition) savedInstanceState.getSerializable("rewind_seektime"));
    }

    /**
     * Decides between acquiring a license and opening the player for mContent. It refreshes the
     * titles, refuses to run in a stopped state, and drops the retry flag for streaming content
     * whose cached license expiry is still in the future. A license fetch ends by calling this
     * again with false, so that second pass opens the player.
     */
    private void start(final boolean retryFlag) {
        Log.v("start [acquireLicense=" + retryFlag + ",isStreaming=" + mContent.isStreaming()
                + ",mLocalPlay="
                + mLocalPlay + "]");

        mPlaybackNotifier.setTitle(mContent.getTitle());
        mContractView.setTitle(mContent.getTitle());

        if (isStopped()) {
            // 異常状態
            Log.w("start cancel. status=" + mCurrentState);
            return;
        }

        // ライセンスの有効期限チェック。有効期限内であれば再取得しない。
        Long expirationDate = mLicenseExpirationDateMap.get(mContent.getContentId());
        // Example: retryFlag true, streaming, expiry ten minutes ahead → localRetryFlag becomes
        // false and the player opens directly. With the expiry missing or past, a new license is
        // requested.
        boolean localRetryFlag = retryFlag;
        if (localRetryFlag && mContent.isStreaming()) {
            if (expirationDate != null && expirationDate > System.currentTimeMillis()) {
                Log.v("The license is valid. [expirationDate=" + expirationDate + "]");
                localRetryFlag = false;
            }
        }

        // Downloaded content acquires a license here only for a local_play launch; streaming
        // content also does when a retry is requested. For downloaded content the request carries
        // only the content id.
        if ((localRetryFlag && mContent.isStreaming()) || mLocalPlay) {
            // ライセンス更新を行う.
            mLocalPlay = false;
            LicenseManager.Request request = new LicenseManager.Request();
            request.mContentId = mContent.getContentId();
            if (mContent.isStreaming()) {
                request.mMpdUrl = mContent.mDataSourceUrl;
                request.mLicenseUrl = mContent.mLicenseUrl;
                request.mCustomDataUrl = mContent.mCustomDataUrl;
                request.mOneTimeKey = mContent.mOneTimeKey;
            }
            acquireLicense(request);
        } else {
            // Resume tracking starts before the state moves to OPENING.
            startResume(mContent.getResume());
            changeCurrentState(PLAYBACK_STATE_OPENING);

            // Streaming with a connected Cast device does not open a local player. In background
            // the screen closes; otherwise playback moves to the Cast screen.
            if (mContent.isStreaming() && mCastState == CastState.CONNECTED) {
                if (mInBackground) {
                    finishActivity();
                } else {
                    showCastActivityIfConnected();
                }
            } else {
                // Streaming without a network ends in error inside checkNetwork; downloaded
                // content passes that check.
                if (!checkNetwork()) {
                    return;
                }

                openPlayer();
            }
        }
    }

    /**
     * Moves to AQUIRELICENSE and runs the license request asynchronously. The callback ignores
     * results once the activity is finishing. Refreshed content data replaces the playlist entry
     * and restarts auto-skip monitoring with the first-skip countdown. Success stores the expiry
     * and re-enters start(false) on the main looper; failure goes to onLicenseError.
     */
    private void acquireLicense(LicenseManager.Request request) {
        changeCurrentState(PLAYBACK_STATE_AQUIRELICENSE);
        LicenseManager.getInstance(mContext).execute(request, new LicenseManager.OnLicenseCompleteListener() {
            @Override
            public void onComplete(LicenseManager.LicenseResult result) {
                if (isFinishingActivity()) {
                    // アプリが閉じているため処理しない
                    return;
                }
                // コンテンツ情報更新.
                if (result.updatedData != null && mContent.updateContentInfoForAcquireLicense(result.updatedData)) {
                    mPlaylist.setContent(mContent);
                    clearMonitoringTimer();
                    AutoSkipMonitoringOption option = new AutoSkipMonitoringOption();
                    option.isNeedFirstSkipCountdown = true;
                    startAutoSkipMonitoring(option);
                }

                if (result.isOK()) {
                    sendFAAcquireLicenseSuccess();

                    // ライセンス有効期限を保存
                    mLicenseExpirationDateMap.clear();
                    mLicenseExpirationDateMap.put(request.mContentId, result.mLicenseExpiration);
                    // Posted to the main looper, so the next start runs on the UI thread whatever
                    // thread delivered the callback. Retry is false, so the license is not fetched
                    // again.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            start(false);
                        }
                    });
                } else {
                    onLicenseError(result.isSSLError(), result.mStatus, result.mErrorCode, result.mMessage,
                            result.mSslErrorUrl,
                            result.mThrowable, result.mLicenseErrorCode, result.mErrorInfo);
                }
            }
        });
    }

    /**
     * Hands streaming playback to CastControlActivity when a Cast session is connected. The resume
     * update time is set to now, and a positive point replaces the resume point. The playlist with
     * the enriched Cast JSON goes into the intent, and this screen finishes. It returns false
     * without side effects when there is no content or CastContext, the content is downloaded, or
     * nothing is connected.
     */
    private boolean showCastActivityIfConnected(int point) {
        if (mContent == null || mCastContext == null) {
            Log.w("no cast connection is done. content=" + mContent + ", castContext=" + mCastContext);
            return false;
        }

        if (mContent.isStreaming() && mCastContext.getCastState() == CastState.CONNECTED) {
            mContractView.navigateToLauncherTask();
            Intent intent = new Intent(mContext, CastControlActivity.class);
            intent.putExtra("via", "Player");
            ScreenOrigin.Companion.setOrigin("Player");
            // Stored in seconds since the epoch, not milliseconds.
            mContent.getResume().mLastupdate = System.currentTimeMillis() / 1000;
            if (point > 0) {
                mContent.getResume().mPoint = point;
            }
            mPlaylist.getContent().setCastJsonText(addContCastJsonField());
            intent.putExtra("playlist", mPlaylist);
            mContext.startActivity(intent);
            finishActivity();

            Log.v("cast connection is done. show cast activity.");
            return true;
        } else {
            Log.w("no cast connection is done. streaming=" + mContent.isStreaming() + ", cast state="
                    + mCastContext.getCastState());
            return false;
        }
    }

    /**
     * Adds playback fields to the content's Cast JSON without overwriting keys already present,
     * except streamingToCast, which is set to true every time. startStatus is added only when the
     * JSON has a resultCode. If the text cannot be parsed, the original text is returned
     * unchanged.
     */
    private String addContCastJsonField() {
        String result = mPlaylist.getContent().getCastJsonText();
        try {
            JSONObject json = new JSONObjectEx(result);

            // set additional fields to json.
            if (!json.has("defaultPlay")) {
                json.put("defaultPlay", mQualitySetting.load().getIntValue());
            }

            if (json.has("resultCode") && !json.has("startStatus")) {
                json.put("startStatus", "TOP");
            }

            if (!json.has("resumePoint")) {
                json.put("resumePoint", mContent.getResume().mPoint);
            }

            if (!json.has("resumePointLastupdate")) {
                json.put("resumePointLastupdate", mContent.getResume().mLastupdate);
            }

            if (!json.has("multideviceState")) {
                // Written as 1 or 0 rather than as a boolean.
                json.put("multideviceState", mContent.getResume().isMultiDeviceState() ? 1 : 0);
            }

            json.put("streamingToCast", true);
            result = json.toString();
        } catch (JSONException e) {
            Log.w("failed. " + e);
        }
        return result;
    }

    private void addOnChangeStateListener(IMediaPlayer.OnChangeStateListener listener) {
        mOnChangeStateListeners.add(listener);
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed; the connection's onServiceConnected then
     * pushes the current state to the notifier.
     */
    private void bindService() {
        Intent intent = new Intent(mContext, PlayerService.class);
        mContext.bindService(intent, mPlayerServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Decides whether a player error may be answered by fetching a new license. After prepare only
     * the three listed codes qualify, and mLicenseRetry is not consulted. Before prepare one retry
     * is allowed, with a wider set of codes. onError calls this only for downloaded content.
     */
    private boolean canRetryLicense(int extra) {
        if (isPrepared()) {
            return extra == -2002 || extra == -100859 || extra == -100870;
        }

        if (mLicenseRetry) {
            return false;
        }

        return extra == -2002
                || extra == -2001
                || extra == -2023
                || extra == -38
                || extra == -2024;
    }

    /**
     * A play error is retried by reopening only after the player was prepared, and only for extra
     * -38. Before prepare the same code can instead qualify for a license retry.
     */
    private boolean canRetryPlay(int extra) {
        return isPrepared() && extra == -38;
    }

    /**
     * シーク可能状態かどうかを取得する。
     *
     * @return boolean シーク可能ならtrue
     */
    private boolean canSeek() {
        // A seek while another seek is running is refused. COMPLETED also fails isInPlaybackState,
        // so seekTo does nothing after the end.
        return isInPlaybackState() && mCurrentState != PLAYBACK_STATE_SEEKING;
    }

    private boolean canStartPlayback() {
        // Playback can start only for valid content outside the error state, and only from a live
        // state or with a new notify_play intent pending.
        return mContent != null && mContent.isValid(mContext) && !isError() && (mOnNewIntent || !isStopped());
    }

    /**
     * Repeated values are ignored, so listeners only see real transitions. The list is
     * copy-on-write, so a listener may add or remove listeners while being notified.
     */
    private void changeCurrentState(int newState) {
        if (mCurrentState == newState) {
            return;
        }

        mCurrentState = newState;

        for (IMediaPlayer.OnChangeStateListener listener : mOnChangeStateListeners) {
            listener.onChangeState(mCurrentState, mContent);
        }
    }

    private void changeTargetState(int state) {
        mTargetState = state;
    }

    /**
     * preStart is sent to the view on every call. The player starts only for a pending new intent,
     * the IDLE state, or a return from background while paused.
     */
    private void checkAndStartPlayer(boolean retryFlag, boolean licenseResumeFlag) {
        mContractView.preStart();
        if (mOnNewIntent || isIdle() || licenseResumeFlag) {
            mOnNewIntent = false;
            requestAudioFocus(true);
            startPlayer(retryFlag, licenseResumeFlag);
        }
    }

    /**
     * Downloaded content with any Cast state above NOT_CONNECTED, meaning connecting or connected,
     * ends in a Cast error. Connected streaming content goes to the Cast screen; everything else
     * continues to checkAndStartPlayer.
     */
    private void checkChromecast(boolean retryFlag, boolean licenseResumeFlag) {
        if (mCastContext != null) {
            mCastState = mCastContext.getCastState();
        }

        if (!mContent.isStreaming() && mCastState > CastState.NOT_CONNECTED) {
            error();
            mContractView.showCastError();
            return;
        }

        if (showCastActivityIfConnected()) {
            return;
        }

        checkAndStartPlayer(retryFlag, licenseResumeFlag);
    }

    /**
     * Acts only in background on a live player. When the active network is metered and background
     * data is restricted for the app, a toast is shown and the screen closes.
     */
    private void checkDataSaver() {
        if (!mInBackground || isStopped()) {
            return;
        }

        ConnectivityManager connec =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connec == null) {
            return;
        }

        if (connec.isActiveNetworkMetered()) {
            if (connec.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
                ErrorMessage msg = new ErrorMessage(
                        ErrorDomain.PlayerError,
                        ErrorCategory.PlaybackError,
                        ErrorReason.DataSaverOn,
                        R.string.toast_data_saver_stop_message);
                mContractView.showToast(msg.getText());
                finishActivity();
            }
        }
    }

    /**
     * Returns false and enters the error state only for streaming content without a network;
     * downloaded content always passes.
     */
    private boolean checkNetwork() {
        boolean isValid = Network.getInstance().isNetworkOk();
        if (mContent.isStreaming() && !isValid) {
            // ネットワーク接続が存在しない場合のエラー処理
            Log.w("network error.");
            error();
            mContractView.showNetworkError();
            return false;
        }
        return true;
    }

    /**
     * Same background-only rule as checkDataSaver; an active battery saver ends background
     * playback with a toast.
     */
    private void checkPowerSaveMode() {
        if (!mInBackground || isStopped()) {
            return;
        }

        PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) {
            return;
        }

        if (powerManager.isPowerSaveMode()) {
            ErrorMessage msg = new ErrorMessage(
                    ErrorDomain.PlayerError,
                    ErrorCategory.PlaybackError,
                    ErrorReason.BatterySaverOn,
                    R.string.toast_battery_saver_stop_message);
            mContractView.showToast(msg.getText());
            finishActivity();
        }
    }

    /**
     * Refreshes display info, then decides whether to ask the server about simultaneous playback
     * first. The server check runs only for streaming multi-device content while mInBackground is
     * still true and the state is not PLAYING; onStart clears that flag after this call. On
     * success it continues to checkChromecast with the retry flag forced to false; on failure it
     * enters the error state. Otherwise checkChromecast runs directly with the given flags.
     */
    private void checkSimultaneousPlayback(boolean retryFlag, boolean licenseResumeFlag) {
        UpdateInfoManager.getInstance().updateDisplayInfo(mContent.getContentId(), new UpdateInfoManager.UpdateInfoListener() {
            @Override
            public void onFinished(UpdateInfoManager.ResultCode result) {
                mContractView.showDisplayInfo();
            }
        });
        mContractView.setTitle(mContent.getTitle());
        if (mContent.isStreaming() && mInBackground && mCurrentState != PLAYBACK_STATE_PLAYING && mContent.getResume
                ().isMultiDeviceState()) {
            // Controls show as idle while the server check is pending.
            mContractView.updatePlaybackControls(PLAYBACK_STATE_IDLE, mContent.isStreaming(), mContent
                    .getPrevContentInfoUri(), mContent.getNextContentInfoUri());

            new SimultaneousPlaybackChecker(mContext).check(mContent.getResume().mInfoUrl,
                    new SimultaneousPlaybackChecker.OnCompleteListener() {
                        @Override
                        public void onError(int status) {
                            error();
                            mContractView.showError(SimultaneousPlaybackChecker.getTitleId(status), SimultaneousPlaybackChecker.getMsg(status), SimultaneousPlaybackChecker.getToastMsg(status), status);
                        }

                        @Override
                        public void onSSLError(int status, String url) {
                            error();
                            sendFASslError(status, status, url);
                            mContractView.showError(R.string.dialog_title_ssl_error,
                                    OcspUtils.getDialogMessage(mContext, status),
                                    OcspUtils.getToastMessage(mContext, status), status);
                        }


                        @Override
                        public void onSuccess() {
                            checkChromecast(false, licenseResumeFlag);
                        }
                    });
        } else {
            checkChromecast(retryFlag, licenseResumeFlag);
        }
    }

    /**
     * Runs on the worker thread started by startCheckValidSurfaceView and polls by recursion until
     * the surface is valid. The second argument is the video bitrate that openPlayer passes.
     * Prepare is posted to the UI thread and runs only if the state is still OPENING, so a stop or
     * error during the wait drops it.
     */
    private void checkValidSurfaceView(final int startPosition, final int validDownloadPoint) {
        if (isFinishingActivity()) {
            Log.w("unable to open content. activity already finished.");
            return;
        }

        if (mDisplayManager.getSurfaceView(false).getHolder().getSurface().isValid()) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mCurrentState == PLAYBACK_STATE_OPENING) {
                        mMediaPlayer.prepareAsync(startPosition, validDownloadPoint);
                        changeCurrentState(PLAYBACK_STATE_PREPARING);
                    }
                }
            });
        } else {
            // After 31 failed checks (count above 30) playback fails with code 100-3. Each earlier
            // failure sleeps 100 ms, about three seconds in total.
            mValidCheckRetryCount++;
            if (mValidCheckRetryCount > VALID_VIEW_RETRY_MAX_COUNT) {
                Log.w("unable to open content. SurfaceView is invalid.");
                error();
                mContractView.showPlayError(STATUS_ERR_ENVIRONMENT + "-" + ERR_EXT_SURFACE_VIEW_INVALID);
            } else {
                try {
                    Thread.sleep(VALID_VIEW_WAIT_TIME);
                } catch (InterruptedException e) {
                    Log.w("failed. " + e);
                }
                checkValidSurfaceView(startPosition, validDownloadPoint);
            }
        }
    }

    /**
     * Finishes the current timer and replaces it with a new blank instance; does nothing while the
     * field is null.
     */
    private void clearMonitoringTimer() {
        if (mAutoSkipMonitoringTimer != null) {
            finishAutoSkipMonitoring();
            mAutoSkipMonitoringTimer = new AutoSkipMonitoringTimer();
        }
    }

    /**
     * Cancels the pending recommend request and empties the shared book image cache.
     */
    private void clearPlaybackEndInformation() {
        if (mPlaybackEndInformation != null) {
            mPlaybackEndInformation.cancel();
            mPlaybackEndInformation = null;
        }
        BookRecommendImageCache.Companion.getShared().clear();
    }

    /**
     * View calls are posted to the UI thread, so the caller's thread does not matter.
     */
    private void clearRecommend() {
        clearPlaybackEndInformation();
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mContractView.reCreateRecommendView();
                mContractView.finishRecommend();
            }
        });
    }

    /**
     * End-of-playback screen. In picture-in-picture mode the player simply closes. Otherwise
     * auto-skip is told playback ended; with recommend data the recommend view opens with controls
     * hidden, and without it the controls are shown.
     */
    private void completedPlayback() {

        mContractView.setKeepScreen(false);

        if (mContractView.playerIsInPictureInPictureMode()) {
            finishActivity();
            return;
        }

        // 完了
        mContractView.clearAutoSkipView();

        // AutoSkipMonitoringTimer
        mAutoSkipMonitoringTimer.playbackCompletion();

        mContractView.showCompleteView();

        if (mContent.existRecommendInformation()) {
            mContractView.hideControlBaseView();
            openRecommend();
            sendFAShowRecommend();
        } else {
            mContractView.showControlBaseView();
        }
    }

    private PlaybackNotifier createPlaybackNotifier() {
        return new PlaybackNotifier(MyApplication.getInstance());
    }

    /**
     * Common failure path: stops and releases the player, sets both states to ERROR, and
     * unregisters receivers and audio focus through terminateReceiver.
     */
    private void error() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
        }
        changeTargetState(PLAYBACK_STATE_ERROR);
        changeCurrentState(PLAYBACK_STATE_ERROR);
        terminateReceiver();
    }

    /**
     * Handles a failed move in the playlist. A toast is shown in background, and in
     * picture-in-picture the player closes. A streaming forward move with recommend data shows the
     * recommend screen on the main looper, in COMPLETED if playback had finished and STOPPED
     * otherwise. Any other case ends in the no-next-content error.
     */
    private void errorPlayNext(boolean isNext, boolean completed) {
        if (mInBackground) {
            ErrorMessage msg = new ErrorMessage(
                    ErrorDomain.PlayerError,
                    ErrorCategory.PlaybackError,
                    ErrorReason.NoNextContentError,
                    R.string.dialog_message_not_found_contents);
            mContractView.showToast(msg.getText());
        }

        if (mContractView.playerIsInPictureInPictureMode()) {
            finishActivity();
            return;
        }

        if (mContent.isStreaming() && isNext && mContent.existRecommendInformation()) {
            // レコメンド画面へ
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    changeCurrentState(completed ? PLAYBACK_STATE_COMPLETED : PLAYBACK_STATE_STOPPED);
                    completedPlayback();
                }
            });
        } else {
            // エラー画面へ
            error();
            mContractView.showNoNextContentError();
        }
    }

    /**
     * Computes a clamped target from the pending seek target, or else the current position, plus
     * offset, and schedules it through seekToDelayed. Returns -1 when not playing or paused, when
     * the duration is unknown, or when already at the end. Example: duration 1440000, position
     * 1435000, offset +10000 → 1445000, clamped to 1440000. Offset -30000 at 20000 → 0.
     */
    private int forwardSeek(int offset) {
        if (!isInPlaybackState()) {
            return -1;
        }

        final int duration = getDuration();
        if (duration < 0) {
            return -1;
        }

        final int currentPosition = (mTargetSeekPoint != null && mTargetSeekPoint >= 0) ? mTargetSeekPoint :
                getCurrentPosition();
        if (currentPosition == duration) {
            return -1;
        }

        int targetPosition = currentPosition + offset;
        if (targetPosition < 0) {
            targetPosition = 0;
        } else if (targetPosition > duration) {
            targetPosition = duration;
        }

        mTargetSeekPoint = targetPosition;
        seekToDelayed(targetPosition);
        return targetPosition;
    }


    /**
     * Hides the completion view and shows the internal or external layout, depending on where
     * video is routed.
     */
    private void initDisplayView() {
        mContractView.hideCompleteView();
        if (mDisplayManager.isExternal()) {
            mContractView.showExternalView(mDisplayManager.getDisplayName());
        } else {
            mContractView.showInternalView();
        }

    }

    /**
     * Registers the presenter and the notifier as state listeners, then the system receivers. The
     * notifier gets the current state before it is added, since later updates only arrive on real
     * changes.
     */
    private void initReceiver() {
        mInitReceiver = true;
        addOnChangeStateListener(this);
        mPlaybackNotifier.mChangeStateListener.onChangeState(mCurrentState, null);
        addOnChangeStateListener(mPlaybackNotifier.mChangeStateListener);

        IntentFilter filter1 = new IntentFilter();
        filter1.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        mContext.registerReceiver(mBTConnectReceiver, filter1);

        IntentFilter filter2 = new IntentFilter();
        filter2.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        mContext.registerReceiver(mNoisyReceiver, filter2);

        // Media session setup sits between the receiver registrations. It returns early without a
        // Bluetooth adapter, and the remaining receivers are still registered.
        setupBluetooth();

        IntentFilter filter3 = new IntentFilter();
        filter3.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        mContext.registerReceiver(mPowerSaveModeReceiver, filter3);

        IntentFilter filter4 = new IntentFilter();
        filter4.addAction(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED);
        filter4.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(mDataSaverReceiver, filter4);
    }

    /**
     * mContext must be an Activity; the cast throws otherwise.
     */
    private boolean isFinishingActivity() {
        return ((Activity) mContext).isFinishing();
    }

    /**
     * Gate for remote control events. It refuses them in background without background playback,
     * in the error, initialising or idle states, and while a double-tap skip is running.
     */
    private boolean isValid() {

        if (!isBGPlayback() && mInBackground) {
            Log.v("invalid control. in background.");
            return false;
        }

        if (isError() || isInitializeState() || isIdle()) {
            Log.v("invalid control. status error. state=" + mCurrentState);
            return false;
        }

        if (mContractView.isSkippingByDoubleTap()) {
            Log.v("invalid control. skipping by doubleTap.");
            return false;
        }
        return true;
    }

    //FA用playerStatus取得
    private String makePlayerInfoForErrorFA() {
        // Builds the player context tag for error reports: "ST" or "DL", then "_PiP", "_BG" or
        // "_FG". For example, downloaded content in background gives "DL_BG". Returns an empty
        // string without content.
        String tmpPlayer = "";
        if (null != mContent) {
            if (mContent.isStreaming()) {
                Log.v("playerError Status : isStreaming");
                tmpPlayer += "ST";
            } else {
                Log.v("playerError Status : download");
                tmpPlayer += "DL";
            }
            if (mContractView.playerIsInPictureInPictureMode()) {
                Log.v("playerError Status : PiP");
                tmpPlayer += "_PiP";
            } else {
                if (mInBackground) {
                    Log.v("playerError Status : background");
                    tmpPlayer += "_BG";
                } else {
                    Log.v("playerError Status : player");
                    tmpPlayer += "_FG";
                }
            }
        }
        return tmpPlayer;
    }

    /**
     * Dispatches media key codes from the remote, the media session and the keyboard. Stop and
     * swipe bypass the isValid gate, so they close the player in any state; other keys are dropped
     * when the gate fails. Any open settings dialog is closed first.
     */
    private void onControlEvent(int keyCode) {
        // Bluetoothコントローラによるを処理
        if (!isValid() && keyCode != KeyEvent.KEYCODE_MEDIA_STOP && keyCode != RemoteControlReceiver.CUSTOM_KEYCODE_SWIPE) {
            Log.v("control event cancel. action=" + keyCode);
            return;
        }

        mContractView.hideSettingsDialog();

        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case RemoteControlReceiver.CUSTOM_KEYCODE_SWIPE:
                finishActivity();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // From a stopped state, play or pause restarts the item from the beginning through
                // play(false). Otherwise the case falls through to the toggle below.
                if (isStopped()) {
                    sendFARemotePlay();
                    play(false);
                    break;
                }
                // 停止中でなければ再生・一時停止を切り替える
            case KeyEvent.KEYCODE_HEADSETHOOK: // ヘッドセットフックによる再生・停止
                sendFARemotePlay();
                if (isPlaying()) {
                    pause();
                } else {
                    // In background, resuming goes through restartInBackGround, which may check
                    // simultaneous playback first.
                    if (mInBackground) {
                        restartInBackGround();
                    } else {
                        start();
                    }
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT: // 次へボタン
                sendFARemoteNext();
                playNext(true);
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS: // 前へボタン
                sendFARemotePrevious();
                // Previous either restarts the current item or moves back, depending on position;
                // see seekIfOffsetTimeOver.
                seekIfOffsetTimeOver();
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND: // 巻戻しボタン
                mContractView.setIsSkippingByNonDoubleTap(true);
                sendFARemoteRewind();
                // The returned target, or -1 when seeking is not possible, goes to the progress
                // bar at once, before the delayed seek runs.
                final int rewindTargetPoint = seekRewind();
                mContractView.setProgressByControlEvent(rewindTargetPoint);
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:  // 早送りボタン
                mContractView.setIsSkippingByNonDoubleTap(true);
                sendFARemoteFastforward();
                final int targetPoint = seekForward();
                mContractView.setProgressByControlEvent(targetPoint);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the playlist from a launch intent. A "playlist" extra is used as is. Otherwise the
     * content is looked up by "contentId", pointed at the local MPD file when one exists, and
     * given the "resume" record after saving it. Invalid or missing content has its metadata
     * deleted and yields null, which setContent turns into an error.
     */
    @Nullable
    private Playlist onLaunch(Intent intent) {
        Playlist playlist;
        if (intent.hasExtra("local_play")) {
            mLocalPlay = true;
        }
        if (intent.hasExtra("playlist")) {
            playlist = intent.getParcelableExtra("playlist");
        } else {
            playlist = new Playlist();

            ResumeRecord resume = intent.getParcelableExtra("resume");
            String contentId = intent.getStringExtra("contentId");
            ContentRecord content = Contents.findByContentId(mContext, contentId);
            File file = ContextUtils.getMpdFilePath(mContext, contentId);

            if (content != null) {
                if (file.exists()) {
                    content.mDataSourceUrl = file.getAbsolutePath();
                }
                // The resume extra must be present whenever the content is found; it is saved
                // before being attached.
                resume.save(mContext.getContentResolver(), true);
                content.setResume(resume);
                playlist.setContent(content);
            }
        }

        ContentRecord record = playlist.getContent();

        if (record != null && record.isValid(mContext)) {
            final ResumeRecord resume = record.getResume();
            // Content not flagged to start from the resume point starts from 0.
            if (!resume.isStartResume()) {
                resume.mPoint = 0;
            }
        } else {
            if (record != null) {
                // 無効なコンテンツのメタデータを削除.
                Contents.deleteMetaData(mContext, record.getContentId());
            }
            playlist = null;
        }
        return playlist;
    }

    /**
     * Reports a failed license request and enters the error state. SSL failures show the
     * certificate dialog and need a numeric errorCode. Other failures combine status and code:
     * status 403 with code "12" shows "403-12" and is logged as "A403-12".
     */
    private void onLicenseError(boolean isSSL, int status, String errorCode, String message
                                , String sslErrorUrl, Throwable throwable, int licenseErrorCode, String errorInfo) {

        error();

        if (isSSL) {
            // SSLエラーの場合はOCSP用ダイアログを表示
            sendFASslError(Integer.valueOf(errorCode), status, sslErrorUrl);
            mContractView.showError(R.string.dialog_title_ssl_error, OcspUtils.getDialogMessage(mContext,
                    Integer.valueOf(errorCode)), status);
        } else {
            // 通常のエラー処理
            errorCode = status + "-" + errorCode;
            String logErrorCode = PREFIX_LICENSE_ERROR + errorCode;
            Log.v("LicenseError errorCode" + licenseErrorCode);
            final String playerInfo = makePlayerInfoForErrorFA();
            String contentId = mContent.getContentId();
            AdditionalLogContainer.Companion.getInstance().enqueueAdditionalLog(logErrorCode, contentId);
            AlertInfo alertInfo = new AlertInfo(playerInfo, contentId, null, null);
            FADispatcher.Companion.getInstance().logError(logErrorCode, errorInfo, throwable, alertInfo);

            mStoreReviewManager.recordPlaybackError();
            mContractView.showLicenseError(message, errorCode);
            sendFAAcquireLicenseFailed(errorCode);
        }
    }

    /**
     * Shared setup for both onCreate paths. The tracker, display manager, checker, notifier, Cast
     * context and remote receiver are created before the content check, so they exist even when
     * the playlist is invalid. With content, recommend loading and auto-skip start, and then the
     * rooted-device, restored end-state and normal paths branch off.
     */
    private void onPreCreate(VideoView surfaceView, Playlist playlist) {
        mFAEventCreator = new AnalyticsTracker();
        UpdateInfoManager.clearInstance();
        boolean ret = setContent(playlist);

        mDisplayManager = new DisplayManager(mContext, surfaceView, mOnDisplayListener);

        mSimultaneousChecker = new SimultaneousPlaybackChecker(mContext);
        mPlaybackNotifier = createPlaybackNotifier();

        mCastContext = CastUtils.getCastContext();
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mRemoteControlReceiver, new IntentFilter
                ("CALL_EXTRA_BTN"));
        if (!ret) {
            return;
        }

        requestRecommendInformation();
        AutoSkipMonitoringOption option = new AutoSkipMonitoringOption();
        option.isNeedFirstSkipCountdown = true;
        startAutoSkipMonitoring(option);
        mContractView.onOrientationChanged();

        // A restored ERROR state stops setup here.
        if (isError()) {
            return;
        }

        if (MiscUtils.isRooted()) {
            error();
            mContractView.showPlayError(STATUS_ERR_ENVIRONMENT + "-" + "1");
            return;
        }

        // A restored STOPPED or COMPLETED state registers receivers and shows the end screen
        // without creating a player.
        if (isStopped()) {
            initReceiver();
            mPrepared = true;
            forceUpdatePlaybackControls();
            completedPlayback();
            return;
        }

        // 初回起動の場合のみサービスをスタートする。
        startForegroundService(PLAYBACK_STATE_IDLE);
        bindService();
        mDisplayManager.onCreate();
        initReceiver();
    }

    /**
     * Creates a new NeoPlayer for mContent and starts the surface poll that leads to prepareAsync.
     * The listeners are set before prepare, so onPrepared, errors and completion reach this
     * presenter.
     */
    private void openPlayer() {
        if (mIsPreparing) {
            // prepare中のため処理しない
            return;
        }
        mIsPreparing = true;

        changeCurrentState(PLAYBACK_STATE_OPENING);
        mPrepared = false;

        if (mContent.getResume().mPoint == 0) {
            mContent.getResume().mPoint = 1;
            mContent.getResume().save(mContext.getContentResolver(), false);
        }

        // unplayフィールドを0に更新
        ContentValues value = new ContentValues();
        value.put("un_play", 0);
        mContext.getContentResolver().update(Contents.CONTENT_URI, value, "content_id = ?", new String[]{mContent
                .getContentId()});

        // A stop or error that arrived in the meantime cancels the open here, after the played
        // flag was already updated.
        if (mTargetState == PLAYBACK_STATE_STOPPED || mTargetState == PLAYBACK_STATE_ERROR) {
            Log.w("player prepare cancel. status=" + mTargetState);
            mIsPreparing = false;
            return;
        }

        // The previous player is stopped and released before the replacement is created.
        release();
        try {
            Log.v("MediaPlayer.setDataSource mpdUrl=" + mContent.mDataSourceUrl + " / licenseUrl=" + mContent.mLicenseUrl);

            mMediaPlayer = new NeoPlayer();
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnVideoSizeChangedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setOnSeekCompleteListener(this);
            mMediaPlayer.setOnInfoListener(this);

            // MPD URL
            mMediaPlayer.setDataSource(mContext, Uri.parse(mContent.mDataSourceUrl));
            mMediaPlayer.setDisplay(mDisplayManager.getSurfaceView(mPlayErrorRetry).getHolder());

            // チェックポイント
            int checkpoint = mContent.getResume().mPoint;
            startPoint = checkpoint;

            // コンテンツ側に定義があればその画質、なければ設定値を取得
            if (mContent.mContentQuality != null) {
                // The content's quality table can map the user's setting to another level; that
                // level's bitrate is what the poll passes on to prepareAsync.
                mCurrentQuality = mContent.mContentQuality.getContentQuality(mQualitySetting.load());
            } else {
                mCurrentQuality = mQualitySetting.load();
            }

            int bandwidth = mCurrentQuality.getVideoBitrate();

            startCheckValidSurfaceView(checkpoint, bandwidth);

            mIsPreparing = false;

            updateCurrentFastforwardSeekTime(mFastforwardSeekTimeSetting.load());
            updateCurrentRewindSeekTime(mRewindSeekTimeSetting.load());
        } catch (Exception e) {
            // Any exception while building the player ends in error 100-2 and clears the preparing
            // guard.
            Log.w("unable to open content. url=[" + mContent.mDataSourceUrl + "]");
            mIsPreparing = false;
            error();
            mContractView.showPlayError(STATUS_ERR_ENVIRONMENT + "-" + ERR_EXT_MPD_URL_INVALID);
        }
    }

    /**
     * Restarts the current item from position 0. Both states are assigned IDLE directly, so
     * listeners are not told of this reset, and startPlayer runs without the license-resume flag.
     */
    private void play(boolean retryFlag) {
        mContent.getResume().mPoint = 0;

        mCurrentState = mTargetState = PLAYBACK_STATE_IDLE;

        startPlayer(retryFlag, false);
    }

    // 次の動画へ
    private void playNext(final boolean isNext) {
        // Moves to the next item (isNext true) or the previous one. Playback is stopped, the
        // surface hidden and the state set to OPENING; for streaming the adjacent title is shown
        // early. Playlist.moveTo runs on a new thread, and its callbacks either start the new item
        // through successPlayNext or report errors.
        ScreenOrigin.Companion.setOrigin("Player");
        // Captured before stop() changes the state, so errorPlayNext knows whether playback had
        // completed.
        final boolean isCompleted = isCompleted();
        if (isPlaying() || isPause()) {
            stop();
        }
        mContractView.hideSurfaceView();
        mContractView.dismissPlaySpeedList();
        changeCurrentState(PLAYBACK_STATE_OPENING);
        // プレイヤーに表示しているタイトルを次(前)の動画のタイトルに変更。
        if (mContent.isStreaming()) {
            if (!TextUtils.isEmpty(isNext ? mContent.getNextContentInfoUri() : mContent.getPrevContentInfoUri())) {
                mContractView.setTitle(isNext ? mContent.getNextTitle() : mContent.getPrevTitle());
            }
        }

        // The series id is the first five characters of the content id; an id shorter than five
        // characters throws here.
        final String seriesId = mContent.getContentId().substring(0, 5);

        Thread playNextContentThread = new Thread(new Runnable() {
            public void run() {
                mPlaylist.moveTo(mContext, isNext, CastUtils.getDecidedCastDeviceIdByState(mCastState, mCastDeviceId)
                        , mQualitySetting.load(), new Playlist.OnCompleteListener() {
                            @Override
                            public void onError(String errorCode, String message) {

                                Log.w("next content find failed. errorCode=" + errorCode + " ,msg=" + message);
                                error();

                                String logErrorCode = PREFIX_INTERFACE_ERROR + errorCode;

                                final String playerInfo = makePlayerInfoForErrorFA();
                                String contentId = mContent.getContentId();
                                AdditionalLogContainer.Companion.getInstance().enqueueAdditionalLog(logErrorCode, contentId);
                                AlertInfo alertInfo = new AlertInfo(playerInfo, contentId, null, null);
                                FADispatcher.Companion.getInstance().logErrorWithExtra(logErrorCode, alertInfo);

                                mStoreReviewManager.recordPlaybackError();
                                mContractView.showError(R.string.default_error_title, message);
                            }

                            // Builds the default message, appending "(B<code>)" when a code is
                            // given (code 12 gives "…(B12)"), and delegates to the two-argument
                            // form.
                            @Override
                            public void onError(String errorCode) {
                                ErrorMessage msg = new ErrorMessage(
                                        ErrorDomain.PlayerError,
                                        ErrorCategory.PlaybackError,
                                        ErrorReason.RequestContentInfoFailed,
                                        R.string.continuous_play_default_error_message);
                                String message = msg.getText();
                                onError(errorCode,
                                        !TextUtils.isEmpty(errorCode) ?
                                                message + "(B" + errorCode + ")" : message);
                            }

                            @Override
                            public void onSslError(int status, String url) {
                                Log.w("next content find failed. ssl error. status=" + status);
                                error();
                                sendFASslError(status, status, url);
                                mContractView.showError(R.string.dialog_title_ssl_error,
                                        OcspUtils.getDialogMessage(mContext, status), status);
                            }

                            @Override
                            public void onSuccess(ContentRecord content) {
                                // A result without content or data source URL is handled like a
                                // missing adjacent item.
                                if (content == null || TextUtils.isEmpty(content.mDataSourceUrl)) {
                                    Log.w("next content find failed. content=" + content);
                                    errorPlayNext(isNext, isCompleted);
                                } else {
                                    Log.w("next content find. contentId=" + content.getContentId());
                                    // Target PLAYING is set before the switch, so the new item
                                    // plays once prepared.
                                    changeTargetState(PLAYBACK_STATE_PLAYING);
                                    successPlayNext(content, isNext, seriesId);
                                }
                            }
                        });
            }
        });
        playNextContentThread.start();
    }

    /**
     * Stops and releases the player and hides the buffering indicator; the field itself is left as
     * is.
     */
    private void release() {
        if (mMediaPlayer != null) {
            mContractView.onBufferingChanged(false, mCurrentState);
            mMediaPlayer.stop();
            mMediaPlayer.release();
        }
    }

    private void removeOnChangeStateListener(IMediaPlayer.OnChangeStateListener listener) {
        mOnChangeStateListeners.remove(listener);
    }

    /**
     * Requests media focus for movie content with delayed gain allowed and pause-on-duck. The
     * request object is kept so the same one can be abandoned later. Nothing happens without an
     * AudioManager.
     */
    private void requestAudioFocus(boolean on) {
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            return;
        }

        if (on) {
            Log.v("requestAudioFocus.");
            AudioAttributes attrib = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build();
            mAudioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attrib)
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(this)
                    .build();
            am.requestAudioFocus(mAudioFocusRequest);
        } else {
            Log.v("abandonAudioFocus.");
            // Abandoning is skipped when focus was never requested.
            if (mAudioFocusRequest != null) {
                am.abandonAudioFocusRequest(mAudioFocusRequest);
            }
        }
    }

    /**
     * Loads end-of-playback recommend data once per content. With a next item it requests
     * next-content and next-book data; otherwise it requests general recommends and no-next book
     * data. Results come back through the completion* callbacks.
     */
    private void requestRecommendInformation() {
        if (mPlaybackEndInformation != null) {
            Log.i("already request recommend information.");
            return;
        }

        if (mContent.getNextContentInfoUri() != null) {
            Log.i("request next recommend information.");
            mPlaybackEndInformation = new PlaybackEndInformation(mContent.getAnimeRecommendNextContentInfo(),
                    mContent.getNextBookRecommendInfo(), mContent.getRelatedBookInfo(), this);
        } else {
            Log.i("request no next recommend information.");
            mPlaybackEndInformation = new PlaybackEndInformation(mContent.getAnimeRecommends(),
                    mContent.getNoNextBookRecommendInfo(), mContent.getRelatedBookInfo(), this);
        }
    }

    /**
     * Resumes playback from background. Streaming multi-device content is checked with the server
     * first: status 9 is ignored without error or playback, and other failures end in error. On
     * success, or when no check is needed, resume tracking restarts if still in background and
     * start() resumes.
     */
    private synchronized void restartInBackGround() {

        if (mContent.isStreaming() && mContent.getResume().isMultiDeviceState()) {
            mSimultaneousChecker.check(mContent.getResume().mInfoUrl,
                    new SimultaneousPlaybackChecker.OnCompleteListener() {
                        @Override
                        public void onError(int status) {
                            if (status == 9) {
                                return;
                            }
                            error();
                            mContractView.showError(SimultaneousPlaybackChecker.getTitleId(status), SimultaneousPlaybackChecker.getMsg(status), SimultaneousPlaybackChecker.getToastMsg(status), status);
                        }

                        @Override
                        public void onSSLError(int status, String url) {
                            error();
                            sendFASslError(status, status, url);
                            mContractView.showError(R.string.dialog_title_ssl_error, OcspUtils.getDialogMessage(mContext, status), OcspUtils.getToastMessage(mContext, status), status);
                        }

                        @Override
                        public void onSuccess() {
                            Log.v("simultaneous playback success.");
                            if (mInBackground) {
                                startResume(mContent.getResume());
                            }

                            start();
                        }
                    });
        } else {
            if (mInBackground) {
                startResume(mContent.getResume());
            }
            start();
        }
    }

    /**
     * The condition reads (position above 3 s and not stopped) or no earlier item. At 5000 ms in a
     * playing item → seek to 0. At 2000 ms with a previous item → playNext(false). At 2000 ms with
     * none → seek to 0.
     */
    private void seekIfOffsetTimeOver() {
        // 再生時間が3秒を超えているか前の動画がなければ先頭にseekする、それ以外なら前の動画を再生する
        if (getCurrentPosition() > PREVIOUS_OFFSET_TIME && !isStopped() || needsSeekTop()) {
            cancelSeek();
            seekTo(0);
        } else {
            playNext(false);
        }
    }

    /**
     * Debounces seeks: any pending seek is dropped and the new target runs after 500 ms on the
     * main looper. Returns the target unchanged.
     */
    private int seekToDelayed(int targetMsec) {
        mSeekHandler.removeMessages(COMMAND_SET_SEEK_POINT);
        final Message message = mSeekHandler.obtainMessage(COMMAND_SET_SEEK_POINT, targetMsec);
        mSeekHandler.sendMessageDelayed(message, 500);
        return targetMsec;
    }

    /**
     * The failure event carries the combined status-code string built in onLicenseError.
     */
    private void sendFAAcquireLicenseFailed(String errorCode) {
        Bundle param = new Bundle();
        param.putString("error_code", errorCode);
        param.putString("screen_name", "Player");
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.ACQUIRE_LICENSE_FAILED, param);
    }

    private void sendFAAcquireLicenseSuccess() {
        Bundle param = new Bundle();
        param.putString("screen_name", "Player");
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.ACQUIRE_LICENSE_SUCCESS, param);
    }

    /**
     * Alert for a failed foreground-service start, sent as "C100-5" with player context and
     * content id.
     */
    private void sendFAAlertErrorStreamingCannotStartServiceForBG() {
        final String playerInfo = makePlayerInfoForErrorFA();
        String contentId = mContent.getContentId();
        AlertInfo info = new AlertInfo(playerInfo, contentId, null, null);
        mFAEventCreator.sendAlertError(info, PREFIX_PLAYER_ERROR + STATUS_ERR_ENVIRONMENT + "-"
                + ERR_EXT_STREAMING_CANNOT_START_SERVICE_FOR_BG);
    }

    /**
     * time is in whole minutes, as computed in onDestroy, and playSpeed is a rate such as 1.5.
     * mCurrentQuality must be set, which openPlayer or the restore path does.
     */
    private void sendFAFinishPlay(int time, float playSpeed) {
        Bundle param = new Bundle();
        param.putString("content_id", mContent != null ? mContent.getContentId() : null);
        param.putString("play_time", String.valueOf(time));
        param.putString("screen_name", "Player");
        param.putString("play_speed", Float.toString(playSpeed));

        // Multiwindow
        if (mContractView.isMultiWindow()) {
            param.putString("multi_window_state", "マルチウィンドウ状態");
        } else {
            param.putString("multi_window_state", "通常状態");
        }
        // Offline/Streaming
        param.putString("playback_type", mContent != null ? (mContent.isStreaming() ? "streaming" : "download") :
                null);
        param.putString("selected_quality", String.valueOf(mCurrentQuality.getIntValue()));
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.FINISH_PLAY, param);
    }

    /**
     * Background and foreground transitions report the background-playback preference (on when
     * unset) and the playback type. The foreground event also reports the auto-skip and
     * continuous-play preferences; "contoff" true means continuous play is off.
     */
    private void sendFAPlayerBackground() {
        Bundle param = new Bundle();
        param.putString("screen_name", "BackgroundPlayer");
        param.putString("bgplay_state", mPreferenceHelper.loadBoolean("bgplayback", true) ? "1" : "0");
        param.putString("content_id", mContent != null ? mContent.getContentId() : null);
        param.putString("playback_type", mContent != null ? (mContent.isStreaming() ? "streaming" : "download") :
                null);
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.CHANGE_PLAYER_BACKGROUND, param);
    }

    private void sendFAPlayerForeground() {
        Bundle param = new Bundle();
        param.putString("bgplay_state", mPreferenceHelper.loadBoolean("bgplayback", true) ? "1" : "0");
        param.putString("screen_name", "Player_foreground");
        param.putString("content_id", mContent != null ? mContent.getContentId() : null);

        // AutoSkip
        param.putString("autoskip_state", mPreferenceHelper.loadBoolean("opskip") ? "1" : "0");

        // AutoPlay
        param.putString("autoplay_state", !mPreferenceHelper.loadBoolean("contoff") ? "1" : "0");
        // Offline/Streaming
        param.putString("playback_type", mContent != null ? (mContent.isStreaming() ? "streaming" : "download") :
                null);
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.CHANGE_PLAYER_FOREGROUND, param);
    }

    /**
     * The remote-control events below send the content id with screen "Player", and need mContent
     * to be set.
     */
    private void sendFARemoteFastforward() {
        Bundle param = new Bundle();
        param.putString("content_id", mContent.getContentId());
        param.putString("screen_name", "Player");
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.REMOTE_FASTFORWARD, param);
    }

    private void sendFARemoteNext() {
        Bundle param = new Bundle();
        param.putString("content_id", mContent.getContentId());
        param.putString("screen_name", "Player");
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.REMOTE_NEXT, param);
    }

    private void sendFARemotePlay() {
        Bundle param = new Bundle();
        param.putString("content_id", mContent.getContentId());
        param.putString("screen_name", "Player");
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.REMOTE_PLAY, param);
    }

    private void sendFARemotePrevious() {
        Bundle param = new Bundle();
        param.putString("content_id", mContent.getContentId());
        param.putString("screen_name", "Player");
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.REMOTE_PREVIOUS, param);
    }

    private void sendFARemoteRewind() {
        Bundle param = new Bundle();
        param.putString("content_id", mContent.getContentId());
        param.putString("screen_name", "Player");
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.REMOTE_REWIND, param);
    }

    /**
     * Reports whichever screen is visible: the next-item recommend, the no-next recommend, or the
     * player itself.
     */
    private void sendFAScreenView() {
        if (mContractView.isShowingNextRecommend()) {
            sendFAScreenViewOpenRecommend("Player_continuation");
        } else if (mContractView.isShowingNoNextRecommend()) {
            sendFAScreenViewOpenRecommend("Player_finish");
        } else {
            sendFAScreenViewPlayer();
        }
    }

    private void sendFAScreenViewOpenRecommend(String screenName) {
        Bundle param = new Bundle();
        param.putString("content_id", mContent != null ? mContent.getContentId() : null);
        param.putString("screen_name", screenName);
        param.putString("screen_class", "PlayerActivity");
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.SCREEN_VIEW, param);
    }

    private void sendFAShowRecommend() {
        Bundle param = new Bundle();
        param.putString("content_id", mContent.getContentId());
        param.putString("screen_name", "Player");
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.SHOW_RECOMMEND, param);
    }

    /**
     * The error code string comes from a resource chosen by status, formatted with the original
     * status. Skipped once the activity is finishing.
     */
    private void sendFASslError(int status, int originStatus, String sslErrorUrl) {
        // Activityが終了してる場合は処理しない
        if (isFinishingActivity()) {
            Log.v("player has been already closed, do nothing");
            return;
        }
        final String errorCode = mContext.getString(OcspUtils.getErrorCodePrefix(status), originStatus);
        FADispatcher.Companion.getInstance().logSslError(errorCode, sslErrorUrl, "Player");
    }

    /**
     * For streaming content with a previous web view URL, broadcasts it locally as
     * "CALL_PREVIOUS_URL"; other content sends nothing.
     */
    private void sendPreviousUrl(ContentRecord content) {
        if (content == null || !content.isStreaming() || TextUtils.isEmpty(content.mPreviousWebViewUrl)) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("URL", content.mPreviousWebViewUrl);
        intent.setAction("CALL_PREVIOUS_URL");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Installs the playlist and its current content. A null playlist or content enters the error
     * state and picks the dialog from mVia. Launches from "DownloadList", "Notification" or local
     * play show the no-content error; others show a generic play error without code.
     */
    private boolean setContent(Playlist playlist) {
        if (playlist == null || playlist.getContent() == null) {
            error();
            if (!"DownloadList".equals(mVia) && !"Notification".equals(mVia) && !mLocalPlay) {
                mContractView.showPlayErrorWithoutCode();
            } else {
                mContractView.showNoContentError();
            }
            return false;
        }

        mPlaylist = playlist;
        mContent = mPlaylist.getContent();
        sendPreviousUrl(mContent);
        return true;
    }

    /**
     * Media session callback for Bluetooth and headset buttons. Only key-up events of
     * ACTION_MEDIA_BUTTON while playing or paused are handled, through onControlEvent. The event
     * is passed on to the default handling in both paths.
     */
    private MediaSession.Callback setMediaSessionCallback() {
        return new MediaSession.Callback() {
            @Override
            public boolean onMediaButtonEvent(@NonNull Intent mediaButtonIntent) {
                if (!isInPlaybackState()) {
                    return super.onMediaButtonEvent(mediaButtonIntent);
                }
                KeyEvent keyEvent = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonIntent.getAction())
                        && keyEvent != null && KeyEvent.ACTION_UP == keyEvent.getAction()) {
                    onControlEvent(keyEvent.getKeyCode());
                }
                return super.onMediaButtonEvent(mediaButtonIntent);
            }
        };
    }

    /**
     * Sets gain as the player volume: 1.0 on focus gain, 0.3 when ducking.
     */
    private void setPlayerVolume(float gain) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(gain);
        }
    }

    /**
     * Creates the media session only when the device has a Bluetooth adapter. Its state is set to
     * PLAYING at position 0 and speed 1.
     */
    private void setupBluetooth() {
        BluetoothManager dev = (BluetoothManager)
                mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = dev.getAdapter();
        if (adapter == null) {
            Log.v("device does not support Bluetooth.");
            return;
        }
        mMediaSession = new MediaSession(mContext, mContext.getPackageName());
        mMediaSession.setCallback(setMediaSessionCallback());
        PlaybackState state = new PlaybackState.Builder().setState(PlaybackState
                .STATE_PLAYING, 0, 1).build();
        mMediaSession.setPlaybackState(state);
        mMediaSession.setActive(true);
    }

    /**
     * Chooses the dialog for a player error after entering the error state. Streaming errors with
     * extra -2002, -100859, -100870 or -38 show the license-expired message with "(C<code>)"
     * appended. what 1 with extra -2001 gets a dedicated dialog, and anything else gets the
     * generic play error.
     */
    private void showErrorDialog(int what, int extra, String errorCode) {
        error();
        if (mContent.isStreaming() &&
                (extra == -2002 || extra == -100859 || extra == -100870 || extra == -38)) {
            ErrorMessage errMsg = new ErrorMessage(
                    ErrorDomain.PlayerError,
                    ErrorCategory.LicenseError,
                    ErrorReason.LicenseExpired,
                    R.string.dialog_message_error_license_expired);
            String message = errMsg.getText();
            if (!TextUtils.isEmpty(errorCode)) {
                message += "(" + PREFIX_PLAYER_ERROR + errorCode + ")";
            }
            mContractView.showError(R.string.dialog_title_error_license_expired, message);
        } else if (what == 1 && extra == -2001) {

            Log.v("C1-2001 Error");
            mContractView.showC12001Error(errorCode);
        } else {
            Log.v("Play Error");
            mContractView.showPlayError(errorCode);
        }
    }

    /**
     * Builds the auto-skip configuration from the content's id, wait time, minimum skip time and
     * chapters, or an empty configuration without content, and starts monitoring.
     */
    private void startAutoSkipMonitoring(AutoSkipMonitoringOption option) {
        AutoSkipConfiguration configuration = null;
        if (mContent != null) {
            configuration = new AutoSkipConfiguration(mContent.getContentId(),
                    mContent.mSkipWaitTime,
                    mContent.mMinTimeToSkip,
                    mContent.getChapters());
        } else {
            // コンテンツ情報が取得できない場合は空の設定で監視を開始する
            Log.i("AutoSkipConfiguration create failed: could not get content info.");
            configuration = new AutoSkipConfiguration();
        }
        startMonitoringTimer(configuration, option);
    }

    /**
     * Runs the surface poll on a new thread, so the 100 ms sleeps do not block the caller; the
     * retry count is reset first.
     */
    private void startCheckValidSurfaceView(final int startPosition, final int validDownloadPoint) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                mValidCheckRetryCount = 0;
                checkValidSurfaceView(startPosition, validDownloadPoint);
            }
        });
        thread.start();
    }

    /**
     * Starts PlayerService in the foreground once. The intent passes the player context tag,
     * content id, initial state, and a ResultReceiver on the main looper that clears the running
     * flag when the service reports back. A failed start is only reported to analytics.
     */
    private void startForegroundService(int state) {
        if (isPlayerServiceRunning) {
            return;
        }

        Intent intent;
        intent = new Intent(mContext, PlayerService.class);
        intent.putExtra("extra_info1", makePlayerInfoForErrorFA());
        intent.putExtra("extra_info2", mContent.getContentId());
        intent.putExtra("playback_state", state);
        intent.putExtra("extra_callback", new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                isPlayerServiceRunning = false;
            }
        });

        ServiceStarter starter = new ServiceStarter();
        boolean started = starter.startForegroundSafely(mContext, intent);
        if (started) {
            isPlayerServiceRunning = true;
        } else {
            sendFAAlertErrorStreamingCannotStartServiceForBG();
        }
    }

    /**
     * For the same content id the running timer is restarted, and the new configuration and option
     * are ignored. Otherwise the old timer is finished, the skip view cleared, and a new timer
     * created with this presenter as both information source and delegate.
     */
    private void startMonitoringTimer(AutoSkipConfiguration configuration, AutoSkipMonitoringOption option) {
        if (mAutoSkipMonitoringTimer != null) {
            boolean isAlreadyschedule = mContent != null && mContent.getContentId().equals
                    (mAutoSkipMonitoringTimer.currentContentId());
            if (isAlreadyschedule) {
                mAutoSkipMonitoringTimer.restartMonitoring();
                return;
            } else {
                finishAutoSkipMonitoring();
                mContractView.clearAutoSkipView();
            }
        }
        mAutoSkipMonitoringTimer = AutoSkipMonitoringTimer.Companion.startMonitoringTimer(configuration, this, this, option);
    }

    /**
     * If the player is still opening, licensing or preparing and this is not a background resume,
     * the start is deferred: onPrepared sees mRestartPlayback and calls start(true). Otherwise the
     * state goes to IDLE and start(retryFlag) runs.
     */
    private void startPlayer(boolean retryFlag, boolean licenseResumeFlag) {
        mRestartPlayback = isInitializeState() && !licenseResumeFlag;
        if (!mRestartPlayback) {
            changeCurrentState(PLAYBACK_STATE_IDLE);
            start(retryFlag);
        }
    }

    /**
     * The context must implement MediaController.MediaPlayerControl. The last argument is "0" for
     * streaming and "1" for downloaded content.
     */
    private void startResume(ResumeRecord resume) {
        ResumeManager.getInstance().start((MediaController.MediaPlayerControl) mContext, resume, mContent.isStreaming
                () ? "0" : "1");
    }

    /**
     * Sets both states to STOPPED and stops the player without releasing it; without a player only
     * the current state changes.
     */
    private void stop() {
        if (mMediaPlayer != null) {
            changeTargetState(PLAYBACK_STATE_STOPPED);
            changeCurrentState(PLAYBACK_STATE_STOPPED);
            mMediaPlayer.stop();
        } else {
            changeCurrentState(PLAYBACK_STATE_STOPPED);
        }
    }

    /**
     * Switches to the item returned by the playlist. The previous-URL broadcast, recommend reset
     * and reload, and auto-skip restart run for the new content. Once display info is refreshed,
     * the resume point is forced to 0, and start(true) runs on the main looper after the bandwidth
     * tracker is flushed.
     */
    private void successPlayNext(final ContentRecord content, final boolean isNext, final
                                 String seriesId) {
        sendPreviousUrl(content);
        mContent = content;
        clearRecommend();
        requestRecommendInformation();
        AutoSkipMonitoringOption option = new AutoSkipMonitoringOption();
        option.isNeedFirstSkipCountdown = true;
        startAutoSkipMonitoring(option);
        UpdateInfoManager.clearInstance();
        UpdateInfoManager.getInstance().updateDisplayInfo(content.getContentId(), new UpdateInfoManager
                .UpdateInfoListener() {
            @Override
            public void onFinished(UpdateInfoManager.ResultCode result) {
                mContractView.showDisplayInfo();
                // レジュームポイントは0固定。
                mContent.getResume().mPoint = 0;

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mFAPlayTimeAggregator.flush();
                        start(true);
                    }
                });
            }
        });
    }

    /**
     * Undoes initReceiver: removes the notifier listener, unregisters the system receivers,
     * releases the media session and abandons audio focus. Only the notifier is removed from the
     * state listeners.
     */
    private void terminateReceiver() {
        if (!mInitReceiver) {
            return;
        }

        removeOnChangeStateListener(mPlaybackNotifier.mChangeStateListener);
        mContext.unregisterReceiver(mBTConnectReceiver);
        mContext.unregisterReceiver(mNoisyReceiver);
        if (mMediaSession != null) {
            mMediaSession.release();
        }
        requestAudioFocus(false);
        mContext.unregisterReceiver(mPowerSaveModeReceiver);
        mContext.unregisterReceiver(mDataSaverReceiver);
        mInitReceiver = false;
    }

    /**
     * Shares at once when display info is already loaded; otherwise it loads the info first and
     * shares from the callback.
     */
    private void transitionToTwitter() {

        if (UpdateInfoManager.getInstance().isUpdateInfoDone()) {
            mContractView.transitionToTwitter(UpdateInfoManager.getInstance().getTwitterMessage());
        } else {
            UpdateInfoManager.getInstance().updateDisplayInfo(mContent.getContentId(), new
                    UpdateInfoManager.UpdateInfoListener() {
                        @Override
                        public void onFinished(UpdateInfoManager.ResultCode result) {
                            mContractView.transitionToTwitter(UpdateInfoManager.getInstance().getTwitterMessage());
                        }
                    });
        }
    }

    /**
     * Exceptions from unbinding, such as for a connection never bound, are logged and ignored.
     */
    private void unbindService() {
        try {
            mContext.unbindService(mPlayerServiceConnection);
        } catch (Exception e) {
            Log.w("failed.", e);
        }
    }


    /**
     * null is accepted and stored; the button image changes only for a non-null value.
     */
    private void updateCurrentFastforwardSeekTime(@Nullable SeekTimeSettingDefinition seektime) {
        mCurrentFastforwardSeekTime = seektime;
        if (mCurrentFastforwardSeekTime != null) {
            mContractView.setFastForwardButtonImageResource(seektime);
        }
    }

    private void updateCurrentRewindSeekTime(@Nullable SeekTimeSettingDefinition seektime) {
        mCurrentRewindSeekTime = seektime;
        if (mCurrentRewindSeekTime != null) {
            mContractView.setRewindButtonImageResource(seektime);
        }
    }

    /**
     * The view's favorite mark follows whether the server update succeeded.
     */
    private void updateFavorite(String contentId) {
        UpdateInfoManager.getInstance().updateFavorite(contentId, new UpdateInfoManager.UpdateInfoListener() {
            @Override
            public void onFinished(UpdateInfoManager.ResultCode result) {
                mContractView.changeFavorite(
                        result == UpdateInfoManager.ResultCode.SUCCESS);
            }
        });
    }

    @Override
    public boolean canStartMonitoring() {
        return mContractView.canStartMonitoring();
    }

    /**
     * Drops the pending delayed seek and clears the accumulated target, so the next forwardSeek
     * starts from the real position.
     */
    public void cancelSeek() {
        mSeekHandler.removeMessages(COMMAND_SET_SEEK_POINT);
        mContractView.finishedSeekOperation();
        mTargetSeekPoint = null;
    }

    /**
     * 再生速度を変える。
     *
     * @param playSpeedDefinition 再生速度定義
     */
    public void changeFastPlayback(PlaySpeedSettingDefinition playSpeedDefinition) {
        // Applies a speed only when it matches a configurable definition and the player accepts
        // it; only then is the saved speed updated. Without a player nothing changes.
        if (mMediaPlayer == null) {
            return;
        }

        for (PlaySpeedSettingDefinition definition : PlaySpeedSetting.Companion.getConfigurables()) {
            if (definition.equals(playSpeedDefinition)) {
                if (mMediaPlayer.setSpeed(definition.playSpeed())) {
                    mPlaySpeed = definition;

                    PlaySpeedSettingMenuItem.INSTANCE.getPlaySpeed().save(mPlaySpeed.playSpeed());
                }
            }
        }
    }

    @Override
    public void changeFastforwardSeekTime(SeekTimeSettingDefinition seektime) {
        updateCurrentFastforwardSeekTime(seektime);
    }

    @Override
    public void changeFavorite() {
        updateFavorite(mContent.getContentId());
    }

    /**
     * Switches quality by reopening. The player is stopped, the state reset to IDLE with target
     * PLAYING, and start(false) reopens without a new license. The old value is logged even when
     * the switch is refused; an unknown index or a stopped state changes nothing.
     */
    @Override
    public void changeQuality(int index) {
        Log.v("quality changed. " + mCurrentQuality.getIntValue() + " -> " + index);
        if (isStopped()) {
            return;
        }

        QualitySettingDefinition definition = QualitySettingDefinition.Companion.fromInt(index);
        if (definition == null) {
            return;
        }

        mCurrentQuality = definition;
        stop();
        changeCurrentState(PLAYBACK_STATE_IDLE);
        changeTargetState(PLAYBACK_STATE_PLAYING);

        mFAPlayTimeAggregator.flush();
        start(false);
    }

    @Override
    public void changeRewindSeekTime(SeekTimeSettingDefinition seektime) {
        updateCurrentRewindSeekTime(seektime);
    }

    /**
     * Manual skip choices go to the auto-skip timer by chapter id.
     */
    public void changedManualSkip(int chapterId) {
        mAutoSkipMonitoringTimer.changedManualSkip(chapterId);
    }

    public void changedSkipUnnecessary(int chapterId) {
        mAutoSkipMonitoringTimer.changedSkipUnnecessary(chapterId);
    }

    /**
     * Forwards a completion request to the player when one exists.
     */
    public void completePlayback() {
        if (mMediaPlayer != null) {
            mMediaPlayer.completePlayback();
        }
    }

    /**
     * Recommend loader callbacks: each finished view model is handed straight to the view.
     */
    @Override
    public void completionNextRelatedBookView(@NotNull AnimeRelatedBookViewModel viewModel) {
        mContractView.showNextRelatedBookView(viewModel);
    }

    @Override
    public void completionNoNextRelatedBookView(@NotNull AnimeRelatedBookViewModel viewModel) {
        mContractView.showNoNextRelatedBookView(viewModel);
    }

    @Override
    public void completionRecommendNextContentView(@NotNull AnimeRecommendNextContentViewModel viewModel) {
        mContractView.showRecommendNextContentView(viewModel);
    }

    @Override
    public void completionRecommendView(@NotNull AnimeRecommendViewModel viewModel) {
        mContractView.showRecommendView(viewModel);
    }

    /**
     * "contoff" true means continuous play is off, so the mode is its negation.
     */
    @Override
    public boolean continuousPlaybackMode() {
        return !mPreferenceHelper.loadBoolean("contoff");
    }

    /**
     * Auto-skip timer callbacks are forwarded to the view.
     */
    @Override
    public void enteredAutoSkipChapter(@NotNull AutoSkipInfo info) {
        mContractView.enteredAutoSkipChapter(info);
    }

    @Override
    public void enteredForceSkipChapter(@NotNull AutoSkipInfo info) {
        mContractView.enteredForceSkipChapter(info);
    }

    @Override
    public void exitCurrentAutoSkipChapter() {
        mContractView.exitCurrentAutoSkipChapter();
    }

    /**
     * プレイヤー終了。
     */
    public void finishActivity() {
        // Raises the application-wide stopping flag, stops playback and closes the screen; the
        // player is released later in onDestroy.
        MyApplication.getInstance().mPlayerActivityIsStopping = true;
        stop();
        mContractView.finish();
    }

    public void finishAutoSkipMonitoring() {
        mAutoSkipMonitoringTimer.finishMonitoring();
    }

    /**
     * Pushes the title and prev/next availability for the current state to the view; nothing
     * happens without content.
     */
    @Override
    public void forceUpdatePlaybackControls() {
        if (mContent != null) {
            mContractView.setTitle(mContent.getTitle());
            mContractView.updatePlaybackControls(mCurrentState, mContent.isStreaming(), mContent.getPrevContentInfoUri()
                                                 , mContent.getNextContentInfoUri());
        }
    }

    @Override
    public ContentQuality getContentQuality() {
        return mContent.mContentQuality;
    }

    /**
     * Auto-skip reads the position through this; it returns the same value as getCurrentPosition.
     */
    @Override
    public int getCurrentPlaybackTime() {
        return getCurrentPosition();
    }

    @Override
    public int getCurrentPosition() {
        // Returns 0 after completion, -1 while no prepared player exists, and otherwise the player
        // position in milliseconds.
        if (isCompleted()) {
            return 0;
        }

        if (mMediaPlayer != null && mPrepared) {
            return mMediaPlayer.getCurrentPosition();
        }
        return -1;
    }

    /**
     * コンテンツの全再生時間を取得
     *
     * @return int duration
     */
    @Override
    public int getDuration() {
        // Returns -1 outside PLAYING and PAUSED, so forwardSeek treats preparing or seeking as
        // having no duration.
        if (isInPlaybackState() && mMediaPlayer != null) {
            return mMediaPlayer.getDuration();
        }
        return -1;
    }

    /**
     * 早送りボタンの押下時にシークする時間を取得。
     *
     * @return 時間(秒)
     */
    public int getFastForwardSeekTime() {
        // Integer division truncates: 15000 ms gives 15. Needs the current setting to be loaded.
        return mCurrentFastforwardSeekTime.getSeekTimeMilliSeconds() / 1000;
    }

    /**
     * Position of the current setting in its option list, as the definition reports it.
     */
    public int getForwardSeekTimePosition() {
        return mCurrentFastforwardSeekTime.getPosition();
    }

    /**
     * 再生スピードの取得。
     * 保存が必要な値なのでMediaPlayerから取得せずにローカルフィールドの値を返す。
     *
     * @return 再生速度定義
     */
    @NonNull
    public PlaySpeedSettingDefinition getPlaySpeed() {
        // Falls back to the 1x definition while no speed has been loaded.
        if (mPlaySpeed == null) {
            return PlaySpeedSetting.Companion.getDefinitionValue(PlaySpeedSettingDefinitionInt.ONE.getIntValue());
        }
        return mPlaySpeed;
    }

    /**
     * 選択している再生スピードを取得。
     *
     * @return 再生スピード
     */
    @Override
    public float getPlaySpeedRate() {
        // playSpeed() is divided by 100, so 150 gives 1.5.
        return getPlaySpeed().playSpeed() / 100F;
    }

    /**
     * 戻るボタンの押下時にシークする時間を取得。
     *
     * @return 時間(秒)
     */
    public int getRewindSeekTime() {
        return mCurrentRewindSeekTime.getSeekTimeMilliSeconds() / 1000;
    }

    public int getRewindSeekTimePosition() {
        return mCurrentRewindSeekTime.getPosition();
    }

    /**
     * ストアレビュー要求フラグを取得.
     *
     * @return ストアレビュー要求するか否かのフラグ
     */
    public String getStoreReviewFlagToStr() {
        // Feeds the review prompter a start point, end point and duration. After completion the
        // end and the duration are both the full length; with an unknown duration all three are 0.
        // Example: started at 60000, resume at 900000, duration 1440000 → those three values pass
        // through unchanged.
        int startTime = startPoint;
        int endTime = mContent.getResume().mPoint;
        int duration = getDuration();
        if (isCompleted()) {
            endTime = mMediaPlayer != null ? mMediaPlayer.getDuration() : duration;
            duration = endTime;
        } else if (duration < 0) {
            startTime = 0;
            endTime = 0;
            duration = 0;
        }
        ReviewPrompter reviewPrompter = new ReviewPrompter();
        return String.valueOf(reviewPrompter.shouldRequestReview(startTime , endTime , duration));
    }

    @Override
    public String getTitle() {
        return mContent.getTitle();
    }

    @Override
    public boolean isAutoSkipAvailable(@NonNull String chapterType, int chapterNumber) {
        return mContractView.isAutoSkipAvailable(chapterType, chapterNumber);
    }

    @Override
    public boolean isAutoSkipButtonShown() {
        return mContractView.isAutoSkipButtonShown();
    }

    /**
     * オートスキップ設定の確認。
     *
     * @return Boolean オートスキップON(true) or OFF(false)
     */
    public Boolean isAutoSkipMode() {
        return mAutoSkipPlayerSetting.isAutoSkipMode();
    }

    @Override
    public boolean isAutoSkipReady() {
        return mContractView.isAutoSkipReady();
    }

    /**
     * Background playback needs both the preference (on when unset) and the overlay permission.
     */
    public boolean isBGPlayback() {
        return mPreferenceHelper.loadBoolean("bgplayback", true)
                && Settings.canDrawOverlays(mContext);
    }

    /**
     * This presenter reports local playback every time.
     */
    @Override
    public boolean isCast() {
        return false;
    }

    @Override
    public boolean isCompleted() {
        return mCurrentState == PLAYBACK_STATE_COMPLETED;
    }

    @Override
    public boolean isCountdownInProgress() {
        return mContractView.isCountdownInProgress();
    }

    @Override
    public boolean isEqualCurrentAutoSkipChapter(int chapterId) {
        return mContractView.isEqualCurrentAutoSkipChapter(chapterId);
    }

    @Override
    public boolean isError() {
        return mCurrentState == PLAYBACK_STATE_ERROR;
    }

    /**
     * Streaming checks for a next-content URI; downloaded content asks the playlist whether it can
     * move forward.
     */
    @Override
    public boolean isGoToNextContent() {
        if (isStreaming()) {
            return mContent.getNextContentInfoUri() == null ? false : true;
        } else {
            return mPlaylist.canMoveToNext(mContext, true) ? true : false;
        }
    }

    @Override
    public boolean isIdle() {
        return mCurrentState == PLAYBACK_STATE_IDLE;
    }

    public Boolean isInBackground() {
        return mInBackground;
    }

    @Override
    public boolean isInPlaybackState() {
        // MediaPlayerの状態とは同一ではなく、アプリ側でのフラグによる判断
        return (mCurrentState == PLAYBACK_STATE_PLAYING || mCurrentState == PLAYBACK_STATE_PAUSED);
    }

    /**
     * Covers the three steps between opening and prepared; PREPARED itself is not included.
     */
    @Override
    public boolean isInitializeState() {
        return (mCurrentState == PLAYBACK_STATE_OPENING ||
                mCurrentState == PLAYBACK_STATE_AQUIRELICENSE ||
                mCurrentState == PLAYBACK_STATE_PREPARING);
    }

    /**
     * PictureInPicture非対応モデルのチェック。
     *
     * @return true: PiP不可,false: PiP可
     */
    public boolean isPIPBlackList() {
        return mPIPBlackList.isBlacklistedModel();
    }

    @Override
    public boolean isPause() {
        return (isInPlaybackState() && mCurrentState == PLAYBACK_STATE_PAUSED);
    }

    /**
     * Requires both the presenter state and the player's own isPlaying.
     */
    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    public boolean isPrepared() {
        return mPrepared;
    }

    @Override
    public boolean isPreparing() {
        return (mCurrentState == PLAYBACK_STATE_PREPARING);
    }

    @Override
    public boolean isSeeking() {
        return (mCurrentState == PLAYBACK_STATE_SEEKING);
    }

    /**
     * The three end states: error, stopped and completed.
     */
    @Override
    public boolean isStopped() {
        return (mCurrentState == PLAYBACK_STATE_ERROR || mCurrentState == PLAYBACK_STATE_STOPPED || mCurrentState ==
                PLAYBACK_STATE_COMPLETED);
    }

    public boolean isStreaming() {
        return mContent != null && mContent.isStreaming();
    }

    /**
     * True when the level the content would map the given setting to differs from the level in
     * use. Without a content table the setting itself is compared.
     */
    public boolean needChangeQuality(QualitySettingDefinition quality) {
        ContentQuality contentQuality = getContentQuality();
        QualitySettingDefinition targetQuality = contentQuality != null ? contentQuality.getContentQuality(quality) : quality;
        return mCurrentQuality.getIntValue() != targetQuality.getIntValue();
    }

    /**
     * Streaming: true without a previous URI. Downloaded: true when the playlist cannot move
     * backward.
     */
    @Override
    public boolean needsSeekTop() {
        return mContent.isStreaming() ? mContent.getPrevContentInfoUri() == null : !mPlaylist.canMoveToNext(mContext, false);
    }

    /**
     * Full gain restores the volume. Loss pauses playing content, with a toast in background, or,
     * while still initialising, makes onPrepared start paused. Ducking lowers the volume to 30%.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.v("onAudioFocusChange. focusChange=" + focusChange);
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Vol=100%に設定
                setPlayerVolume(1.0f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (isPlaying()) {
                    pause();

                    if (mInBackground) {
                        mContractView.showToast(R.string.toast_bgplayback_pause);
                    }
                } else if (isInitializeState()) {
                    changeTargetState(PLAYBACK_STATE_PAUSED);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Vol=30%に設定
                setPlayerVolume(0.3f);
                break;
            default:
                break;
        }
    }

    // MediaPlayer.OnBufferingUpdateListener
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Buffering updates are dropped once the activity is finishing.
        if (isFinishingActivity()) {
            //Activityが終了してる場合は処理しない
            Log.w("onBufferingUpdate cancel. activity finished.");
            return;
        }

        Log.v("onBufferingUpdate. percent=" + percent);

        mContractView.onBufferingUpdate(percent);
    }

    // com.google.android.gms.cast.framework.CastStateListener
    @Override
    public void onCastStateChanged(int newState) {
        // On connect it remembers the current session's device id for Playlist.moveTo; every
        // change is forwarded to the view.
        Log.v("onCastStateChanged. state=" + newState);

        if (newState == CastState.CONNECTED) {
            CastSession session = mCastContext.getSessionManager().getCurrentCastSession();
            if (session != null && session.getCastDevice() != null) {
                mCastDeviceId = session.getCastDevice().getDeviceId();
            }
        }
        mContractView.onCastStateChanged(newState);
    }

    // IMediaPlayer.OnChangeStateListener
    @Override
    public void onChangeState(int state, ContentRecord content) {
        // The presenter is one of its own state listeners. It refreshes the view and the controls,
        // and tells ResumeManager the new state and the background flag.
        mContractView.onChangeState(state, content);
        mContractView.updatePlaybackControls(state, mContent.isStreaming(), mContent.getPrevContentInfoUri(),
                                             mContent.getNextContentInfoUri());
        ResumeManager.getInstance().mChangeStateListener.onChangeState(state, mInBackground);
    }

    // OnCompletionListener
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Ignored when finishing, or when not playing, paused or seeking. Otherwise both states
        // become COMPLETED; with continuous play on, the next item starts, else the end screen or
        // recommend is shown.
        if (isFinishingActivity() || (!isInPlaybackState() && !isSeeking())) {
            //Activityが終了してる場合は処理しない
            Log.w("onCompletion cancel. activity finish=" + isFinishingActivity() + ", state=" + mCurrentState);
            return;
        }
        mTargetSeekPoint = null;
        mContractView.dismissPlaySpeedList();
        changeCurrentState(PLAYBACK_STATE_COMPLETED);
        changeTargetState(PLAYBACK_STATE_COMPLETED);
        if (!mPreferenceHelper.loadBoolean("contoff")) {
            Log.v("onCompletion. play next.");
            playNext(true);
        } else {
            Log.v("onCompletion. show recommend. inBackground=" + mInBackground);

            if (mInBackground) {
                // バックグランドによる画面非表示の場合通知
                mContractView.showToast(R.string.toast_bgplayback_finish);
            }
            completedPlayback();
        }
    }

    /**
     * Teardown order: remote receiver, system receivers, display manager, player release and
     * service unbind. Then come the finish-play event (minutes since first start, only if playback
     * started), tracker flush, recommend cancel and auto-skip stop.
     */
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mRemoteControlReceiver);
        // レシーバ解除
        terminateReceiver();
        mDisplayManager.onDestroy();
        // Player解放
        release();
        unbindService();
        if (playStartTime != 0) {
            sendFAFinishPlay((int) ((System.currentTimeMillis() - playStartTime) / 60 / 1000), mPlaySpeed.playSpeed()
                    / 100F);
        }

        mFAPlayTimeAggregator.flush();
        clearPlaybackEndInformation();
        finishAutoSkipMonitoring();
    }

    // OnErrorListener
    @Override
    public void onError(MediaPlayer mp, int what, int extra, Throwable throwable) {

        // Handles a player error in three tiers. A prepared player with extra -38 is reopened.
        // Downloaded content with a qualifying code gets one license retry. Anything else is
        // logged and shown through showErrorDialog.
        if (isFinishingActivity()) {
            //Activityが終了してる場合は処理しない
            Log.w("onError cancel. activity finished.");
            return;
        }

        Log.w("onError. what=" + what + ", extra=" + extra);
        // The code is what and extra joined by a dash after MiscUtils.absIntToLong. What 1 with
        // extra -2001 gives "1-2001", matching the C1-2001 case in showErrorDialog.
        String errorCode = String.format(Locale.getDefault(), "%d-%d", what, MiscUtils.absIntToLong(extra));

        if (canRetryPlay(extra)) {
            // The flag makes the reopened player use getSurfaceView(true) and blocks the license
            // retry until the next prepare.
            mPlayErrorRetry = true;
            release();
            mMediaPlayer = null;
            start(false);
            return;
        }

        // Only downloaded content takes this branch; streaming errors go on to showErrorDialog.
        if (!mPlayErrorRetry && !mContent.isStreaming() && canRetryLicense(extra)) {
            // エラー発生時にライセンス取得を試す。
            mLicenseRetry = true;

            LicenseManager.Request request = new LicenseManager.Request();
            request.mContentId = mContent.getContentId();
            acquireLicense(request);
            return;
        }

        String logErrorCode = PREFIX_PLAYER_ERROR + errorCode;
        final String errInfo = mp.toString();
        // throwable must be non-null; its text and stack trace go into the report.
        final String errOpt = throwable.toString() + " " + Arrays.toString(throwable.getStackTrace());
        final String playerInfo = makePlayerInfoForErrorFA();
        String contentId = mContent.getContentId();
        AdditionalLogContainer.Companion.getInstance().enqueueAdditionalLog(errorCode, contentId);
        AlertInfo alertInfo = new AlertInfo(playerInfo, contentId, null, null);
        FADispatcher.Companion.getInstance().logPlayerError(logErrorCode, errInfo, what, extra, errOpt, throwable, alertInfo);

        mStoreReviewManager.recordPlaybackError();

        showErrorDialog(what, extra, errorCode);
    }

    /**
     * what 701 switches the buffering indicator on and 702 switches it off. 100104 carries the
     * current bandwidth in extra, which is recorded for streaming content against the quality in
     * use.
     */
    @Override
    public void onInfo(MediaPlayer mp, int what, int extra) {
        if (what == 701) {
            mContractView.onBufferingChanged(true, mCurrentState);
        } else if (what == 702) {
            mContractView.onBufferingChanged(false, mCurrentState);
        } else if (what == 100104) {
            Log.v("Current playing bandwidth:" + extra);
            if (mContent != null && mContent.isStreaming()) {
                mFAPlayTimeAggregator.updateRate(mCurrentQuality, extra);
            }
        }
    }

    /**
     * Keyboard keys share the remote-control dispatch.
     */
    public void onKeyBoardControl(int keyCode) {
        onControlEvent(keyCode);
    }

    /**
     * Acts only on a "notify_play" intent when no earlier one is pending. A valid playlist marks
     * the intent pending, targets PLAYING and resets the display. In the foreground it runs the
     * simultaneous-playback chain at once; in background the chain runs from the next onStart.
     * Auto-skip monitoring then restarts for the content.
     */
    @Override
    public void onNewIntent(Intent intent) {
        mVia = intent.getStringExtra("via");
        if (!mOnNewIntent && intent.hasExtra("notify_play")) {
            if (!setContent(onLaunch(intent))) {
                return;
            }

            if (isError()) {
                return;
            }

            mOnNewIntent = true;
            if (intent.hasExtra("notify_play")) {
                changeTargetState(PLAYBACK_STATE_PLAYING);
            }

            initDisplayView();

            if (!mInBackground) {
                checkSimultaneousPlayback(false, false);
            }
            AutoSkipMonitoringOption option = new AutoSkipMonitoringOption();
            option.isNeedFirstSkipCountdown = true;
            startAutoSkipMonitoring(option);
        }
    }

    /**
     * Clears the recreate flag and detaches the Cast listeners, which onResume attaches again.
     */
    @Override
    public void onPause() {
        mActivityRecreate = false;
        if (mCastContext != null) {
            mCastContext.removeCastStateListener(this);
            mCastContext.getSessionManager().removeSessionManagerListener(mSessionListener, CastSession.class);
        }
    }

    // MediaPlayer.OnPreparedListener
    @Override
    public void onPrepared(MediaPlayer mp) {
        // The flags are set before the cancel checks, so even an ignored prepare counts as
        // prepared and ends both retry periods.
        mPrepared = true;
        mLicenseRetry = false;
        mPlayErrorRetry = false;

        if (isFinishingActivity() || mTargetState == PLAYBACK_STATE_ERROR) {
            //Activityが終了してる場合は処理しない
            Log.w("onPrepared cancel. activity finish=" + isFinishingActivity() + ", state=" + mTargetState);
            return;
        }
        // A start that arrived while preparing restarts through start(true) instead of playing
        // this player.
        if (mRestartPlayback) {
            Log.v("onPrepared cancel. restart playback.");
            start(true);
            mRestartPlayback = false;
            return;
        }

        changeCurrentState(PLAYBACK_STATE_PREPARED);

        mContractView.showSurfaceView();

        // Play-start analytics fire once per content id.
        if (mContent != null && !mContent.getContentId().equals(mPreContentId)) {
            String contentId = mContent.getContentId();
            String origin = ScreenOrigin.Companion.getOrigin();
            String playbackType = mContent.isStreaming() ? "streaming" : "download";
            new AnalyticsTracker().sendPlayStart(contentId, "Player", origin, playbackType);
            mPreContentId = mContent.getContentId();
        }

        Log.v("onPrepared. play start. target=" + mTargetState);
        // Starts paused when the target is PAUSED, or in background without background playback.
        // start() runs first and pause() right after, so the service, audio focus and speed are
        // set up either way.
        boolean pause = mTargetState == PLAYBACK_STATE_PAUSED || (mInBackground && !isBGPlayback());

        start();

        // 動画開始時の一時停止対応。
        if (pause) {
            pause();
        }

        mContractView.refresh();
        mContractView.hideControlArea();
    }

    /**
     * Returning without content closes the screen at once.
     */
    @Override
    public void onRestart() {
        if (mContent == null) {
            mContractView.finish();
            return;
        }
        sendFAPlayerForeground();
    }

    /**
     * The screen view is sent before the start check, so it is reported even when playback cannot
     * start. Cast listeners are attached only after the check passes.
     */
    @Override
    public void onResume() {
        sendFAScreenView();

        if (!canStartPlayback()) {
            return;
        }

        if (mCastContext != null) {
            mCastContext.addCastStateListener(this);
            mCastContext.getSessionManager().addSessionManagerListener(mSessionListener, CastSession.class);
            mCastState = mCastContext.getCastState();
            mContractView.setCastValid(mContent.isStreaming(), mCastState);
        } else {
            mContractView.setCastValid(mContent.isStreaming(), CastState.NO_DEVICES_AVAILABLE);
        }
    }

    /**
     * Keys must match those read in onCreate(VideoView, Bundle).
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("playlist", mPlaylist);
        outState.putInt("status", mCurrentState);
        outState.putString("via", mVia);
        outState.putParcelable("quality_setting", mQualitySetting);
        outState.putSerializable("quality", mCurrentQuality);
        outState.putParcelable("fastforward_seektime_setting", mFastforwardSeekTimeSetting);
        outState.putSerializable("fastforward_seektime", mCurrentFastforwardSeekTime);
        outState.putParcelable("rewind_seektime_setting", mRewindSeekTimeSetting);
        outState.putSerializable("rewind_seektime", mCurrentRewindSeekTime);
    }

    // OnSeekCompleteListener
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Restores the state that seekTo saved in mTargetState and clears the pending seek target.
        if (isFinishingActivity()) {
            //Activityが終了してる場合は処理しない
            Log.w("onSeekComplete cancel. activity finished.");
            return;
        }
        Log.v("onSeekComplete.");
        mContractView.dismissPlaySpeedList();
        mTargetSeekPoint = null;
        changeCurrentState(mTargetState);
        mContractView.onSeekComplete();
    }

    /**
     * The background preference is refreshed from the overlay permission when unset or on, so a
     * preference turned off stays off. The retry flag is true on the first start of a fresh
     * launch. The license-resume flag is true when returning from background while paused.
     * mInBackground is cleared only after the call that reads it.
     */
    @Override
    public void onStart() {

        if (!mPreferenceHelper.contains("bgplayback") || mPreferenceHelper.loadBoolean("bgplayback")) {
            boolean bgplayback = Settings.canDrawOverlays(mContext);
            mPreferenceHelper.save("bgplayback", bgplayback);
        }

        mDisplayManager.onStart();
        restartAutoSkipMonitoring();

        if (!canStartPlayback()) {
            mInBackground = false;
            return;
        }
        mPlaybackNotifier.onStart();
        checkSimultaneousPlayback(!mInBackground && !mActivityRecreate, mInBackground && isPause());
        mInBackground = false;
    }

    /**
     * Marks background first. For a live player, the notifier and auto-skip stop. Without
     * background playback, the player is stopped and set to IDLE with target PAUSED, so onStart
     * reopens it paused. With background playback, a paused state is reported to ResumeManager.
     * The power and data saver checks may then close the screen.
     */
    @Override
    public void onStop() {
        mInBackground = true;

        if (mDisplayManager.isExternal()) {
            mDisplayManager.removeExternalView();
        }

        if (!canStartPlayback() || isFinishingActivity()) {
            return;
        }

        mPlaybackNotifier.onStop();
        // タイマー終了
        finishAutoSkipMonitoring();

        if (!isBGPlayback()) {
            // 即停止
            stop();
            changeCurrentState(PLAYBACK_STATE_IDLE);
            changeTargetState(PLAYBACK_STATE_PAUSED);
        } else if (isPause()) {
            ResumeManager.getInstance().mChangeStateListener.onChangeState(PLAYBACK_STATE_PAUSED, true);
        }

        if (isBGPlayback()) {
            sendFAPlayerBackground();
        }

        checkPowerSaveMode();

        checkDataSaver();
    }

    /**
     * A 0×0 size is ignored; otherwise the video view gets the new size and its layout params are
     * applied again.
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (isFinishingActivity()) {
            //Activityが終了してる場合は処理しない
            Log.w("onVideoSizeChanged cancel. activity finished.");
            return;
        }

        if (width == 0 && height == 0) {
            return;
        }

        Log.v("onVideoSizeChanged. width=" + width + ", height=" + height);

        if (mDisplayManager.getSurfaceView(false) instanceof VideoView) {
            VideoView videoView = (VideoView) mDisplayManager.getSurfaceView(false);
            ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams();
            videoView.setVideoSize(width, height);
            videoView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Chooses the next-item or no-next recommend view by whether a next URI exists, and marks the
     * recommend title guidance as shown.
     */
    public void openRecommend() {
        if (mContent.getNextContentInfoUri() != null) {        // 次の動画が存在する場合
            sendFAScreenViewOpenRecommend("Player_continuation");
            mContractView.showNextRecommendView(mContent.getAnimeRecommends());
        } else {
            sendFAScreenViewOpenRecommend("Player_finish");
            mContractView.showNoNextRecommendView(mContent.getAnimeRecommends());
        }

        if (!mPreferenceHelper.loadBoolean("isShownRecommendTitleGuidance", false)) {
            mPreferenceHelper.save("isShownRecommendTitleGuidance", true);
        }
    }

    /**
     * Only a player that is playing and accepts the pause changes the states; otherwise nothing
     * happens.
     */
    @Override
    public void pause() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying() && mMediaPlayer.pause()) {
            changeCurrentState(PLAYBACK_STATE_PAUSED);
            changeTargetState(PLAYBACK_STATE_PAUSED);
        }
    }

    /**
     * Replays the current item from the start, keeping the screen on.
     */
    @Override
    public void restart(boolean retryFlag) {
        mContractView.setKeepScreen(true);
        initDisplayView();
        play(retryFlag);
    }

    public void restartAutoSkipMonitoring() {
        mAutoSkipMonitoringTimer.restartMonitoring();
    }

    /**
     * 早送りシークの実行。
     * (FastForward)ボタン押下したときの再生時間を示す位置を取得。
     *
     * @return 移動位置
     */
    @Override
    public int seekForward() {
        // Uses the fast-forward setting as a positive offset; returns the target or -1.
        return forwardSeek(mCurrentFastforwardSeekTime.getSeekTimeMilliSeconds());
    }

    /**
     * 戻しシークの実行。
     * (Rewind)ボタン押下したときの再生時間を示す位置を取得。
     *
     * @return 移動位置
     */
    @Override
    public int seekRewind() {
        // Uses the negated rewind offset through the same clamp.
        return forwardSeek(-1 * mCurrentRewindSeekTime.getSeekTimeMilliSeconds());
    }

    /**
     * シーク。
     *
     * @param msec 移動時間
     */
    @Override
    public void seekTo(int msec) {
        // The seek is issued only in a seekable state. On success the current state is saved as
        // target and the state becomes SEEKING, unless playback completed, in which case both
        // states stay untouched.
        if (canSeek() && mMediaPlayer != null && mMediaPlayer.seekTo(msec)) {
            // 再生完了時は状態を変更しない。
            if (isCompleted() || mTargetState == PLAYBACK_STATE_COMPLETED) {
                return;
            }

            changeTargetState(mCurrentState);
            changeCurrentState(PLAYBACK_STATE_SEEKING);
        }
    }

    /**
     * Alert for a model without picture-in-picture support, sent as "C100-4".
     */
    public void sendFAAlertErrorPiPUnSupported() {
        final String playerInfo = makePlayerInfoForErrorFA();
        String contentId = mContent.getContentId();
        AlertInfo info = new AlertInfo(playerInfo, contentId, null, null);
        mFAEventCreator.sendAlertError(info, PREFIX_PLAYER_ERROR + STATUS_ERR_ENVIRONMENT + "-"
                + ERR_EXT_PIP_UNSUPPORTED);
    }

    /**
     * Without content, auto-skip events carry an empty id and a null playback type.
     */
    public void sendFAAutoSkipCancel(CancelEventState state, SkipChapterPosition chapterPosition) {
        String contentId = mContent != null ? mContent.getContentId() : "";
        String playbackType = mContent != null ? (mContent.isStreaming() ? "streaming" : "download") : null;
        mFAEventCreator.sendAutoSkipCancel("Player", contentId, playbackType, state, chapterPosition);
    }

    public void sendFAAutoSkipStart(SkipEventState state, SkipChapterPosition chapterPosition) {
        String contentId = mContent != null ? mContent.getContentId() : "";
        String playbackType = mContent != null ? (mContent.isStreaming() ? "streaming" : "download") : null;
        mFAEventCreator.sendAutoSkipStart("Player", contentId, playbackType, state, chapterPosition);
    }

    /**
     * 再生画面でのMultiWindowモードへの切り替え。
     */
    public void sendFAChangeMultiWindowMode() {
        Bundle param = new Bundle();
        param.putString("screen_name", "Player");
        if (mContractView.isMultiWindow()) {
            param.putString("multi_window_state", "マルチウィンドウ状態");
        } else {
            param.putString("multi_window_state", "通常状態");
        }
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.CHANGE_MULTI_WINDOW_MODE, param);
    }

    public void sendFAChangeSetting(SettingChangeEvent.SettingParameter params) {
        new SettingChangeEvent("Player", params).send();
    }

    public void sendFAClickCast() {
        Bundle param = new Bundle();
        param.putString("content_id", mContent != null ? mContent.getContentId() : null);
        param.putString("screen_name", "Player");
        param.putString("playback_type", mContent != null ? (mContent.isStreaming() ? "streaming" : "download") :
                null);
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.CLICK_CAST, param);
    }

    @Override
    public void sendFAClickFavorite() {
        Bundle param = new Bundle();
        param.putString("content_id", mContent.getContentId());
        param.putString("screen_name", "Player");
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.CLICK_FAVORITE, param);
    }

    public void sendFAClickFullscreen() {
        Bundle param = new Bundle();
        param.putString("content_id", mContent.getContentId());
        param.putString("screen_name", "Player");
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.CLICK_FULLSCREEN, param);
    }

    @Override
    public void sendFAClickNext() {
        Bundle param = new Bundle();
        param.putString("content_id", mContent.getContentId());
        param.putString("screen_name", "Player");
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.CLICK_NEXT, param);
    }

    public void sendFAClickPIP() {
        Bundle param = new Bundle();
        param.putString("content_id", mContent.getContentId());
        param.putString("screen_name", "Player");
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.CLICK_PICTURE_IN_PICTURE, param);
    }

    @Override
    public void sendFAClickPlay() {
        // コンテンツ再生イベントの送信
        Bundle param = new Bundle();
        param.putString("content_id", mContent.getContentId());
        param.putString("screen_name", "Player");
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.CLICK_PLAY, param);
    }

    public void sendFAClickPlaySpeed() {
        Bundle param = new Bundle();
        param.putString("content_id", mContent != null ? mContent.getContentId() : null);
        param.putString("play_speed", Float.toString(getPlaySpeed().playSpeed() / 100F));
        param.putString("screen_name", "Player");
        param.putString("playback_type", mContent != null ? (mContent.isStreaming() ? "streaming" : "download") :
                null);
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.CLICK_PLAY_SPEED, param);
    }

    /**
     * "autoplay_state" is "1" when continuous play is on, that is when "contoff" is false.
     */
    public void sendFAClickPlayerEndContinue() {
        Bundle param = new Bundle();
        param.putString("content_id", mContent != null ? mContent.getContentId() : null);
        param.putString("autoplay_state", mPreferenceHelper.loadBoolean("contoff") ? "0" : "1");
        param.putString("screen_name", "Player_continuation");
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.CLICK_PLAYER_END_CONTINUE, param);
    }

    public void sendFAClickPlayerEndRecommend() {
        Bundle param = new Bundle();
        param.putString("content_id", mContent != null ? mContent.getContentId() : null);
        param.putString("autoplay_state", mPreferenceHelper.loadBoolean("contoff") ? "0" : "1");
        param.putString("screen_name", "Player_finish");
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.CLICK_PLAYER_END_RECOMMEND, param);
    }

    /**
     * mContent is dereferenced for the screen name before the null-guarded id, so content must
     * exist.
     */
    public void sendFAClickPlayerEndSeries(String seriesType) {
        String screenName = (mContent.getNextContentInfoUri() != null) ?
                "Player_continuation" : "Player_finish";
        Bundle param = new Bundle();
        param.putString("content_id", mContent != null ? mContent.getContentId() : null);
        param.putString("autoplay_state", mPreferenceHelper.loadBoolean("contoff") ? "0" : "1");
        param.putString("screen_name", screenName);
        param.putString("recommend_comic_kind", seriesType);

        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.CLICK_PLAYER_END_SERIES, param);
    }

    public void sendFAClickPlayerEndTitleSwitchRecommend(String screenName, String displayType) {
        Bundle param = new Bundle();
        param.putString("content_id", mContent != null ? mContent.getContentId() : null);
        param.putString("screen_name", screenName);
        param.putString("autoplay_state", mPreferenceHelper.loadBoolean("contoff") ? "0" : "1");
        param.putString("next_story", (mContent.getNextContentInfoUri() == null) ? "0" : "1");
        param.putString("recommend_display_type", displayType);

        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.CLICK_PLAYER_END_TITLE_SWITCH_RECOMMEND, param);
    }

    @Override
    public void sendFAClickPrevious() {
        Bundle param = new Bundle();
        param.putString("content_id", mContent.getContentId());
        param.putString("screen_name", "Player");
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.CLICK_PREVIOUS, param);
    }

    @Override
    public void sendFAClickSettings() {
        Bundle param = new Bundle();
        param.putString("content_id", mContent.getContentId());
        param.putString("screen_name", "Player");
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.CLICK_SETTINGS, param);
    }

    @Override
    public void sendFAClickTwitter() {
        Bundle param = new Bundle();
        param.putString("content_id", mContent.getContentId());
        param.putString("screen_name", "Player");
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.CLICK_TWITTER, param);
    }

    /**
     * A negative time is reported as a rewind skip; zero or positive counts as fast-forward.
     */
    public void sendFADoubleTap(int time) {
        Bundle param = new Bundle();
        param.putString("screen_name", "Player");
        if (time < 0) {
            param.putString("skip_direction", "rewind");
        } else {
            param.putString("skip_direction", "fastforward");
        }
        param.putString("playback_type", mContent != null ? (mContent.isStreaming() ? "streaming" : "download") :
                null);
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.DOUBLETAP_SKIP, param);
    }

    public void sendFAPictureInPicturePlayFinish(int time) {
        Bundle param = new Bundle();
        param.putString("screen_name", "Player");
        param.putString("picture_in_picture_play_time", String.valueOf(time));
        param.putString("content_id", mContent != null ? mContent.getContentId() : null);
        param.putString("play_speed", Float.toString(getPlaySpeed().playSpeed() / 100F));
        param.putString("playback_type", mContent != null ? (mContent.isStreaming() ? "streaming" : "download")
                : null);
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.PICTURE_IN_PICTURE_FINISH_PLAY, param);
    }

    public void sendFARemoteFinishPlay() {
        Bundle param = new Bundle();
        param.putString("content_id", mContent.getContentId());
        param.putString("screen_name", "Player");
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.REMOTE_FINISH_PLAY, param);
    }

    /**
     * Full screen-view event with the preference states, the via tag ("etc" when empty), the
     * window mode and the saved seek settings.
     */
    public void sendFAScreenViewPlayer() {
        Bundle param = new Bundle();
        //bgplay_state
        param.putString("bgplay_state", mPreferenceHelper.loadBoolean("bgplayback", true) ? "1" : "0");
        //screen_name
        param.putString("screen_name", "Player");
        //screen_class
        param.putString("screen_class", "PlayerActivity");
        //content_id
        param.putString("content_id", mContent != null ? mContent.getContentId() : null);
        //autoskip_state
        param.putString("autoskip_state", mPreferenceHelper.loadBoolean("opskip") ? "1" : "0");
        //autoplay_state
        param.putString("autoplay_state", !mPreferenceHelper.loadBoolean("contoff") ? "1" : "0");
        //player_via
        param.putString("player_via", TextUtils.isEmpty(mVia) ? "etc" : mVia);

        //multi_window_state
        if (mContractView.isMultiWindow()) {
            param.putString("multi_window_state", "マルチウィンドウ状態");
        } else {
            param.putString("multi_window_state", "通常状態");
        }
        // == 設定値取得エリア ==
        param.putString("fastforward_setting", mFastforwardSeekTimeSetting.load().seekTimeToFAStringForFfwd());
        param.putString("rewind_setting", mRewindSeekTimeSetting.load().seekTimeToFAStringForRew());
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.SCREEN_VIEW, param);
    }

    @Override
    public void sendFASeek() {
        Bundle param = new Bundle();
        param.putString("content_id", mContent.getContentId());
        param.putString("screen_name", "Player");
        FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.SEEK, param);
    }

    /**
     * オートスキップ設定。
     *
     * @param isAutoSkipMode ON/OFF
     */
    public void setAutoSkipMode(Boolean isAutoSkipMode) {
        mAutoSkipPlayerSetting.setAutoSkipMode(isAutoSkipMode);
    }

    @Override
    public void showSettingDialog() {
        mContractView.showSettingDialog(!mContent.isStreaming(), mCurrentQuality.getIntValue(), isPause(),
                mQualitySetting, mFastforwardSeekTimeSetting, mRewindSeekTimeSetting);
    }

    /**
     * acquireLicense is passed to playNext as its isNext argument: true moves forward, false moves
     * back.
     */
    @Override
    public void startNext(boolean acquireLicense) {
        mContractView.setKeepScreen(true);
        initDisplayView();
        mTargetSeekPoint = null;
        playNext(acquireLicense);
    }

    @Override
    public void tweet() {
        transitionToTwitter();
    }

    /**
     * Writes "  position/duration" to the debug text view on the UI thread when the view has one;
     * unknown values become empty strings.
     */
    public void updateDebugPlaybackTime() {
        int duration = getDuration();
        int current = getCurrentPosition();
        final String currentTime = current >= 0 ? MiscUtils.toDurationText(current, false) : "";
        final String durationTime = duration > 0 ? MiscUtils.toDurationText(duration, false) : "";

        SurfaceView surfaceView = mDisplayManager.getSurfaceView(false);
        if (surfaceView instanceof VideoView) {
            final VideoView v = (VideoView) surfaceView;
            if (v.mTimeDebugTextView != null) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String s = "  " + currentTime + "/" + durationTime;
                        v.mTimeDebugTextView.setText(s);
                    }
                });
            }
        }
    }

    /**
     * IDLE through PREPARED are the steps before playback. PLAYING and PAUSED are what
     * isInPlaybackState accepts, and COMPLETED, STOPPED and ERROR are what isStopped accepts.
     * seekTo enters SEEKING and onSeekComplete leaves it.
     */
    private static final int PLAYBACK_STATE_IDLE = 0;
    // internal state
    private static final int PLAYBACK_STATE_AQUIRELICENSE = 1;
    private static final int PLAYBACK_STATE_OPENING = 2;
    private static final int PLAYBACK_STATE_PREPARING = 3;
    private static final int PLAYBACK_STATE_PREPARED = 4;

    private static final int PLAYBACK_STATE_PLAYING = 5;
    private static final int PLAYBACK_STATE_PAUSED = 6;
    // public state
    private static final int PLAYBACK_STATE_COMPLETED = 7;
    private static final int PLAYBACK_STATE_STOPPED = 8;
    private static final int PLAYBACK_STATE_SEEKING = 9;

    // error
    private static final int PLAYBACK_STATE_ERROR = -1;

    /**
     * ディスプレイ監視ListenerImpl。
     * DisplayManagerのリスナーに登録している。
     */
    private final DisplayManager.OnDisplayListener mOnDisplayListener = new DisplayManager.OnDisplayListener() {

        /**
         * ディスプレイ接続時にLogの送信を行う
         * @param display 接続ディスプレイ.
         */
        @Override
        public void onExternalPresentationCreate(Presentation display) {
            // External presentation connects and disconnects are reported with the display name
            // when content exists.
            if (mContent != null && display != null) {
                mFAEventCreator.sendExternalDisplayConnected(display.getDisplay().getName(), isStreaming() ? "streaming" : "download");
            }
        }

        /**
         * ディスプレイ切断時にLogの送信を行う。
         * @param display 切断ディスプレイ
         */

        @Override
        public void onDisplayRemoved(Presentation display) {
            if (mContent != null && display != null) {
                mFAEventCreator.sendExternalDisplayRemoved(display.getDisplay().getName(), isStreaming() ? "streaming" : "download");
            }
        }

        // Back on the device screen: the surface goes to the player if valid, and playback pauses
        // when asked to.
        @Override
        public void onInternal(SurfaceHolder holder, boolean isPause) {
            setDisplay(holder);
            mContractView.setInternalProgress();
            if (!isStopped()) {
                mContractView.showInternalView();
                if (!isInitializeState()) {
                    mContractView.showSurfaceView();
                }
            }
            changePlaybackState(0, isPause);
        }


        // External display: output moves to its surface and playback is not paused.
        @Override
        public void onExternal(SurfaceHolder holder, ProgressBar progressBar, TextView progressTitleTextView) {
            setDisplay(holder);
            mContractView.setExternalProgress(progressBar, progressTitleTextView);
            if (!isStopped()) {
                mContractView.showExternalView(mDisplayManager.getDisplayName());
            }
            changePlaybackState(1, false);
        }

        @Override
        public void onExternalPresentationBackPressed() {
            mContractView.playerBackPressed();
        }

        // When the surface goes to background without background playback, or while finishing, the
        // player is stopped and released.
        @Override
        public void onBackground(SurfaceHolder holder) {
            if (!isFinishingActivity() && isBGPlayback()) {
                setDisplay(holder);
            } else {
                // BG再生OFFまたは終了中の場合は停止
                if (mMediaPlayer != null) {
                    mMediaPlayer.stop();
                    mMediaPlayer.release();
                }
            }
        }

        // 画面を更新する
        @Override
        public void reOpenPlayer(int old, ProgressBar progressBar, TextView progressTitleTextView) {
            // Rebinds the surface. A playing, paused or seeking player is reopened, and a
            // preparing one restarts after prepare. old == 0 selects the internal progress and
            // view; any other value selects the external ones.
            setDisplay(mDisplayManager.getSurfaceView(false).getHolder());
            if (isInPlaybackState() || isSeeking()) {
                openPlayer();
            } else if (isPreparing()) {
                mRestartPlayback = true;
            }

            if (old == 0) {
                mContractView.setInternalProgress();
            } else {
                mContractView.setExternalProgress(progressBar, progressTitleTextView);
            }

            if (!isStopped()) {
                if (old == 0) {
                    if (!isInitializeState()) {
                        mContractView.showSurfaceView();
                    }
                    mContractView.showInternalView();
                } else {
                    mContractView.showExternalView(mDisplayManager.getDisplayName());
                }
            }

            changePlaybackState(old, false);
        }

        // The holder is used only when its surface is valid.
        private void setDisplay(SurfaceHolder holder) {
            if (mMediaPlayer != null && holder.getSurface().isValid()) {
                mMediaPlayer.setDisplay(holder);
            }
        }

        // 再生状態を変更する
        private void changePlaybackState(int old, boolean isPause) {
            // Only the internal case (old 0) with a pause request pauses a playing player.
            if (old == 0) {
                if (isPause) {
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                        pause();
                    }
                }
            }
        }
    };

    /**
     * On a connected Cast session it sends the success event first. It then closes the screen in
     * background, ignores the connection while an error dialog is shown, or moves to the Cast
     * screen at the current position. If that hand-over fails, it ends in a Cast error.
     */
    private final CommonSessionListener mSessionListener = new CommonSessionListener() {
        @Override
        public void onApplicationConnected(String notification) {
            Bundle param = new Bundle();
            param.putString("details", notification);
            param.putString("uuid", new AnalyticsTracker().getUuid());
            // Offline/Streaming
            param.putString("playback_type", mContent != null ? (mContent.isStreaming() ? "streaming" : "download") :
                    null);
            FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.CAST_SUCCESS, param);

            Log.v("PlayerPresenter onApplicationConnected.");

            if (mInBackground) {
                Log.v("since activity is background, activity has finished.");
                finishActivity();
                return;
            }

            if (mContractView.isShowingErrorDialog()) {
                Log.v("ignore cast. showing dialog.");
                return;
            }

            if (showCastActivityIfConnected(getCurrentPosition())) {
                return;
            }

            Log.w("local cast. show error dialog.");
            error();
            mContractView.showCastError();
        }
    };

    /**
     * 再生クラスへの Service Connection。
     */
    private final ServiceConnection mPlayerServiceConnection = new ServiceConnection() {
        // On connect the notifier gets the current state. A disconnect clears the running flag, so
        // the next start launches the service again.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mPlaybackNotifier.mChangeStateListener.onChangeState(mCurrentState, null);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            isPlayerServiceRunning = false;
        }
    };
}
