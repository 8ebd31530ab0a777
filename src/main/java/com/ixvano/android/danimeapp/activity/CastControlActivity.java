/*
 * Runs the phone-side remote control for media playing on a Cast receiver: it shows the title,
 * artwork, position and player state, and sends play, pause, seek, queue and custom JSON messages
 * back to the receiver. Receiver status comes in through a RemoteMediaClient callback and a
 * session listener, both registered in onStart and removed in onStop. A main-looper Handler polls
 * the stream position about once a second and also fires debounced seeks. Buttons, D-pad keys and
 * double taps all seek through seekToDelayed, which sets a pending target that pauses polling and
 * auto skip until the receiver reports playing or paused. The class also serves as the auto-skip
 * delegate: it builds an AutoSkipConfiguration from the media custom data or the playlist and
 * hands it to AutoSkipMonitoringTimer.
 */
package com.ixvano.android.danimeapp.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PersistableBundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.TypedArrayKt;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.MediaUtils;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.ixvano.android.danimeapp.AccessPoint;
import com.ixvano.android.danimeapp.MyApplication;
import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.StoreException;
import com.ixvano.android.danimeapp.cast.CastUtils;
import com.ixvano.android.danimeapp.cast.CommonSessionListener;
import com.ixvano.android.danimeapp.cast.MediaLoader;
import com.ixvano.android.danimeapp.component.CenterAlignedImageSpan;
import com.ixvano.android.danimeapp.component.ControlAreaDisplay;
import com.ixvano.android.danimeapp.component.ControlAreaDisplaySwitchListener;
import com.ixvano.android.danimeapp.component.ControlAreaDisplaySwitcher;
import com.ixvano.android.danimeapp.component.CustomSeekBar;
import com.ixvano.android.danimeapp.component.DialogBuilder;
import com.ixvano.android.danimeapp.component.DialogWrapper;
import com.ixvano.android.danimeapp.component.RippleView;
import com.ixvano.android.danimeapp.component.SeekBarMarkerView;
import com.ixvano.android.danimeapp.component.SettingDialog;
import com.ixvano.android.danimeapp.contents.ContentRecord;
import com.ixvano.android.danimeapp.analytics.AnalyticsTracker;
import com.ixvano.android.danimeapp.analytics.FADispatcher;
import com.ixvano.android.danimeapp.analytics.SettingChangeEvent;
import com.ixvano.android.danimeapp.http.HttpClient;
import com.ixvano.android.danimeapp.log.Log;
import com.ixvano.android.danimeapp.player.EpisodeTransitionDetector;
import com.ixvano.android.danimeapp.player.Playlist;
import com.ixvano.android.danimeapp.player.UpdateInfoManager;
import com.ixvano.android.danimeapp.player.autoskip.AutoSkipActionDelegate;
import com.ixvano.android.danimeapp.player.autoskip.AutoSkipConfiguration;
import com.ixvano.android.danimeapp.player.autoskip.AutoSkipControllerView;
import com.ixvano.android.danimeapp.player.autoskip.AutoSkipInfo;
import com.ixvano.android.danimeapp.player.autoskip.AutoSkipMonitoringOption;
import com.ixvano.android.danimeapp.player.autoskip.AutoSkipMonitoringTimer;
import com.ixvano.android.danimeapp.player.autoskip.AutoSkipMonitoringTimerDelegate;
import com.ixvano.android.danimeapp.player.autoskip.AutoSkipPlayerSetting;
import com.ixvano.android.danimeapp.player.autoskip.CancelEventState;
import com.ixvano.android.danimeapp.player.autoskip.PlayerInformation;
import com.ixvano.android.danimeapp.player.autoskip.SkipChapterPosition;
import com.ixvano.android.danimeapp.player.autoskip.SkipEventState;
import com.ixvano.android.danimeapp.presentation.player.PlayerKeyFAEventHandler;
import com.ixvano.android.danimeapp.presentation.settings.QualitySettingDefinition;
import com.ixvano.android.danimeapp.presentation.settings.SeekTimeSetting;
import com.ixvano.android.danimeapp.presentation.settings.SeekTimeSettingDefinition;
import com.ixvano.android.danimeapp.presentation.settings.SeekTimeSettingMenuItem;
import com.ixvano.android.danimeapp.util.BarrageBlocker;
import com.ixvano.android.danimeapp.util.ContextUtils;
import com.ixvano.android.danimeapp.util.PreferenceHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AnalyticsEvent;
import android.os.AsyncTask;
import unnamed.BundleSizeCalculator;
import unnamed.ErrorCategory3;
import unnamed.ErrorDomain;
import unnamed.ErrorMessage2;
import unnamed.ErrorReason2;
import unnamed.FrameAnimator;
import unnamed.ReviewPrompter;
import unnamed.SessionIdGenerator;

/**
 * Cast再生時のコントローラ画面です。
 */
public class CastControlActivity extends BaseActivity implements ControlAreaDisplaySwitchListener, ControlAreaDisplay, AutoSkipActionDelegate, PlayerInformation, AutoSkipMonitoringTimerDelegate {

	public static final int CAST_UNKNOWN_ERROR = 13;
	/**
	 * The same key is used in two places: the JSON sent to the receiver when continuous play is
	 * toggled, and the int read back from media metadata in updateSettingsButton.
	 */
	private static final String KEY_AUTO_PLAY_MODE = "autoPlayMode";
	private static final String EXTRA_VIA = "via";
	/**
	 * These four keys carry the seek-time settings through recreation; onSaveInstanceState(Bundle)
	 * writes them and onCreate reads them back.
	 */
	private static final String EXTRA_FASTFORWARD_SEEKTIME_SETTING = "fastforward_seektime_setting";
	private static final String EXTRA_FASTFORWARD_SEEKTIME = "fastforward_seektime";
	private static final String EXTRA_REWIND_SEEKTIME_SETTING = "rewind_seektime_setting";
	private static final String EXTRA_REWIND_SEEKTIME = "rewind_seektime";
	/**
	 * Message codes for mHandler: code 1 runs the position polling loop and code 2 applies a
	 * debounced seek whose target is in msg.obj.
	 */
	private static final int COMMAND_SHOW_PROGRESS = 1;
	private static final int COMMAND_SET_SEEK_POINT = 2;
	private static final int FADE_DURATION_TIME = 200;
	private static final int DOUBLE_TAP_AREA_VISIBLE_BG_COLOR = Color.parseColor("#33F0F0F0");
	/**
	 * Milliseconds after a configuration change during which onTouchEvent ignores taps for
	 * double-tap seeking.
	 */
	private static final int DISABLE_TOGGLE_TIME = 500;
	/**
	 * Entry source reported in the screen-view event; onCreate replaces it with the saved value
	 * and then with the intent extra, and sendFAScreenView falls back to "etc" when it is empty.
	 */
	private String mVia = "etc";
	/**
	 * True from a fresh onCreate until the first onResume that passes its checks, so that first
	 * resume does not close the screen while the receiver is not yet playing.
	 */
	private boolean mNewCast;
	private TextView mStatus;
	private TextView mCastFinishGuidanceText;
	private ImageView mBgImage;
	private CastContext mCastContext;
	private SessionManager mCastSessionManager;
	private CastSession mCastSession;
	private MediaInfo mMediaInfo;
	private String mContentId;
	private View mLoading;
	private RemoteMediaClient mRemoteClient;
	private TextView mTitle;
	private TextView mCurrentTime;
	private TextView mDuration;
	private CustomSeekBar mSeekBar;
	private SeekBarMarkerView mSeekBarMarkerView;
	private MediaRouteButton mMediaRouterButton;
	private ImageButton mPrevButton;
	private ImageButton mRewButton;
	private ImageButton mPauseButton;
	private ImageButton mFfwdButton;
	private ImageButton mNextButton;
	private ImageButton mSettingButton;
	private ImageButton mFavoriteButton;
	private ImageButton mTwitterButton;
	/**
	 * Records whether the receiver was already paused when the settings dialog opened, so
	 * cancelling the dialog resumes playback only if it had been playing.
	 */
	private boolean mStartInPause;
	/**
	 * True while the user drags the seek bar; it stops the polling loop and blocks auto skip, and
	 * it is reset whenever the seek bar is disabled.
	 */
	private boolean mDragging;
	/**
	 * Set once by error(); it makes onStart skip listener registration and onResume skip all
	 * remote calls.
	 */
	private boolean mError;
	private Playlist mPlaylist;
	private Dialog mDialog;
	private AlertDialog mSettingsDialog = null;
	/**
	 * These blockers stop a second favorite or share request while one is running; the completion
	 * paths in updateFavorite and transitionToTwitter call unBlock.
	 */
	private final BarrageBlocker mFavoriteBlocker = new BarrageBlocker(2000); /* block fast double tapping */
	private final BarrageBlocker mTwitterBlocker = new BarrageBlocker(2000); /* block fast double tapping */
	private final ReviewPrompter mStoreReviewManager = new ReviewPrompter();

	private TextView mRewindSeekTimeText;
	private TextView mFastforwardSeekTimeText;
	private GestureDetector mDetector = null;
	private boolean mDisableToggle = false;
	/**
	 * Signed count of taps in the current double-tap sequence: negative counts are rewind steps
	 * and positive counts are forward steps. It is reset to 0 when the debounced seek fires.
	 */
	private int clickCount = 0;
	/**
	 * Set when the rewind or fast-forward button starts a seek; it blocks double-tap mode until
	 * finishedSeekOperation clears it.
	 */
	private boolean isSkippingByIconTap = false;
	private boolean isSkippingByDoubleTap= false;
	/**
	 * Receiver position in milliseconds captured on the first tap of a double-tap sequence;
	 * isLastTapTimeWithinPlaybackRange measures later taps from it.
	 */
	private long initialSeekingTime = 0;
	private ControlAreaDisplaySwitcher mControlAreaDisplaySwitcher = null;
	private final PlayerKeyFAEventHandler playerKeyFAEventHandler = new PlayerKeyFAEventHandler();

	//skip
	private Integer mTargetSeekPoint;
	private final AutoSkipPlayerSetting mAutoSkipPlayerSetting = new AutoSkipPlayerSetting();
	private AutoSkipControllerView mAutoSkipControllerView;
	/**
	 * Starts as an empty timer, so finishAutoSkipMonitoring and the delegate callbacks can call it
	 * before startAutoSkipMonitoring replaces it.
	 */
	private AutoSkipMonitoringTimer mAutoSkipMonitoringTimer = new AutoSkipMonitoringTimer();

	/** バックグラウンド遷移用 */
	private boolean mInBackground = false;
	/**
	 * Created once, from the first metadata update, and consulted by isAutoSkipAvailable to decide
	 * whether a content change counts as an episode transition.
	 */
	private EpisodeTransitionDetector episodeTransitionDetector = null;
	private SeekTimeSetting mFastforwardSeekTimeSetting;
	private SeekTimeSettingDefinition mCurrentFastforwardSeekTime;
	private SeekTimeSetting mRewindSeekTimeSetting;
	private SeekTimeSettingDefinition mCurrentRewindSeekTime;
	private ImageView mRewindIcon;
	private ImageView mFastforwardIcon;
	private RippleView mLeftRippleEffectArea;
	private RippleView mRightRippleEffectArea;
	FrameAnimator mFrameAnimation_rew;
	FrameAnimator mFrameAnimation_ffwd;

	/**
	 * Main-thread handler that drives both the position polling loop and the delayed seek, so
	 * every UI update it makes runs on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(@NonNull Message msg) {
			switch (msg.what) {
			case COMMAND_SHOW_PROGRESS:
				// While a seek target is pending, the loop ends without rescheduling itself;
				// restartTrickPlayTimer starts it again once the receiver reports playing or
				// paused.
				if (mTargetSeekPoint != null) {
					Log.v("progress. targetSeekPoint=" + mTargetSeekPoint);
					return;
				}
				final int pos = setProgress();
				if (!mDragging && !mInBackground) {
					Message msgSend = obtainMessage(COMMAND_SHOW_PROGRESS);
					// Schedules the next tick on the next whole second of stream time. For
					// example, a position of 12,345 ms gives a delay of 1000 - 345 = 655 ms. No
					// tick is scheduled while dragging or in the background.
					sendMessageDelayed(msgSend, 1000 - (pos % 1000));
				} else {
					Log.v("progress. drag=true");
				}
				break;
			case COMMAND_SET_SEEK_POINT:
				// The object is the clamped target that seekToDelayed stored when it posted this
				// message. The seek is sent, and then the double-tap or button skip state is
				// closed.
				Integer seekPosition = (Integer) msg.obj;
				if (seekPosition != null) {
					seek(seekPosition);
					finishedSeekOperation();
				}
				break;
			}
		}
	};

	/**
	 * Closes the screen when the receiver application disconnects, unless an error dialog is on
	 * screen; that dialog's own buttons finish the activity.
	 */
	private final CommonSessionListener mSessionListener = new CommonSessionListener() {
		@Override
		public void onApplicationDisconnected(String applicationId, int errorCode) {
			super.onApplicationDisconnected(applicationId, errorCode);
			finishIfDialogNotShowing();
		}
	};

	private final RemoteMediaClient.Callback mRemoteCallback = new RemoteMediaClient.Callback() {

		@Override
		public void onStatusUpdated() {
			// Both values are read from the client's current status; the branches below are
			// checked in order, so a finished or cancelled idle state closes the screen before the
			// completion check is reached.
			final int state = mRemoteClient.getPlayerState();
			final int idleReason = mRemoteClient.getIdleReason();
			Log.v("onStatusUpdated. state=" + state + ", reason=" + idleReason);
			if (state == MediaStatus.PLAYER_STATE_IDLE && idleReason == MediaStatus.IDLE_REASON_FINISHED) {
				finishIfDialogNotShowing();
			} else if (state == MediaStatus.PLAYER_STATE_IDLE && idleReason == MediaStatus.IDLE_REASON_CANCELED) {
				finishIfDialogNotShowing();
			} else if (state == MediaStatus.PLAYER_STATE_PLAYING || state == MediaStatus.PLAYER_STATE_PAUSED) {
				// Once the receiver reports playing or paused, any pending seek has landed, so the
				// target is cleared and position polling resumes.
				mTargetSeekPoint = null;
				restartTrickPlayTimer();
			} else if (isCompletedPlayback(state, idleReason)) {
				// Returns early so updatePlaybackControls does not overwrite the completed-state
				// layout that completePlayback just set.
				completePlayback();
				return;
			}
			updatePlaybackControls();
		}

		@Override
		public void onMetadataUpdated() {
			mMediaInfo = mRemoteClient.getMediaInfo();
			updateMetadata();
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// The same content id means the receiver only refreshed metadata. A different id means
			// a new episode, so cached display info is cleared, favorite and share state are
			// reloaded, monitoring restarts with a first-skip countdown, and a content event is
			// sent.
			if (mContentId != null && mMediaInfo != null && mContentId.equals(mMediaInfo.getContentId())) {
				updateCurrentContentId(mMediaInfo, null);
			}else{
				updateCurrentContentId(mMediaInfo, null);
				UpdateInfoManager.clearInstance();
				updateCurrentContentId(mMediaInfo, null);
				updateDisplayInfo();
				AutoSkipMonitoringOption option = new AutoSkipMonitoringOption();
				option.isNeedFirstSkipCountdown = true;
				updateAutoSkipMonitoring(option);

				/* analytics */
				if (mMediaInfo != null) {
					final String sessionId = SessionIdGenerator.Companion.generateId();
					AnalyticsTracker tracker = new AnalyticsTracker();
					tracker.trackContentEvent(mMediaInfo.getContentId(), "CastController", sessionId, "download");
				}
			}
			// Built only on the first metadata update of this activity, from the current content
			// id and the receiver's approximate position; onDestroy releases it.
			if (null == episodeTransitionDetector)
				episodeTransitionDetector = new EpisodeTransitionDetector(mContentId,(int) mRemoteClient.getApproximateStreamPosition());
		}

		@Override
		public void onAdBreakStatusUpdated() {
			// nothing
		}

		@Override
		public void onQueueStatusUpdated() {
			// nothing
		}

		@Override
		public void onPreloadStatusUpdated() {
			// nothing
		}

		@Override
		public void onSendingRemoteMediaRequest() {
			// nothing
		}
	};

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		// Taps are ignored for DISABLE_TOGGLE_TIME ms after the change. An open settings dialog is
		// resized, and the layout sizes that depend on orientation are applied again.
		super.onConfigurationChanged(newConfig);
		mDisableToggle = true;
		new Handler(Looper.getMainLooper()).postDelayed(() -> mDisableToggle = false, DISABLE_TOGGLE_TIME);
		if (mSettingsDialog != null && mSettingsDialog.isShowing()){
			(new SettingDialog(this)).resize(this, mSettingsDialog);
		}
		delegateCreate();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The views must be looked up before the callbacks are set up, because the callbacks use
		// the fields that loadViews assigns.
		setLegacyContentView(R.layout.activity_player);
		mControlAreaDisplaySwitcher = new ControlAreaDisplaySwitcher(new WeakReference<>(this), new WeakReference<>(this));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		loadViews();
		setupControlsCallbacks();
		setDefaultDisplayInfoButton();
		// A recreated activity keeps the seek-time choices made in the settings dialog. A fresh
		// start loads the stored settings, and updateCurrent*SeekTime also sets the matching
		// button icon.
		if (savedInstanceState != null) {
			mVia = savedInstanceState.getString(EXTRA_VIA);
			mFastforwardSeekTimeSetting =  savedInstanceState.getParcelable(EXTRA_FASTFORWARD_SEEKTIME_SETTING);
			updateCurrentFastforwardSeekTime((SeekTimeSettingDefinition) savedInstanceState.getSerializable(EXTRA_FASTFORWARD_SEEKTIME));
			mRewindSeekTimeSetting =  savedInstanceState.getParcelable(EXTRA_REWIND_SEEKTIME_SETTING);
			updateCurrentRewindSeekTime((SeekTimeSettingDefinition) savedInstanceState.getSerializable(EXTRA_REWIND_SEEKTIME));

		} else {
			mFastforwardSeekTimeSetting = SeekTimeSettingMenuItem.Companion.getFastforwardSeekTime();
			updateCurrentFastforwardSeekTime(mFastforwardSeekTimeSetting.load());
			mRewindSeekTimeSetting = SeekTimeSettingMenuItem.Companion.getRewindSeekTime();
			updateCurrentRewindSeekTime(mRewindSeekTimeSetting.load());
		}
		mCastContext = CastUtils.getCastContext();
		// Without a Cast context there is nothing to control, so the store's top page opens
		// instead and this screen finishes.
		if (mCastContext == null) {
			final Intent intent = new Intent(getApplicationContext(), StoreActivity.class);
			intent.putExtra("url", AccessPoint.getUrl(R.id.url_top));
			startActivity(intent);
			finish();
			return;
		}
		mCastSessionManager = mCastContext.getSessionManager();
		mCastSession = mCastSessionManager.getCurrentCastSession();
		// error() shows a toast, marks the activity as failed and finishes it; the return leaves
		// the remaining fields null, which is why the later lifecycle methods check isError().
		if (mCastSession == null || mCastSession.getRemoteMediaClient() == null) {
			error(new ErrorMessage2(ErrorDomain.PlayerError,ErrorCategory3.CastError, ErrorReason2.SessionError, R.string.toast_error_cast_session_invalid).getMessage());
			return;
		}
		mRemoteClient = mCastSession.getRemoteMediaClient();
		mMediaInfo = mRemoteClient.getMediaInfo();
		if (mMediaInfo != null) {
			// With media already on the receiver, the seek bar and time labels are filled at once
			// instead of waiting for the first status update.
			updateSeekBar();
		} else {
			UpdateInfoManager.clearInstance();
		}
		final MediaLoader loader = new MediaLoader(this, mRemoteClient);
		try {
			// Registers the handler for the receiver's custom message namespace; every message on
			// it is treated as an error report (see MessageReceiverCallback). onDestroy removes
			// it.
			mCastSession.setMessageReceivedCallbacks("urn:x-cast:com.ixvano.danimestore.message", new MessageReceiverCallback());
		} catch (final IllegalStateException e) {
			error(new ErrorMessage2(ErrorDomain.PlayerError,ErrorCategory3.CastError, ErrorReason2.CastDisconnected, R.string.toast_error_cast_no_connection).getMessage());
			return;
		} catch (final IOException e) {
			Log.w("failed.", e);
		}
		mPlaylist = getIntent().getParcelableExtra("playlist");
		if (mPlaylist != null) {
			// Media is loaded only on a fresh creation, so a configuration change does not reload
			// the episode. If the load fails, the store error's code is shown in an error dialog.
			if (savedInstanceState == null) {
				try {
					loader.loadMedia(mPlaylist.getContent());
					restartTrickPlayTimer();
				} catch (final StoreException e) {
					Log.w("failed.", e);
					showErrorDialog(e.getCode());
				}
				mNewCast = true;
				// The receiver's current media is being replaced by the load above.
				mMediaInfo = null;
				// With mMediaInfo cleared, the content id comes from the playlist, and the next
				// onMetadataUpdated sees a different id and treats it as new content.
				updateCurrentContentId(mMediaInfo, mPlaylist);
				/* analytics */
				final String sessionId = SessionIdGenerator.Companion.generateId();
				AnalyticsTracker tracker = new AnalyticsTracker();
				tracker.trackContentEvent(this.mContentId, "CastController", sessionId, "download");

			} else {
				updateCurrentContentId(mMediaInfo, mPlaylist);
			}
		} else {
			mNewCast = true;
			updateCurrentContentId(mMediaInfo, null);
		}
		// The intent extra is read even after a restore, so its value replaces the one restored
		// above.
		mVia = getIntent().getStringExtra(EXTRA_VIA);
		mAutoSkipControllerView = findViewById(R.id.auto_skip_controller_view);
		mAutoSkipControllerView.initialize(this, true);
		mAutoSkipControllerView.setVisibility(View.INVISIBLE);
		AutoSkipMonitoringOption option = new AutoSkipMonitoringOption();
		// The first-skip countdown is requested only when the entry source is known and is not
		// "Player".
		option.isNeedFirstSkipCountdown = mVia != null && !mVia.equals("Player");
		startAutoSkipMonitoring(option);
		mDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onDoubleTap(@NonNull MotionEvent e) {
				// A double tap starts double-tap seek mode only while the receiver is playing or
				// paused, no button or double-tap skip is already running, and the tap falls
				// outside the middle area between the two guidelines.
				if ((mRemoteClient.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING ||
					mRemoteClient.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED) &&
					!isSkippingByIconTap && !isSkippingByDoubleTap) {
					if (isInLeftDoubleTapArea(e) || isInRightDoubleTapArea(e)) {
						isSkippingByDoubleTap = true;
						// Hides the other controls while the seek overlay is shown;
						// finishedSeekOperation ends this through endShowPartially.
						mControlAreaDisplaySwitcher.startShowPartially();
					}
					return super.onDoubleTap(e);
				}
				return false;
			}
		});
		// Applies the title line count, the bottom margin and the button sizes for the current
		// window shape, the same as after a configuration change.
		delegateCreate();
		// Runs last, after all views are set up, so that key events reach onKeyDown instead of
		// focused views.
		castFocusOff();
	}

	@Override
	public void onDestroy() {
		try {
			if (mCastSession != null) {
				// Uses the same namespace that onCreate registered; the IOException is only logged
				// so the rest of the cleanup still runs.
				mCastSession.removeMessageReceivedCallbacks("urn:x-cast:com.ixvano.danimestore.message");
			}
		} catch (final IOException e) {
			Log.w("failed.", e);
		}
		if (mSettingsDialog!= null && mSettingsDialog.isShowing()){
			mSettingsDialog.dismiss();
		}
		// Stops the auto-skip timer before the activity goes away; the timer was created with this
		// activity as its delegate.
		finishAutoSkipMonitoring();
		if(episodeTransitionDetector != null) {
			episodeTransitionDetector.destroy();
		}
		episodeTransitionDetector = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Drops any pending seek target so it does not hold back polling or auto skip after the
		// user returns.
		mTargetSeekPoint = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		mDragging = false;
		if (!isError()){
			sendFAScreenView();
		}
		if (!isShowingDialog() && !isError()) {
			// Any MediaStatus state numbered at or above PLAYING counts as active: playing,
			// paused, buffering and loading.
			final boolean playing = (mRemoteClient.getPlayerState() >= MediaStatus.PLAYER_STATE_PLAYING);
			// The screen closes if the receiver is idle on a later resume or the Cast session is
			// no longer connected. The first resume after onCreate tolerates a receiver that is
			// not yet playing.
			if ((!mNewCast && !playing) || mCastContext.getCastState() != CastState.CONNECTED) {
				finishIfDialogNotShowing();
			} else {
				mNewCast = false;
				mMediaInfo = mRemoteClient.getMediaInfo();
				// With no playlist from the intent, one is rebuilt from the receiver's media
				// custom data. If that JSON cannot be turned into a ContentRecord, the playlist
				// stays null and the screen still updates.
				if (mPlaylist == null) {
					if (!playing) {
						finishIfDialogNotShowing();
						return;
					}
					try {
						if (mMediaInfo != null && mMediaInfo.getCustomData() != null) {
							final JSONObject customData = mMediaInfo.getCustomData();
							mPlaylist = new Playlist();
							final ContentRecord record = new ContentRecord(getContentResolver(), customData.toString(), true, false, true);
							mPlaylist.setContent(record);
							// Streaming records broadcast their previous web-view URL so another
							// component can go back to it.
							sendPreviousUrl(record);
						}
					} catch (final Exception e) {
						Log.w("failed.", e);
						mPlaylist = null;
					}
				}
				updateViews();
				restartTrickPlayTimer();
				updateCurrentContentId(mMediaInfo, mPlaylist);
				updateDisplayInfo();
				AutoSkipMonitoringOption option = new AutoSkipMonitoringOption();
				// On resume the monitoring restarts without the first-skip countdown;
				// startMonitoringTimer only restarts the existing timer if the content id has not
				// changed.
				option.isNeedFirstSkipCountdown = false;
				updateAutoSkipMonitoring(option);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Cleared before the error check, so an activity that has failed still counts as being in
		// the foreground.
		mInBackground = false;
		if (isError()) {
			return;
		}
		mCastSessionManager.addSessionManagerListener(mSessionListener, CastSession.class);
		// Status callbacks are received only between onStart and onStop, matching where onStop
		// unregisters them.
		mRemoteClient.registerCallback(mRemoteCallback);
	}

	@Override
	public void onStop() {
		super.onStop();
		mInBackground = true;

		// Stops polling and the listeners while the activity is not visible. A visible auto-skip
		// button is turned into a manual skip before monitoring ends, so no skip fires in the
		// background.
		stopTrickPlayTimer();
		mCastSessionManager.removeSessionManagerListener(mSessionListener, CastSession.class);
		if (mRemoteClient != null) {
			mRemoteClient.unregisterCallback(mRemoteCallback);
		}
		if (mAutoSkipControllerView.isAutoSkipButtonShown()) {
			mAutoSkipControllerView.handleHideAndManualSkipChange();
		}
		finishAutoSkipMonitoring();
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState, @NonNull PersistableBundle outPersistentState) {
		super.onSaveInstanceState(outState, outPersistentState);
		outState.putString(EXTRA_VIA, mVia);
		BundleSizeCalculator calculator = new BundleSizeCalculator();
		long sizeInByte = calculator.calculate(outState);
		// A saved state larger than 409,600 bytes is cleared and the activity finishes instead of
		// risking an oversized saved-state transaction.
		if(sizeInByte > 409600L) {
			outState.clear();
			finish();
		}
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// These four values are restored by onCreate; the entry source is stored only by the
		// persistable overload above.
		outState.putParcelable(EXTRA_FASTFORWARD_SEEKTIME_SETTING, mFastforwardSeekTimeSetting);
		outState.putSerializable(EXTRA_FASTFORWARD_SEEKTIME, mCurrentFastforwardSeekTime);
		outState.putParcelable(EXTRA_REWIND_SEEKTIME_SETTING, mRewindSeekTimeSetting);
		outState.putSerializable(EXTRA_REWIND_SEEKTIME, mCurrentRewindSeekTime);
		BundleSizeCalculator calculator = new BundleSizeCalculator();
		long sizeInByte = calculator.calculate(outState);
		if(sizeInByte > 409600L) {
			outState.clear();
			finish();
		}
	}

	private boolean isError() {
		return mError;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key press is reported to analytics before it is handled, including keys that go to
		// the default handling.
		playerKeyFAEventHandler.handleKeyEvent(keyCode, "CastController");
		final int seekTimeMilliSeconds;
		final int currentPosition;

		switch (keyCode) {
			case KeyEvent.KEYCODE_ESCAPE:
			case KeyEvent.KEYCODE_DEL:
				sendFARemoteFinishPlay();
				getOnBackPressedDispatcher().onBackPressed();
				return true;
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_SPACE:
				sendFARemotePlay();
				togglePlayback();
				return true;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				sendFARemoteRewind();
				// Rewind goes back by the current rewind setting from the seek bar's progress;
				// seekToDelayed clamps the result and debounces repeated presses.
				seekTimeMilliSeconds = mCurrentRewindSeekTime.getSeekTimeMilliSeconds();
				currentPosition = seekTimeMilliSeconds * -1;
				seekToDelayed(mSeekBar.getProgress() + currentPosition);
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				sendFARemoteFastForward();
				seekTimeMilliSeconds = mCurrentFastforwardSeekTime.getSeekTimeMilliSeconds();
				seekToDelayed(mSeekBar.getProgress() + seekTimeMilliSeconds);
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}

	private void showErrorDialog(final String message, final String errorCode) {
		// Only the first error dialog is shown; later errors are dropped while it is open. Its OK
		// button and cancel action both finish the activity.
		if (isShowingDialog()) {
			return;
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		FADispatcher dispatcher = FADispatcher.Companion.getInstance();
		dispatcher.logCastError(mSessionListener.getDeviceInfo(mCastSession), errorCode);
		mStoreReviewManager.recordPlaybackError();
		// Resets the elapsed-time label to 0:00 while the error is shown.
		mCurrentTime.setText(formatMillis(0));
		final AlertDialog.Builder builder = new DialogBuilder(this);
		builder.setTitle(getCastDeviceName()).setMessage(message).setIcon(R.drawable.mr_ic_notification_media_route).setPositiveButton(R.string.button_ok, ContextUtils.finishListener(this)).setOnCancelListener(ContextUtils.finishCancelListener(this));
		mDialog = builder.create();
		mDialog.setCanceledOnTouchOutside(false);
		(new DialogWrapper(mDialog)).showDialogOn(this);
	}

	private void showErrorDialog(final @StringRes int resId, final Object... formatArgs) {
		// Two string resources are mapped to structured error messages; any other resource is
		// formatted with its arguments. All three paths report the same code "L13".
		if (resId == R.string.dialog_message_failed_to_parse_json) {final ErrorMessage2 errorMessage = new ErrorMessage2(ErrorDomain.PlayerError, ErrorCategory3.CastError, ErrorReason2.JsonParseError, R.string.dialog_message_failed_to_parse_json);showErrorDialog(errorMessage.getMessage(), "L13");
		} else if (resId == R.string.dialog_message_url_none) {final ErrorMessage2 errorMessage = new ErrorMessage2(ErrorDomain.PlayerError, ErrorCategory3.CastError, ErrorReason2.CastContentUrlUndefined, R.string.dialog_message_url_none);showErrorDialog(errorMessage.getMessage(), "L13");
		} else {final String error_message = getString(resId, formatArgs);showErrorDialog(error_message, "L13");
		}
	}

	private void showErrorDialog(final String message) {
		showErrorDialog(message, "L13");
	}

	private void showToast(final String message) {
		// Uses the application context, so the toast can still show after this activity finishes.
		Toast.makeText(MyApplication.getInstance(), message, Toast.LENGTH_LONG).show();
	}

	private void showToast(final @StringRes int resId, final Object... formatArgs) {
		showToast(getString(resId, formatArgs));
	}

	private boolean isShowingDialog() {
		return mDialog != null && mDialog.isShowing();
	}

	private boolean isShowSettingDialog() { return mSettingsDialog != null && mSettingsDialog.isShowing(); }

	/**
	 * Shows the toast and logs the error every time it is called, but marks the failure and
	 * finishes only on the first call.
	 */
	private void error(final String message) {
		showToast(message + "(L13)");
		FADispatcher dispatcher = FADispatcher.Companion.getInstance();
		dispatcher.logCastError(mSessionListener.getDeviceInfo(mCastSession), "L13");
		mStoreReviewManager.recordPlaybackError();
		if (!isError()) {
			mError = true;
			finishIfDialogNotShowing();
		}
	}

	/**
	 * While an error dialog is open, the dialog's buttons finish the activity instead, so the
	 * message stays readable.
	 */
	private void finishIfDialogNotShowing() {
		if (!isShowingDialog()) {
			finish();
		}
	}

	private void loadBackgroundImage(final String uri) {
		// The download runs on a background thread; a null or empty URL hides the background
		// image.
		new backgroundImageLoader().execute(uri);
	}

	private static String formatMillis(final int millis) {
		// Whole seconds are passed on, so 65,900 ms shows as 1:05.
		return DateUtils.formatElapsedTime(millis / 1000);
	}

	private String getCastDeviceName() {
		return mCastSession.getCastDevice() != null ? mCastSession.getCastDevice().getFriendlyName() : "";
	}

	@SuppressLint("StringFormatMatches")
	private String getCastDeviceStatusText(@StringRes int resId) {
		// Names longer than 24 characters are cut to 23 characters plus "...". A 30-character name
		// therefore becomes 26 characters. An empty name uses the default device string.
		int formatTextTrim = 24;
		String deviceName = getCastDeviceName();
		if (!TextUtils.isEmpty(deviceName)) {
			if (deviceName.length() > formatTextTrim)
				deviceName = deviceName.substring(0,formatTextTrim-1) + "...";

			return getString(resId, deviceName);
		} else {
			return getString(resId,getString(R.string.cast_device_default_name));
		}
	}

	private boolean playerIsInPictureInPictureMode() {
		return isInPictureInPictureMode();
	}

	private void loadViews() {
		findViewById(R.id.close).setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
		mTitle = findViewById(R.id.title);
		mStatus = findViewById(R.id.status_text);
		mCurrentTime = findViewById(R.id.time_current);
		mDuration = findViewById(R.id.time);
		mSeekBar = findViewById(R.id.media_controller_progress);
		mSeekBarMarkerView = findViewById(R.id.seekbar_marker_view);
		mBgImage = findViewById(R.id.cast_bg_image);
		mPrevButton = findViewById(R.id.prev);
		mRewButton = findViewById(R.id.rew);
		mPauseButton = findViewById(R.id.pause);
		mFfwdButton = findViewById(R.id.ffwd);
		mNextButton = findViewById(R.id.next);
		mLoading = findViewById(R.id.progressBar);
		mSettingButton = findViewById(R.id.settings);
		mFavoriteButton = findViewById(R.id.favorite);
		mTwitterButton = findViewById(R.id.twitter);

		findViewById(R.id.fast_playback).setVisibility(View.GONE);
		mMediaRouterButton = findViewById(R.id.media_route_button);
		// Connects the route button to the Cast framework so that tapping it opens device
		// selection.
		CastButtonFactory.setUpMediaRouteButton(this, mMediaRouterButton);

		ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(CastControlActivity.this, R.style.Theme_MediaRouter);
		// Reads the route button's default style under the media-router theme so its remote
		// indicator can be tinted with the player's cast icon colors.
		TypedArray attrs = contextThemeWrapper.obtainStyledAttributes(
				null,
				androidx.mediarouter.R.styleable.MediaRouteButton,
				R.attr.mediaRouteButtonStyle, 0
		);
		TypedArrayKt.use(attrs, array ->{
			// Index 2 of the MediaRouteButton styleable is taken as the indicator drawable; its
			// state is copied from the button so the tint shows the current state.
			Drawable drawable = array.getDrawable(2);
			DrawableCompat.setTintList(drawable, AppCompatResources.getColorStateList(CastControlActivity.this, R.color.player_cast_icon_color));
			drawable.setState(mMediaRouterButton.getDrawableState());
			mMediaRouterButton.setRemoteIndicatorDrawable(drawable);
			return array;
		});

		findViewById(R.id.ic_fullscreen).setVisibility(View.GONE);
		findViewById(R.id.start_pip).setVisibility(View.GONE);
		mRewindSeekTimeText = findViewById(R.id.rewind_seektime_text);
		mRewindSeekTimeText.setAlpha(0f);
		mRewindIcon = findViewById(R.id.animation_list_rew);
		mRewindIcon.setAlpha(0f);
		mRewindIcon.setBackgroundResource(R.drawable.animation_list_rew);
		// Each frame animator wraps the animation-list background set on its icon and is started
		// by countAndSkip on double taps.
		mFrameAnimation_rew = new FrameAnimator(mRewindIcon);
		mFastforwardSeekTimeText = findViewById(R.id.fastforward_seektime_text);
		mFastforwardSeekTimeText.setAlpha(0f);
		mFastforwardIcon = findViewById(R.id.animation_list_ffwd);
		mFastforwardIcon.setAlpha(0f);
		mFastforwardIcon.setBackgroundResource(R.drawable.animation_list_ffwd);
		mFrameAnimation_ffwd = new FrameAnimator(mFastforwardIcon);
		mLeftRippleEffectArea = findViewById(R.id.left_ripple_effect_area);
		mRightRippleEffectArea = findViewById(R.id.right_ripple_effect_area);
		// The seek texts, icons and ripple areas start fully transparent; visibleSeekTimeView
		// fades them in and out.
		mLeftRippleEffectArea.setAlpha(0f);
		mRightRippleEffectArea.setAlpha(0f);
		mCastFinishGuidanceText = findViewById(R.id.cast_finish_guidance_text);
		String text = getString(R.string.cast_finish_guidance_text);
		SpannableString spannableString = new SpannableString(text);
		Drawable drawable = ContextCompat.getDrawable(this, R.drawable.cast_ic_notification_on);
		if (drawable != null) {
			// The icon is sized to the text's ascent-to-descent height, so it matches the line it
			// sits in.
			int heightSize = (int)(mCastFinishGuidanceText.getPaint().descent() - mCastFinishGuidanceText.getPaint().ascent());
			drawable.setBounds(0, 0, heightSize, heightSize);
			CenterAlignedImageSpan imageSpan = new CenterAlignedImageSpan(drawable);
			// Replaces the "★" character in the guidance string with the cast icon, centered
			// vertically.
			spannableString.setSpan(imageSpan, text.indexOf("★"), text.indexOf("★") + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			mCastFinishGuidanceText.setText(spannableString);
		}
	}

	private void setupControlsCallbacks() {
		mPauseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendFAClickPlay();
				togglePlayback();
			}
		});
		mFfwdButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// The button flag blocks a double-tap sequence from starting until the debounced
				// seek fires and finishedSeekOperation clears it.
				isSkippingByIconTap = true;
				final int seekTimeMilliSeconds = mCurrentFastforwardSeekTime.getSeekTimeMilliSeconds();
				seekToDelayed(mSeekBar.getProgress() + seekTimeMilliSeconds);
			}
		});
		mRewButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isSkippingByIconTap = true;
				final int seekTimeMilliSeconds = mCurrentRewindSeekTime.getSeekTimeMilliSeconds();
				final int currentPosition = seekTimeMilliSeconds * -1;
				seekToDelayed(mSeekBar.getProgress() + currentPosition);
			}
		});
		mPrevButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendFAClickPrevious();
				// Cancels any pending debounced seek before changing episode, so an old target is
				// not applied to the new media.
				mHandler.removeMessages(COMMAND_SET_SEEK_POINT);
				finishedSeekOperation();
				final MediaMetadata metadata = mMediaInfo.getMetadata();
				// With no previous-content URI, "previous" restarts the current episode at 0;
				// otherwise a visible auto skip is cancelled and the queue moves back.
				if (TextUtils.isEmpty(Objects.requireNonNull(metadata).getString("prevContentInfoUri"))) {
					seek(0);
				} else {
					mAutoSkipControllerView.handleHideAndCanceledAutoSkip(new CancelEventState(CancelEventState.CancelEventStateInt.SEEK_IN_SKIP_CHAPTER));
					moveTo(false);
				}
			}
		});
		mNextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendFAClickNext();
				mHandler.removeMessages(COMMAND_SET_SEEK_POINT);
				finishedSeekOperation();
				// Cancels the auto-skip UI before moving on so it does not carry over to the next
				// item.
				mAutoSkipControllerView.handleHideAndCanceledAutoSkip(new CancelEventState(CancelEventState.CancelEventStateInt.SEEK_IN_SKIP_CHAPTER));
				moveTo(true);
			}
		});
		mSettingButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A second tap while the dialog is open does nothing, which keeps only one dialog
				// instance.
				if (mSettingsDialog != null && mSettingsDialog.isShowing()) {
					return;
				}
				sendFAClickSettings();
				mStartInPause = mRemoteClient.isPaused();
				// Playback pauses while the settings are open; mStartInPause records the earlier
				// state so onCancel can restore it.
				mRemoteClient.pause();
				SettingDialog dialog = new SettingDialog(CastControlActivity.this);
				mSettingsDialog = (AlertDialog) dialog.create(mFastforwardSeekTimeSetting, mRewindSeekTimeSetting, new SettingDialog.OnEventListener() {

						@Override
						public void onAutoSkipChanged(boolean autoSkipMode) {
							mAutoSkipPlayerSetting.setAutoSkipMode(autoSkipMode);
							if (!autoSkipMode) {
								// Turning auto skip off also resets the controller view at once,
								// not only for future chapters.
								mAutoSkipControllerView.changeAutoSkipModeOff();
							}
						}

						@Override
						public void onCheckedChanged(final boolean contEnabled, final boolean bgPlaybackEnabled) {
							try {
								final JSONObject message = new JSONObject();
								// The receiver gets {"autoPlayMode": 1} when continuous play is
								// enabled and 0 otherwise, on the same namespace used for incoming
								// messages. Send failures are only logged.
								final int mode = contEnabled ? 1 : 0;
								message.put(KEY_AUTO_PLAY_MODE, mode);
								mCastSession.sendMessage("urn:x-cast:com.ixvano.danimestore.message", message.toString());
							} catch (final Exception e) {
								Log.v("failed.", e);
							}
						}

						@Override
						public void onCancel() {
							if (!mStartInPause) {
								// Resumes only if playback was running before the dialog opened,
								// then resets the flag for the next opening.
								mRemoteClient.play();
							}
							mStartInPause = false;
						}

						@Override
						public void onBgPlaybackChanged(boolean isSwitchOn) {
							// nothing to do
						}

						@Override
						public void onQualityChanged(@NonNull QualitySettingDefinition setting) {
							// nothing to do
						}

						@Override
						public void onFastforwardSeekTimeChanged(@NonNull SeekTimeSettingDefinition setting) {
							updateCurrentFastforwardSeekTime(setting);
						}

						@Override
						public void onRewindSeekTimeChanged(@NonNull SeekTimeSettingDefinition setting) {
							updateCurrentRewindSeekTime(setting);
						}

						@Override
						public void sendFAEventChangeSetting(SettingChangeEvent.SettingParameter parameter) {
							sendFAChangeSetting(parameter);
						}
				});
			}
		});
		mFavoriteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				// Repeat taps are ignored while a favorite request is still running;
				// updateFavorite's callback releases the block.
				if (mFavoriteBlocker.isBlocking()) {
					return;
				}
				sendFAClickFavorite();
				updateFavorite();
			}
		});
		mTwitterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				if (mTwitterBlocker.isBlocking()) {
					return;
				}
				sendFAClickTwitter();
				tweet();
			}
		});
		// Dragging stops polling, and releasing sends an absolute seek to the seek bar's position;
		// mTargetSeekPoint then holds polling and auto skip off until the receiver confirms.
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			private long mTargetSeek;

			@Override
			public void onStartTrackingTouch(final SeekBar seekBar) {
				mDragging = true;
				mSeekBarMarkerView.show(seekBar);
				mSeekBar.changeThumbSize(CastControlActivity.this, mDragging);
				stopTrickPlayTimer();
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, final boolean fromUser) {
				if (!fromUser) {
					return;
				}
				final long totalTime = mRemoteClient.getStreamDuration();
				// Scales progress by the stream duration over 1000. For example, a duration of
				// 1,200,000 and a progress of 600 give 720,000.
				mTargetSeek = ((totalTime * progress) / 1000L);
				mCurrentTime.setText(formatMillis(progress));
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				sendFASeek();
				mDragging = false;
				mSeekBarMarkerView.hide();
				mSeekBar.changeThumbSize(CastControlActivity.this, mDragging);
				// A non-null target here makes the next poll stop and makes isAutoSkipAvailable
				// return false until a playing or paused status clears it.
				mTargetSeekPoint = (int) mTargetSeek;
				seek(seekBar.getProgress());
			}
		});
	}

	private void play(final int position) {
		// Controls are refreshed first. Play is sent before the seek, so a seek made during
		// playback leaves the receiver playing.
		updatePlaybackControls();
		mRemoteClient.play();
		mRemoteClient.seek(new MediaSeekOptions.Builder().setPosition(position).build());
	}

	private void seekToDelayed(final int pos) {
		// A non-null mTargetSeekPoint marks a seek as pending. It stops the polling loop and auto
		// skip, and is cleared by a playing or paused status or by onPause.
		mTargetSeekPoint = pos;
		// Repeated presses within 500 ms replace the earlier message, so only the last target is
		// sent to the receiver.
		mHandler.removeMessages(COMMAND_SET_SEEK_POINT);
		final long totalTime = mRemoteClient.getStreamDuration();
		// A zero stream duration gives 0. Example: pos
		// 30,000 of 1,200,000 gives 25.
		final long posInT = totalTime > 0 ? ((pos * 1000L) / totalTime) : 0;
		Log.v("forwardSeek. pos=" + posInT);
		// The target is clamped to [0, duration]; for example, -4,000 becomes 0, and 1,250,000 on
		// a 1,200,000 ms stream becomes 1,200,000. posInT above is computed before clamping.
		if (pos > (int) totalTime) {
			mTargetSeekPoint = (int) totalTime;
		}
		if (pos < 0) {
			mTargetSeekPoint = 0;
		}
		final Message msg = mHandler.obtainMessage(COMMAND_SET_SEEK_POINT, mTargetSeekPoint);
		mHandler.sendMessageDelayed(msg, 500);
		// updateSeekBar then sets the progress to the clamped target in milliseconds and the max
		// to the duration, so the bar and labels show the target at once.
		mSeekBar.setProgress((int) posInT);
		updateSeekBar(mTargetSeekPoint, (int) totalTime);
		// Any seek interaction changes a visible auto-skip prompt into a manual skip.
		mAutoSkipControllerView.handleHideAndManualSkipChange();
	}

	private void seek(final int pos) {
		// When the receiver is playing, play(pos) resumes and then seeks; otherwise only the seek
		// is sent, so a paused receiver stays paused.
		if (mRemoteClient.isPlaying()) {
			play(pos);
		} else {
			mRemoteClient.seek(new MediaSeekOptions.Builder().setPosition(pos).build());
		}
		// The auto-skip prompt is cancelled and polling restarts so the bar follows the new
		// position.
		mAutoSkipControllerView.handleHideAndCanceledAutoSkip(new CancelEventState(CancelEventState.CancelEventStateInt.SEEK_IN_SKIP_CHAPTER));
		restartTrickPlayTimer();
	}

	private int setProgress() {
		// Returns 0 while dragging so the bar is not moved under the user's finger; the caller
		// then schedules no further tick.
		if (mDragging) {
			return 0;
		}
		try {
			long pos = mRemoteClient.getApproximateStreamPosition();
			// Negative positions are treated as 0. The per-mille progress is set only when the
			// duration is known, and updateSeekBar then writes the millisecond values.
			if (pos < 0) {
				pos = 0;
			}
			final long duration = mRemoteClient.getStreamDuration();
			if (duration > 0) {
				final long p = (pos * 1000L) / duration;
				mSeekBar.setProgress((int) p);
			}
			updateSeekBar((int) pos, (int) duration);
			// The position is returned so the handler can align the next tick to a whole second.
			return (int) pos;
		} catch (final Exception e) {
			Log.w("failed.", e);
		}
		return 0;
	}

	private void togglePlayback() {
		final int playerState = mRemoteClient.getPlayerState();
		switch (playerState) {
			case MediaStatus.PLAYER_STATE_PLAYING:
				mRemoteClient.pause();
				stopTrickPlayTimer();
				break;
			case MediaStatus.PLAYER_STATE_PAUSED:
				mRemoteClient.play();
				restartTrickPlayTimer();
				break;
			// An idle receiver is told to play without restarting polling; the next playing status
			// restarts it.
			case MediaStatus.PLAYER_STATE_IDLE:
				mRemoteClient.play();
				break;
			default:
				break;
		}
		updatePlaybackControls();
	}

	private void restartTrickPlayTimer() {
		stopTrickPlayTimer();
		// The previous tick is removed first so only one polling loop runs at a time.
		mHandler.sendEmptyMessage(COMMAND_SHOW_PROGRESS);
		Log.v("restartTrickPlayTimer.");
	}

	private void stopTrickPlayTimer() {
		Log.v("stopTrickPlayTimer.");
		mHandler.removeMessages(COMMAND_SHOW_PROGRESS);
	}

	private void updateCaption() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mMediaInfo == null || mMediaInfo.getMetadata() == null) {
					return;
				}
				mTitle.setText(mMediaInfo.getMetadata().getString(MediaMetadata.KEY_TITLE));
			}
		});
	}

	private void updateMetadata() {
		// Requests image index 2 from the media's artwork list; with no media the URL is null and
		// the background is hidden.
		final String imageUrl = (mMediaInfo == null) ? null : MediaUtils.getImageUrl(mMediaInfo, 2);
		loadBackgroundImage(imageUrl);
		updateCaption();
		updateSettingsButton();
	}

	private void updateSeekBar() {
		updateSeekBar((int) mRemoteClient.getApproximateStreamPosition(), (int) mRemoteClient.getStreamDuration());
	}

	private void updateSeekBar(final int posInMill, final int durationInMill) {
		// Progress and max are both set in milliseconds here, which is the unit the button and key
		// seeks add their seek times to.
		mSeekBar.setProgress(posInMill);
		mSeekBar.setMax(durationInMill);
		mCurrentTime.setText(formatMillis(posInMill));
		mDuration.setText(formatMillis(durationInMill));
	}

	private void updatePlaybackControls() {
		Log.v("updatePlaybackControls. state=" + mRemoteClient.getPlayerState());
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The layout is chosen from the state read inside the Runnable, not from the state
				// logged above.
				mStatus.setVisibility(View.VISIBLE);
				final int playerState = mRemoteClient.getPlayerState();
				switch (playerState) {
					case MediaStatus.PLAYER_STATE_PLAYING:
						mLoading.setVisibility(View.GONE);
						mStatus.setText(getCastDeviceStatusText(R.string.cast_status_playing));
						mCastFinishGuidanceText.setVisibility(View.VISIBLE);
						mPauseButton.setVisibility(View.VISIBLE);
						mPauseButton.setImageResource(R.drawable.ic_pause);
						mControlAreaDisplaySwitcher.setControlButtonHiddenOrDisplay(View.VISIBLE);
						mSettingButton.setEnabled(true);
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						break;
					case MediaStatus.PLAYER_STATE_PAUSED:
						mLoading.setVisibility(View.GONE);
						mStatus.setText(getCastDeviceStatusText(R.string.cast_status_pause));
						mCastFinishGuidanceText.setVisibility(View.VISIBLE);
						mPauseButton.setVisibility(View.VISIBLE);
						mPauseButton.setImageResource(R.drawable.ic_play);
						mControlAreaDisplaySwitcher.setControlButtonHiddenOrDisplay(View.VISIBLE);
						mSettingButton.setEnabled(true);
						if(mAutoSkipControllerView.isAutoSkipButtonShown()) {
							mAutoSkipControllerView.handleHideAndManualSkipChange();
						}
						break;
					case MediaStatus.PLAYER_STATE_IDLE:
						// An idle state hides any auto-skip prompt as a manual skip, then shows
						// the same loading layout as buffering.
						if(mAutoSkipControllerView.isAutoSkipButtonShown()) {
							mAutoSkipControllerView.handleHideAndManualSkipChange();
						}
						// fall through to the loading display
					case MediaStatus.PLAYER_STATE_BUFFERING:
						mPauseButton.setImageResource(R.drawable.ic_pause);
						mLoading.setVisibility(View.VISIBLE);
						mStatus.setText(getCastDeviceStatusText(R.string.cast_status_loading));
						mControlAreaDisplaySwitcher.setControlButtonHiddenOrDisplay(View.INVISIBLE);
						mCastFinishGuidanceText.setVisibility(View.INVISIBLE);
						// Disabling the controller also disables the prev, next and seek controls
						// and cancels any drag in progress.
						setControllerEnabled(false);
						mSettingButton.setEnabled(false);
						break;
					default:
						break;
				}
			}
		});
	}

	private void updateViews() {
		updatePlaybackControls();
		if (mMediaInfo != null) {
			updateMetadata();
		}
	}

	private void completePlayback() {
		// Used when the receiver goes idle at the end of the bar. It clears the artwork, zeroes
		// the bar, stops polling and lets the screen sleep.
		mPauseButton.setImageResource(R.drawable.ic_play);
		mLoading.setVisibility(View.GONE);
		mStatus.setVisibility(View.INVISIBLE);
		mControlAreaDisplaySwitcher.setControlButtonHiddenOrDisplay(View.INVISIBLE);
		setControllerEnabled(false);
		mSettingButton.setEnabled(false);
		loadBackgroundImage(null);
		stopTrickPlayTimer();
		updateSeekBar(0, 0);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private boolean isCompletedPlayback(final int playerState, final int idleReason) {
		if (playerState != MediaStatus.PLAYER_STATE_IDLE) {
			return false;
		}
		// Completion requires an idle state with no reason and the bar at its maximum. After that
		// it counts when the "contoff" preference is true, or when there is no next-content URI.
		if (idleReason != MediaStatus.IDLE_REASON_NONE) {
			return false;
		}
		if (mSeekBar.getProgress() != mSeekBar.getMax()) {
			return false;
		}
		boolean continuousPlayback = new PreferenceHelper(CastControlActivity.this).loadBoolean("contoff");

		if(continuousPlayback) {
			return true;
		} else {
			return (mMediaInfo != null && mMediaInfo.getMetadata() != null && TextUtils.isEmpty(mMediaInfo.getMetadata().getString("nextContentInfoUri")));
		}
	}

	private void setControllerVisibility(final int visibility) {
		mPauseButton.setVisibility(visibility);
		mFfwdButton.setVisibility(visibility);
		mRewButton.setVisibility(visibility);
		mPrevButton.setVisibility(visibility);
		mNextButton.setVisibility(visibility);
	}

	private void setControllerEnabled(final boolean enabled) {
		mSeekBar.setEnabled(enabled);
		// Prev is enabled whenever the controls are; next is enabled only when the metadata has a
		// next-content URI.
		if (enabled && mMediaInfo != null && mMediaInfo.getMetadata() != null) {
			final MediaMetadata metadata = mMediaInfo.getMetadata();
			mPrevButton.setEnabled(true);
			mNextButton.setEnabled(!TextUtils.isEmpty(metadata.getString("nextContentInfoUri")));
		} else {
			mPrevButton.setEnabled(false);
			mNextButton.setEnabled(false);
		}
		// A disabled bar cannot finish a drag, so the drag state and marker are reset here.
		if(!mSeekBar.isEnabled()) {
			mDragging = false;
			mSeekBarMarkerView.hide();
			mSeekBar.changeThumbSize(this, mDragging);
		}
	}

	private void sendFAScreenView() {
		PreferenceHelper helper = new PreferenceHelper(getApplicationContext());
		Bundle params = new Bundle();
		params.putString("content_id", mContentId);
		// The autoplay flag is the inverse of the stored "contoff" preference: true is sent as
		// "0".
		params.putString("autoskip_state", helper.loadBoolean("opskip") ? "1" : "0");
		params.putString("autoplay_state", helper.loadBoolean("contoff") ? "0" : "1");
		params.putString("player_via", TextUtils.isEmpty(mVia) ? "etc" : mVia);
		params.putString("screen_name", "CastController");
		params.putString("fastforward_setting", mCurrentFastforwardSeekTime.seekTimeToFAStringForFfwd());
		params.putString("rewind_setting", mCurrentRewindSeekTime.seekTimeToFAStringForRew());
		params.putString("screen_class", "CastControlActivity");
		FADispatcher dispatcher = FADispatcher.Companion.getInstance();
		dispatcher.sendEvent(AnalyticsEvent.SCREEN_VIEW, params);
	}

	private void sendFASeek() {
		Bundle params = new Bundle();
		params.putString("content_id", mContentId);
		params.putString("screen_name", "CastController");
		FADispatcher dispatcher = FADispatcher.Companion.getInstance();
		dispatcher.sendEvent(AnalyticsEvent.SEEK, params);
	}

	private void sendFAClickPlay() {
		Bundle params = new Bundle();
		params.putString("content_id", mContentId);
		params.putString("screen_name", "CastController");
		FADispatcher dispatcher = FADispatcher.Companion.getInstance();
		dispatcher.sendEvent(AnalyticsEvent.CLICK_PLAY, params);
	}

	private void sendFAClickPrevious() {
		Bundle params = new Bundle();
		params.putString("content_id", mContentId);
		params.putString("screen_name", "CastController");
		FADispatcher dispatcher = FADispatcher.Companion.getInstance();
		dispatcher.sendEvent(AnalyticsEvent.CLICK_PREVIOUS, params);
	}

	private void sendFAClickNext() {
		Bundle params = new Bundle();
		params.putString("content_id", mContentId);
		params.putString("screen_name", "CastController");
		FADispatcher dispatcher = FADispatcher.Companion.getInstance();
		dispatcher.sendEvent(AnalyticsEvent.CLICK_NEXT, params);
	}

	private void sendFAClickSettings() {
		Bundle params = new Bundle();
		params.putString("content_id", mContentId);
		params.putString("screen_name", "CastController");
		FADispatcher dispatcher = FADispatcher.Companion.getInstance();
		dispatcher.sendEvent(AnalyticsEvent.CLICK_SETTINGS, params);
	}

	public void sendFAChangeSetting(SettingChangeEvent.SettingParameter parameter) {
		new SettingChangeEvent("CastController", parameter).send();
	}

	private void sendFAClickFavorite() {
		Bundle params = new Bundle();
		params.putString("content_id", mContentId);
		params.putString("screen_name", "CastController");
		FADispatcher dispatcher = FADispatcher.Companion.getInstance();
		dispatcher.sendEvent(AnalyticsEvent.CLICK_FAVORITE, params);
	}

	private void sendFAClickTwitter() {
		Bundle params = new Bundle();
		params.putString("content_id", mContentId);
		params.putString("screen_name", "CastController");
		FADispatcher dispatcher = FADispatcher.Companion.getInstance();
		dispatcher.sendEvent(AnalyticsEvent.CLICK_TWITTER, params);
	}

	private void sendFADoubleTap(int args) {
		Bundle params = new Bundle();
		params.putString("screen_name", "CastController");
		params.putString("playback_type", "streaming");
		// The sign of the tap count gives the direction: negative counts are rewind, zero or
		// positive counts are fast-forward.
		if (args < 0) {
			params.putString("skip_direction", "rewind");
		}
		else {
			params.putString("skip_direction", "fastforward");
		}
		FADispatcher dispatcher = FADispatcher.Companion.getInstance();
		dispatcher.sendEvent(AnalyticsEvent.DOUBLETAP_SKIP, params);
	}

	private void sendFARemotePlay() {
		Bundle params = new Bundle();
		params.putString("content_id", mContentId);
		params.putString("screen_name", "CastController");
		FADispatcher dispatcher = FADispatcher.Companion.getInstance();
		dispatcher.sendEvent(AnalyticsEvent.REMOTE_PLAY, params);
	}

	private void sendFARemoteFinishPlay() {
		Bundle params = new Bundle();
		params.putString("content_id", mContentId);
		params.putString("screen_name", "CastController");
		FADispatcher dispatcher = FADispatcher.Companion.getInstance();
		dispatcher.sendEvent(AnalyticsEvent.REMOTE_FINISH_PLAY, params);
	}

	private void sendFARemoteRewind() {
		Bundle params = new Bundle();
		params.putString("content_id", mContentId);
		params.putString("screen_name", "CastController");
		FADispatcher dispatcher = FADispatcher.Companion.getInstance();
		dispatcher.sendEvent(AnalyticsEvent.REMOTE_REWIND, params);
    }

	private void sendFARemoteFastForward() {
		Bundle params = new Bundle();
		params.putString("content_id", mContentId);
		params.putString("screen_name", "CastController");
		FADispatcher dispatcher = FADispatcher.Companion.getInstance();
		dispatcher.sendEvent(AnalyticsEvent.REMOTE_FASTFORWARD, params);
	}

	private void sendPreviousUrl(ContentRecord record) {
		// Only streaming records broadcast their previous URL; for a null or non-streaming record
		// nothing is sent.
		if (record != null && record.isStreaming()) {
			final Intent intent = new Intent();
			intent.putExtra("URL", record.mPreviousWebViewUrl);
			intent.setAction("CALL_PREVIOUS_URL");
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}

	private void setDefaultDisplayInfoButton() {
		// Enables both buttons and clears the favorite selection until UpdateInfoManager supplies
		// the real state.
		mFavoriteButton.setEnabled(true);
		mFavoriteButton.setSelected(false);
		mTwitterButton.setEnabled(true);
	}

	private void showDisplayInfo() {
		UpdateInfoManager updateInfoManager = UpdateInfoManager.getInstance();
		updateInfoManager.updateFavoriteButton(mFavoriteButton);
		updateInfoManager.updateTwitterButton(mTwitterButton);
	}

	private void updateFavorite() {
		final UpdateInfoManager updateInfoManager = UpdateInfoManager.getInstance();
		updateInfoManager.updateFavorite(mContentId, (final UpdateInfoManager.ResultCode result) -> runOnUiThread(() -> {
			// The callback can come from another thread, so the work is moved to the UI thread;
			// the block is released whether or not the update succeeded.
			mFavoriteBlocker.unBlock();
			if (result == UpdateInfoManager.ResultCode.SUCCESS) {
				showDisplayInfo();
			} else {
				final ErrorMessage2 errorMessage = new ErrorMessage2(ErrorDomain.PlayerError, ErrorCategory3.FavoriteError ,ErrorReason2.FavoriteError, R.string.toast_favorite_error);
				showToast(errorMessage.getMessage());
			}
		}));
	}

	private void updateDisplayInfo() {
		final UpdateInfoManager updateInfoManager = UpdateInfoManager.getInstance();
		// With no content id, default button states are applied once, unless display info has
		// already been loaded.
		if (mContentId == null) {
			if (!updateInfoManager.isUpdateInfoDone()) {
				/* コンテンツidなし */
				updateInfoManager.setDefaultButtonStatus();
				runOnUiThread(this::showDisplayInfo);
			}
			return;
		}
		updateInfoManager.updateDisplayInfo(mContentId, (final UpdateInfoManager.ResultCode result) -> runOnUiThread(this::showDisplayInfo));
	}

	private void tweet() {
		final UpdateInfoManager updateInfoManager = UpdateInfoManager.getInstance();
		// Uses the cached share text when display info is loaded; otherwise it fetches the info
		// first and shares whatever message results.
		if (updateInfoManager.isUpdateInfoDone()) {
			transitionToTwitter(updateInfoManager.getTwitterMessage());
		} else {
			updateInfoManager.updateDisplayInfo(mContentId, new UpdateInfoManager.UpdateInfoListener() {

				@Override
				public void onFinished(final UpdateInfoManager.ResultCode result) {
					transitionToTwitter(updateInfoManager.getTwitterMessage());
				}
			});
		}
	}

	private void transitionToTwitter(final String msg) {
		// Releases the double-tap block before opening the share page. An encoding failure leaves
		// the text empty, and the page still opens.
		mTwitterBlocker.unBlock();
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				String encMsg = "";
				try {
					encMsg = URLEncoder.encode(msg, "UTF-8");
				} catch (final UnsupportedEncodingException e) {
					Log.w("failed to encode.:", e);
				}
				final Uri uri = Uri.parse("https://twitter.com/intent/tweet?text=" + encMsg);
				final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
	}

	private void updateSettingsButton() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mMediaInfo == null || mMediaInfo.getMetadata() == null) {
					return;
				}
				// The receiver's auto-play mode is stored locally so "contoff" is true when the
				// mode is 0; the analytics and completion checks read that preference.
				final int val = mMediaInfo.getMetadata().getInt(KEY_AUTO_PLAY_MODE);
				PreferenceHelper helper = new PreferenceHelper(CastControlActivity.this);
				helper.save("contoff", val == 0);
			}
		});
	}

	private void moveTo(final boolean isNext) {
		if (isNext) {
			// Moves the receiver's queue with no custom data, then restarts polling so the bar
			// follows the new item.
			mRemoteClient.queueNext(null);
		} else {
			mRemoteClient.queuePrev(null);
		}
		restartTrickPlayTimer();
	}

	@Override
	public int getCurrentPlaybackTime() {
		// On the UI thread, runOnUiThread runs the task at once, so the latch is already released.
		// From another thread the caller waits up to 3 seconds, and -1 means timeout or
		// interruption.
		final CountDownLatch latch = new CountDownLatch(1);
		final long[] currentPosition = new long[1];
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				final long longPlayOffset = mRemoteClient.getApproximateStreamPosition();
				currentPosition[0] = longPlayOffset;
				latch.countDown();
			}
		});
		int playOffset = -1;
		try {
			boolean isTimeout = false;
			isTimeout = !latch.await(3, TimeUnit.SECONDS);
			if (isTimeout) {
				Log.w("getApproximateStreamPosition failed, for timeout");
			} else {
				playOffset = (int) currentPosition[0];
			}
		} catch (final InterruptedException e) {
			Log.w("getApproximateStreamPosition failed, " + e.getMessage());
		}
		return playOffset;
	}

	// reads the player state on the UI thread and waits up to 3 seconds for it
	private int getPlayerState() {
		final CountDownLatch latch = new CountDownLatch(1);
		final int[] playerState = new int[1];
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				final int state = mRemoteClient.getPlayerState();
				playerState[0] = state;
				latch.countDown();
			}
		});
		try {
			if (!latch.await(3, TimeUnit.SECONDS)) {
				Log.w("getPlayerState failed, for timeout");
				// Returns 0 on timeout or interruption, which never equals PLAYING, so
				// isAutoSkipReady reports false.
				return 0;
			}
		} catch (final InterruptedException e) {
			Log.w("getPlayerState failed, " + e.getMessage());
			return 0;
		}
		return playerState[0];
	}

	private void updateCurrentFastforwardSeekTime(@Nullable SeekTimeSettingDefinition seekTime) {
		mCurrentFastforwardSeekTime = seekTime;
		// A null setting is stored but leaves the current button icon unchanged.
		if (seekTime != null) {
			setFastForwardButtonImageResource(seekTime.getPosition());
		}
	}

	private void updateCurrentRewindSeekTime(@Nullable SeekTimeSettingDefinition seekTime) {
		mCurrentRewindSeekTime = seekTime;
		if (seekTime != null) {
			setRewindButtonImageResource(seekTime.getPosition());
		}
	}

	private void setFastForwardButtonImageResource(final int position) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				TypedArray resourceIds = getResources().obtainTypedArray(R.array.fastforward_seek_time_drawables);
				TypedArrayKt.use(resourceIds, array -> {
					// The setting's position selects the icon from a resource array; a missing
					// entry falls back to the 10-second icon.
					int resId = array.getResourceId(position, R.drawable.ic_ffwd_10);
					mFfwdButton.setImageResource(resId);
					return array;
				});
			}
		});
	}
	private void setRewindButtonImageResource(final int position) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				TypedArray resourceIds = getResources().obtainTypedArray(R.array.rewind_seek_time_drawables);
				TypedArrayKt.use(resourceIds, array -> {
					int resId = array.getResourceId(position, R.drawable.ic_rew_10);
					mRewButton.setImageResource(resId);
					return array;
				});
			}
		});
	}

	@Override
	public boolean isCast() {
		return true;
	}

	@Override
	public boolean isAutoSkipReady() {
		// Reads the state through the blocking helper because the monitoring timer may ask from
		// another thread.
		return getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING;
	}

	@Override
	public boolean continuousPlaybackMode() {
		PreferenceHelper helper = new PreferenceHelper(CastControlActivity.this);
		// Continuous play is on when the "contoff" preference is false.
		return !helper.loadBoolean("contoff");
	}

	@Override
	public boolean canStartMonitoring() {
		return !mInBackground;
	}

	@Override
	public boolean isAutoSkipAvailable(@NotNull String fromContentId, int currentPlayTime) {
		//scrub中はオートスキップさせない
		if (!mAutoSkipPlayerSetting.isAutoSkipMode()) {
			return false;
		}
		final AccessibilityManager accessibilityManager = (AccessibilityManager)getSystemService(ACCESSIBILITY_SERVICE);
		if (accessibilityManager.isTouchExplorationEnabled()) {
			return false;
		}
		if(mDragging || mTargetSeekPoint != null){
			return false;
		}
		if (mInBackground) {
			return false;
		}
		if (isShowSettingDialog()) {
			return false;
		}
		// Without a detector yet, this check is skipped and the remaining conditions decide.
		if (episodeTransitionDetector != null
				  && !episodeTransitionDetector.transitionEpisode(fromContentId, currentPlayTime))
				return false;

		return !mAutoSkipControllerView.isDisplaySuspended();
	}

	@Override
	public void enteredAutoSkipChapter(@NotNull AutoSkipInfo autoSkipInfo) {
		mAutoSkipControllerView.enteredAutoSkipChapter(autoSkipInfo);
	}

	@Override
	public void enteredForceSkipChapter(@NotNull AutoSkipInfo autoSkipInfo) {
		mAutoSkipControllerView.enteredForceSkipChapter(autoSkipInfo);
	}

	@Override
	public boolean isAutoSkipButtonShown() {
		return mAutoSkipControllerView.isAutoSkipButtonShown();
	}

	@Override
	public boolean isEqualCurrentAutoSkipChapter(int chapterId) {
		return mAutoSkipControllerView.isEqualCurrentAutoSkipChapter(chapterId);
	}

	@Override
	public boolean isCountdownInProgress() {
		return mAutoSkipControllerView.isCountdownInProgress();
	}

	@Override
	public void skipToChapterEnd(int chapterId, int position) {
		// Seeks to the chapter end and tells the timer this chapter no longer needs a skip, so it
		// is not offered again.
		seek(position);
		mAutoSkipMonitoringTimer.changedSkipUnnecessary(chapterId);
	}

	@Override
	public void skipToTermination(int chapterId) {
		// Seeks to the end of the stream and then stops the receiver, which ends the current item.
		seek((int)mRemoteClient.getStreamDuration());
		mRemoteClient.stop();
		mAutoSkipMonitoringTimer.changedSkipUnnecessary(chapterId);
	}

	@Override
	public void skipToNextEpisode(int chapterId) {
		// Moves the queue forward, the same as pressing next.
		moveTo(true);
		mAutoSkipMonitoringTimer.changedSkipUnnecessary(chapterId);
	}

	@Override
	public boolean isGoToNextContent() {
		if (mMediaInfo == null || mMediaInfo.getMetadata() == null)
			return false;
		// True only when metadata exists and carries a non-empty next-content URI.
		return !TextUtils.isEmpty(mMediaInfo.getMetadata().getString("nextContentInfoUri"));
	}

	@Override
	public void exitCurrentAutoSkipChapter() {
		mAutoSkipControllerView.exitCurrentAutoSkipChapter();
	}

	@Override
	public void sendFAAutoSkipStart(@NotNull SkipEventState skipEventState, @NotNull SkipChapterPosition skipChapterPosition) {
		AnalyticsTracker tracker = new AnalyticsTracker();
		tracker.trackAutoSkipStart("CastController", mContentId, "streaming", skipEventState, skipChapterPosition);
	}

	@Override
	public void sendFAAutoSkipCancel(@NotNull CancelEventState cancelEventState, @NotNull SkipChapterPosition skipChapterPosition) {
		AnalyticsTracker tracker = new AnalyticsTracker();
		tracker.trackAutoSkipCancel("CastController", mContentId, "streaming", cancelEventState, skipChapterPosition);
	}

	private void updateAutoSkipMonitoring(AutoSkipMonitoringOption option) {
		final AutoSkipConfiguration config;
		// Unlike startAutoSkipMonitoring, this path does not fall back to the playlist; without
		// custom data an empty configuration is used.
		if (mMediaInfo != null && mMediaInfo.getCustomData() != null) {
			Log.v("[" + mContentId + "]AutoSkipConfiguration create from MediaInfo");
			config = getAutoSkipConfigurationFromMediaInfo(mMediaInfo.getCustomData());
		} else {
			Log.i("[" + mContentId + "]AutoSkipConfiguration create failed: could not get content info.");
			config = new AutoSkipConfiguration();
		}
		startMonitoringTimer(config, option);
	}

	private void startAutoSkipMonitoring(AutoSkipMonitoringOption option) {

		final AutoSkipConfiguration config;
		// Receiver custom data is used first, the playlist from the intent second, and an empty
		// configuration last.
		if (mMediaInfo != null && mMediaInfo.getCustomData() != null) {
			Log.v("[" + mContentId + "]AutoSkipConfiguration create from MediaInfo");
			config = getAutoSkipConfigurationFromMediaInfo(mMediaInfo.getCustomData());
		} else if (mPlaylist != null && mPlaylist.getContent() != null) {
			Log.v("[" + mContentId + "]AutoSkipConfiguration create from Playlist");
			config = getAutoSkipConfigurationFromPlaylist(mPlaylist.getContent());
		} else {
			Log.i("[" + mContentId + "]AutoSkipConfiguration create failed: could not get content info.");
			config = new AutoSkipConfiguration();
		}
		startMonitoringTimer(config, option);
	}

	private void startMonitoringTimer(AutoSkipConfiguration config, AutoSkipMonitoringOption option) {
		if(mAutoSkipMonitoringTimer != null) {
			// The same content keeps its timer and only restarts monitoring; a different content
			// finishes the old timer and clears the prompt before a new timer is made.
			if (mContentId != null && mContentId.equals(mAutoSkipMonitoringTimer.currentContentId())) {
				// monitoring timer is held by contentId
				mAutoSkipMonitoringTimer.restartMonitoring();
				return;
			}

			finishAutoSkipMonitoring();
			mAutoSkipControllerView.clearAutoSkipView();
		}

		// An invalid configuration, such as one without chapter data, gets an empty timer, so the
		// field is never left null.
		if (config.isValid()) {
			mAutoSkipMonitoringTimer = new AutoSkipMonitoringTimer(config, this, this, option);
		} else {
			Log.i("[" + mContentId + "][monitoring start] skip data none, can not start monitoring");
			mAutoSkipMonitoringTimer = new AutoSkipMonitoringTimer();
		}
	}

	public void finishAutoSkipMonitoring() {
		// オートスキップのモニタリングの終了
		mAutoSkipMonitoringTimer.finishMonitoring();
	}

	@Override
	public void changedManualSkip(int startTime) {
		// Forwards the controller view's manual-skip choice to the timer for the chapter that
		// starts at this time.
		mAutoSkipMonitoringTimer.changedManualSkip(startTime);
	}

	@Override
	public void canceledAutoSkip(int startTime) {
		mAutoSkipMonitoringTimer.changedSkipUnnecessary(startTime);
	}

	private AutoSkipConfiguration getAutoSkipConfigurationFromPlaylist(ContentRecord record) {
		final int skipWaitTime = record.mSkipWaitTime;
		final int minTimeToSkip = record.mMinTimeToSkip;
		final JSONArray chapters = record.getChapters();
		return new AutoSkipConfiguration(mContentId, skipWaitTime, minTimeToSkip, chapters);
	}

	private AutoSkipConfiguration getAutoSkipConfigurationFromMediaInfo(JSONObject data) {
		// Missing timing keys become -1 and missing chapters become null;
		// AutoSkipConfiguration.isValid decides whether monitoring can start.
		int skipWaitTime = data.optInt("skipWaitTime", -1);
		int minTimeToSkip = data.optInt("minTimeToSkip", -1);
		JSONArray chapters = data.optJSONArray("chapters");
		return new AutoSkipConfiguration(mContentId, skipWaitTime, minTimeToSkip, chapters);
	}

	private void updateCurrentContentId(MediaInfo preferred, Playlist fallback) {
		// Receiver media wins over the playlist. If neither has a content id, mContentId keeps its
		// previous value.
		if (preferred != null) {
			mContentId = preferred.getContentId();
		} else if ((fallback != null) && (fallback.getContent() != null)) {
			mContentId = fallback.getContent().getContentId();
		}
	}

	private void castFocusOff() {
		// Makes the listed views non-focusable so D-pad and Enter keys are not used for moving
		// focus or clicking a view and reach onKeyDown.
		findViewById(R.id.close).setFocusable(false);
		findViewById(R.id.settings).setFocusable(false);
		findViewById(R.id.prev).setFocusable(false);
		findViewById(R.id.rew).setFocusable(false);
		findViewById(R.id.pause).setFocusable(false);
		findViewById(R.id.ffwd).setFocusable(false);
		findViewById(R.id.next).setFocusable(false);
		findViewById(R.id.favorite).setFocusable(false);
		findViewById(R.id.twitter).setFocusable(false);
		findViewById(R.id.fast_playback).setFocusable(false);
		findViewById(R.id.ic_fullscreen).setFocusable(false);
		findViewById(R.id.title).setFocusable(false);
		findViewById(R.id.time_current).setFocusable(false);
		findViewById(R.id.time).setFocusable(false);
		findViewById(R.id.media_controller_progress).setFocusable(false);
		findViewById(R.id.media_route_button).setFocusable(false);
		findViewById(R.id.status_text).setFocusable(false);
		findViewById(R.id.cast_bg_image).setFocusable(false);
		findViewById(R.id.progressBar).setFocusable(false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector runs first, so a double tap can turn on isSkippingByDoubleTap; after that,
		// every further touch-down adds one seek step and a ripple.
		this.mDetector.onTouchEvent(event);
		if(!mDisableToggle && isSkippingByDoubleTap && (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
			displayTapSeek(event);
			drawRippleEffect(event);
		}
		return super.onTouchEvent(event);
	}

	private void finishedSeekOperation() {
		// Runs when the debounced seek fires: a double-tap sequence reports its signed tap count,
		// resets it, fades the overlays out and shows the controls again.
		if (isSkippingByDoubleTap) {
			sendFADoubleTap(clickCount);
			clickCount = 0;
			visibleSeekTimeView(false, false);
			mControlAreaDisplaySwitcher.endShowPartially();
		}
		isSkippingByIconTap = false;
		isSkippingByDoubleTap = false;
	}

	private boolean isLastTapTimeWithinPlaybackRange(boolean isRewind, int seektime) {
		// Tests where the last counted tap would land. For rewind with a start of 25,000 and steps
		// of 10,000, a count of -2 gives 5,000, so one more tap is counted; a count of -3 gives
		// -5,000, so it is refused. A first tap at position 0 is still allowed.
		double lastTapTimeInMilliSeconds = (long) clickCount * seektime + initialSeekingTime;
		if (isRewind) {
			return 0 < lastTapTimeInMilliSeconds || (clickCount == 0 && initialSeekingTime == 0);
		} else {
			// Fast forward counts a tap only while the landing point stays below the stream
			// duration.
			return lastTapTimeInMilliSeconds < mRemoteClient.getStreamDuration();
		}
	}

	private void delegateCreate() {
		final int titleTextMaxLine = getResources().getInteger(R.integer.player_title_text_max_lines);
		mTitle.setMaxLines(titleTextMaxLine);

		int playerBottomMargin;

		// Portrait or multi-window uses the portrait margin and landscape uses the landscape
		// margin; multi-window then replaces either with its own margin.
		if (ContextUtils.isPortraitWindow(this) || isInMultiWindowMode()) {
			playerBottomMargin = (int) getResources().getDimension(R.dimen.player_bottom_margin_portrait);
		} else {
			playerBottomMargin = (int) getResources().getDimension(R.dimen.player_bottom_margin_landscape);
		}

		if (isInMultiWindowMode()) {
			playerBottomMargin = (int) getResources().getDimension(R.dimen.player_bottom_margin_multiwindow);
		}

		Guideline guideline = findViewById(R.id.bottom_guideline);
		ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) guideline.getLayoutParams();
		layoutParams.guideEnd = playerBottomMargin;
		guideline.setLayoutParams(layoutParams);

		int[] attrs = {
				android.R.attr.layout_width,
				android.R.attr.layout_height,
				android.R.attr.layout_margin
		};

		// The attributes are read in the order of the attrs array: index 0 is width, 1 is height
		// and 2 is the side margin applied left and right, keeping the existing top and bottom
		// margins.
		TypedArrayKt.use(obtainStyledAttributes(R.style.playerCenterMainIcon, attrs), array -> {
			ViewGroup.LayoutParams layoutParam = mPauseButton.getLayoutParams();
            layoutParam.width = array.getDimensionPixelSize(0, 0);
			layoutParam.height = array.getDimensionPixelSize(1, 0);
			((ViewGroup.MarginLayoutParams) layoutParam).setMargins(array.getDimensionPixelSize(2, 0), ((ViewGroup.MarginLayoutParams) layoutParam).topMargin, array.getDimensionPixelSize(2, 0), ((ViewGroup.MarginLayoutParams) layoutParam).bottomMargin);
			mPauseButton.setLayoutParams(layoutParam);
			return array;
		});

		// The four secondary buttons share one style, so they all get the same size and side
		// margins.
		TypedArrayKt.use(obtainStyledAttributes(R.style.playerCenterSubIcon, attrs), array -> {
			ImageButton[] buttonList = {
					mPrevButton,
					mRewButton,
					mFfwdButton,
					mNextButton
			};
			for (ImageButton imageButton: buttonList) {
				ViewGroup.LayoutParams layoutParam = imageButton.getLayoutParams();
				layoutParam.width = array.getDimensionPixelSize(0, 0);
				layoutParam.height = array.getDimensionPixelSize(1, 0);
				((ViewGroup.MarginLayoutParams) layoutParam).setMargins(array.getDimensionPixelSize(2, 0), ((ViewGroup.MarginLayoutParams) layoutParam).topMargin, array.getDimensionPixelSize(2, 0), ((ViewGroup.MarginLayoutParams) layoutParam).bottomMargin);
				imageButton.setLayoutParams(layoutParam);
			}
			return array;
		});
	}

	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode, @NonNull Configuration newConfig) {
		super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
	}

	@Override
	public void showControlBaseView() {
		// nothing to do
	}

	@Override
	public void forceShowControlView() {
		// nothing to do
	}

	@Override
	public void forceHideControlView() {
		// nothing to do
	}

	@Override
	public float getPlaySpeedRate() {
		return 1.0f;
	}

	@Override
	public boolean isControlAreaShown() {
		return false;
	}

	@Override
	public void didDisplaySwitch(boolean animated){
		// nothing
	}

	@Override
	public void switchDisplay (boolean isDisplay,
							   boolean includeSeekBar,
							   @NotNull Function0<Unit> finAnimation,
							   @NotNull Function0<Unit> finAnimationNonDisplaying) {
		// Nothing here animates, so only the non-display completion callback is run, straight
		// away.
		finAnimationNonDisplaying.invoke();
	}

	@Override
	public void setControlButtonHiddenOrDisplay(int visibility) {
		// Showing the controls also enables them, subject to the next-URI check in
		// setControllerEnabled; hiding them disables them.
		setControllerVisibility(visibility);
		setControllerEnabled(visibility == View.VISIBLE);
	}

	@Override
	public void hideControlBaseView() {
		// nothing
	}

	@Override
	public void startShowPartially () {
		// Hides everything except the seek overlay during a double-tap sequence. The seek bar is
		// disabled and any drag flag is cleared.
		findViewById(R.id.close).setVisibility(View.INVISIBLE);
		mTitle.setVisibility(View.INVISIBLE);
		mSettingButton.setVisibility(View.INVISIBLE);
		mPrevButton.setVisibility(View.INVISIBLE);
		mRewButton.setVisibility(View.INVISIBLE);
		mPauseButton.setVisibility(View.INVISIBLE);
		mFfwdButton.setVisibility(View.INVISIBLE);
		mNextButton.setVisibility(View.INVISIBLE);
		mCastFinishGuidanceText.setVisibility(View.INVISIBLE);
		mFavoriteButton.setVisibility(View.INVISIBLE);
		mTwitterButton.setVisibility(View.INVISIBLE);
		mMediaRouterButton.setVisibility(View.INVISIBLE);
		mSeekBar.setEnabled(false);
		mDragging = false;
	}

	@Override
	public void endShowPartially(boolean isAutoSkip) {
		findViewById(R.id.close).setVisibility(View.VISIBLE);
		mTitle.setVisibility(View.VISIBLE);
		mSettingButton.setVisibility(View.VISIBLE);
		mPrevButton.setVisibility(View.VISIBLE);
		mRewButton.setVisibility(View.VISIBLE);
		mPauseButton.setVisibility(View.VISIBLE);
		mFfwdButton.setVisibility(View.VISIBLE);
		mNextButton.setVisibility(View.VISIBLE);
		mCastFinishGuidanceText.setVisibility(View.VISIBLE);
		mFavoriteButton.setVisibility(View.VISIBLE);
		mTwitterButton.setVisibility(View.VISIBLE);
		mMediaRouterButton.setVisibility(View.VISIBLE);
		// The route button is set up again and its tinted indicator reapplied after it becomes
		// visible.
		CastButtonFactory.setUpMediaRouteButton(this, mMediaRouterButton);

		TypedArray attrs = new ContextThemeWrapper(CastControlActivity.this, R.style.Theme_MediaRouter).obtainStyledAttributes(
				null,
				androidx.mediarouter.R.styleable.MediaRouteButton,
				R.attr.mediaRouteButtonStyle, 0
		);
		TypedArrayKt.use(attrs, array -> {
			Drawable drawable = array.getDrawable(2);
			DrawableCompat.setTintList(drawable, AppCompatResources.getColorStateList(CastControlActivity.this, R.color.player_cast_icon_color));
			drawable.setState(mMediaRouterButton.getDrawableState());
			mMediaRouterButton.setRemoteIndicatorDrawable(drawable);
			return array;
		});

		// After an auto skip the seek bar stays disabled, leaving the next status update to decide
		// its state.
		if (!isAutoSkip) {
			mSeekBar.setEnabled(true);
		}
	}

	private void displayTapSeek(MotionEvent event) {
		// The center area between the guidelines matches neither check, so taps there do not add
		// steps.
		if (isInLeftDoubleTapArea(event)) doubleTapLeftView();
		if (isInRightDoubleTapArea(event)) doubleTapRightView();
	}

	private void drawRippleEffect(MotionEvent event) {
		// Draws a ripple only when the tap matches the direction of the current sequence;
		// displayTapSeek has already updated the count, so the first tap gets a ripple too.
		if (isInLeftDoubleTapArea(event) && clickCount < 0) {
			mLeftRippleEffectArea.drawRipple();
		}
		if (isInRightDoubleTapArea(event) && clickCount > 0) {
			mRightRippleEffectArea.drawRipple();
		}
	}

	private boolean isInLeftDoubleTapArea(MotionEvent event) {
		// The two guidelines split the screen into the rewind zone on the left, the forward zone
		// on the right and an inactive middle.
		Guideline guideline = findViewById(R.id.left_guideline);

		return event.getX() < guideline.getX();
	}

	private boolean isInRightDoubleTapArea(MotionEvent event) {
		Guideline guideline = findViewById(R.id.right_guideline);

		return event.getX() > guideline.getX();
	}

	private void visibleSeekTimeView(Boolean isDisplayRew, Boolean isDisplayFfwd) {
		// Fading in sets the views visible first so the alpha animation can be seen. Fading out
		// hides the views and clears the text only when the animation ends.
		if (isDisplayRew) {
			mRewindSeekTimeText.setVisibility(View.VISIBLE);
			mRewindIcon.setVisibility(View.VISIBLE);
			mLeftRippleEffectArea.setBackgroundViewColor(DOUBLE_TAP_AREA_VISIBLE_BG_COLOR);
			mRewindSeekTimeText.animate().alpha(1).setDuration(FADE_DURATION_TIME).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mRewindSeekTimeText.setVisibility(View.VISIBLE);
				}
			}).start();
			mRewindIcon.animate().alpha(1).setDuration(FADE_DURATION_TIME).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mRewindIcon.setVisibility(View.VISIBLE);
				}
			}).start();
			mLeftRippleEffectArea.animate().alpha(1).setDuration(FADE_DURATION_TIME).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mLeftRippleEffectArea.setBackgroundViewColor(DOUBLE_TAP_AREA_VISIBLE_BG_COLOR);
				}
			}).start();
		} else {
			mRewindSeekTimeText.animate().alpha(0).setDuration(FADE_DURATION_TIME).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mRewindSeekTimeText.setVisibility(View.INVISIBLE);
					mRewindSeekTimeText.setText("");
				}
			}).start();
			mRewindIcon.animate().alpha(0).setDuration(FADE_DURATION_TIME).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mRewindIcon.setVisibility(View.INVISIBLE);
				}
			}).start();
			mLeftRippleEffectArea.animate().alpha(0).setDuration(FADE_DURATION_TIME).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mLeftRippleEffectArea.setBackgroundViewColor(Color.TRANSPARENT);
				}
			}).start();
		}

		if (isDisplayFfwd) {
			mFastforwardSeekTimeText.setVisibility(View.VISIBLE);
			mFastforwardIcon.setVisibility(View.VISIBLE);
			mRightRippleEffectArea.setBackgroundViewColor(DOUBLE_TAP_AREA_VISIBLE_BG_COLOR);
			mFastforwardSeekTimeText.animate().alpha(1).setDuration(FADE_DURATION_TIME).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mFastforwardSeekTimeText.setVisibility(View.VISIBLE);
				}
			}).start();
			mFastforwardIcon.animate().alpha(1).setDuration(FADE_DURATION_TIME).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mFastforwardIcon.setVisibility(View.VISIBLE);
				}
			}).start();
			mRightRippleEffectArea.animate().alpha(1).setDuration(FADE_DURATION_TIME).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mRightRippleEffectArea.setBackgroundViewColor(DOUBLE_TAP_AREA_VISIBLE_BG_COLOR);
				}
			}).start();
		} else {
			mFastforwardSeekTimeText.animate().alpha(0).setDuration(FADE_DURATION_TIME).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mFastforwardSeekTimeText.setVisibility(View.INVISIBLE);
					mFastforwardSeekTimeText.setText("");
				}
			}).start();
			mFastforwardIcon.animate().alpha(0).setDuration(FADE_DURATION_TIME).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mFastforwardIcon.setVisibility(View.INVISIBLE);
				}
			}).start();
			mRightRippleEffectArea.animate().alpha(0).setDuration(FADE_DURATION_TIME).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mRightRippleEffectArea.setBackgroundViewColor(Color.TRANSPARENT);
				}
			}).start();
		}
	}

	private void doubleTapLeftView() {
		// Left taps are ignored while a forward sequence is counting, so one sequence never mixes
		// directions.
		if (clickCount > 0) return;
		countAndSkip(true);
	}

	private void countAndSkip(boolean isRewind) {
		int seektime;
		if (clickCount == 0) {
			// The start position is captured only on the first tap, so range checks measure from
			// where the sequence began.
			initialSeekingTime = mRemoteClient.getApproximateStreamPosition();
		}

		if (isRewind) {
			seektime = mCurrentRewindSeekTime.getSeekTimeMilliSeconds();
			// A tap beyond the stream's start or end still restarts the debounced seek but does
			// not increase the count or the label.
			if (isLastTapTimeWithinPlaybackRange(true, seektime)) {
				if (clickCount == 0) visibleSeekTimeView(true, false);
				clickCount -= 1;
				// The label shows the total rewind in seconds. For example, a count of -3 with
				// 10,000 ms steps shows "30秒".
				String RewindSeektimeText = -(clickCount * (seektime / 1000)) + "秒";
				mRewindSeekTimeText.setText(RewindSeektimeText);
				visibleSeekTimeView(true, false);
			}
			if (!mFrameAnimation_rew.isRunning()) {
				mFrameAnimation_rew.start();
			}
			// The step is made negative so the shared code below can add it to the progress for
			// both directions.
			seektime = seektime * (-1);
		} else {
			seektime = mCurrentFastforwardSeekTime.getSeekTimeMilliSeconds();
			if (isLastTapTimeWithinPlaybackRange(false, seektime)) {
				if (clickCount == 0) visibleSeekTimeView(false, true);
				clickCount += 1;
				String FastforwardSeektimeText = (clickCount * (seektime / 1000)) + "秒";
				mFastforwardSeekTimeText.setText(FastforwardSeektimeText);
				visibleSeekTimeView(false, true);
			}
			if (!mFrameAnimation_ffwd.isRunning()) {
				mFrameAnimation_ffwd.start();
			}
		}
		// Each tap adds one step to the bar's progress; since seekToDelayed has just moved the bar
		// to the previous target, the steps accumulate.
		final int skipTime = mSeekBar.getProgress() + seektime;
		seekToDelayed(skipTime);
	}

	private void doubleTapRightView() {
		// Right taps are ignored while a rewind sequence is counting.
		if (clickCount < 0) return;
		countAndSkip(false);
	}

	public class backgroundImageLoader extends AsyncTask {

		/**
		 * Timeout in milliseconds passed to the HTTP client, and the number of redirects it will
		 * follow.
		 */
		private static final int SOCKET_OPERATION_TIMEOUT = 60000;
		private static final int HTTP_MAX_REDIRECTS = 10;

		private backgroundImageLoader() {
			super();
		}

		@Override
		public void onPostExecute(Object result) {
			// Passes the raw AsyncTask result on to the typed overload, which runs on the UI
			// thread.
			onPostExecute((byte[]) result);
		}

		@Override
		public byte[] doInBackground(Object... params) {
			final String url = (String) params[0];
			if (url == null || url.isEmpty()) {
				return null;
			}
			final HttpClient client = new HttpClient(CastControlActivity.this);
			client.setMethod(HttpClient.METHOD_GET);
			client.setTimeout(SOCKET_OPERATION_TIMEOUT);
			client.setHttpMaxRedirects(HTTP_MAX_REDIRECTS);
			final HttpClient.Response response = client.request(url, "binary/data");
			// Any response that is not OK is logged and returns null, which hides the background
			// image.
			if (response.isOK()) {
				Log.v("image downloaded. uri=[" + url + "]");
				return response.getBody();
			} else {
				Log.w("download failed. status=" + response.getStatusCode() + ", uri=[" + url + "]");
			}
			return null;
		}

		public void onPostExecute(final byte[] body) {
			if (body == null) {
				mBgImage.setVisibility(View.INVISIBLE);
			} else {
				// The artwork bytes are decoded with default options and shown over the screen
				// background.
				final Bitmap bitmap = BitmapFactory.decodeByteArray(body, 0, body.length, new BitmapFactory.Options());
				final BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
				mBgImage.setImageDrawable(drawable);
				mBgImage.invalidate();
				mBgImage.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * receives data from remote store application.
	 */
	public class MessageReceiverCallback implements Cast.MessageReceivedCallback {

		private MessageReceiverCallback() {
		}

		@Override
		public void onMessageReceived(@NonNull final CastDevice castDevice, @NonNull final String namespace, @NonNull final String message) {
			Log.v("onMessageReceived. message=" + message);
			try {
				// Every message on this namespace is treated as a receiver error: the JSON must
				// carry string "errorCode" and "errorMessage" values, which are shown together.
				final JSONObject json = new JSONObject(message);
				final String errorCode = (String) json.get("errorCode");
				final String errorMessage = (String) json.get("errorMessage");
				showErrorDialog(errorMessage + "(" + errorCode + ")", errorCode);
			} catch (final Exception e) {
				// A missing key, a non-string value or bad JSON all lead to the parse-error dialog
				// instead.
				Log.w("failed.", e);
				final ErrorMessage2 errorMessage = new ErrorMessage2(ErrorDomain.PlayerError,ErrorCategory3.CastError, ErrorReason2.JsonParseError, R.string.dialog_message_failed_to_parse_json);
				showErrorDialog(errorMessage.getMessage());
			}
		}
	}
}
