/*
 * Binds the player screen's control views, found in the activity's layout, and keeps them in step
 * with playback. The activity serves as playback source, click target and seek-bar listener, so
 * most taps end up calling back into it. A main-looper Handler updates the seek bar and time
 * labels and reposts itself to land near the next whole second of media time. Double-tap quick
 * seek is a small state machine: onDoubleTap arms it, each later ACTION_DOWN in onTouch performs
 * one seek step with fade and ripple feedback, and finishedSeekOperation reports the tap count and
 * resets it. delegateCreate runs at construction and again on orientation change, so all view
 * references are fetched again from the current layout.
 */
package com.ixvano.android.danimeapp.component;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.res.TypedArrayKt;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.Lifecycle;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastState;
import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.activity.PlayerActivity;
import com.ixvano.android.danimeapp.log.Log;
import com.ixvano.android.danimeapp.player.PlaySpeedSettingDefinition;
import com.ixvano.android.danimeapp.player.UpdateInfoManager;
import com.ixvano.android.danimeapp.util.BarrageBlocker;
import com.ixvano.android.danimeapp.util.ContextUtils;
import com.ixvano.android.danimeapp.util.MiscUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

import unnamed.FrameAnimator;

/**
 * Controls for a MediaPlayer. Typically contains the
 * buttons like "Play/Pause", "Rewind", "Fast Forward" and a progress
 * slider. It takes care of synchronizing the controls with the state
 * of the MediaPlayer.
 */
public class MediaController implements
        View.OnClickListener,View.OnTouchListener,
        ControlAreaDisplay
{

    /**
     * 戻しボタン(SKIP_BTN_L)と進めボタン(SKIP_BTN_R)のスキップ可否フラグ
     */
    public static final int SKIP_BTN_L = (1 << 0);
    /**
     * Bit flags that are OR-ed into the skip value given to updateView and decoded by setCanSkip;
     * for example 3 enables both previous and next, and 2 enables only next.
     */
    public static final int SKIP_BTN_R = (1 << 1);

    /**
     * ダブルタップエリアのコントローラ表示時の背景色
     */
    final private static int DOUBLE_TAP_AREA_VISIBLE_BG_COLOR = Color.parseColor("#33F0F0F0");

    /**
     * The same activity object as mClickListener and mSeekBarChangeListener; every player query
     * and command goes through it.
     */
    private final MediaPlayerControl mController;
    private final PlayerActivity mActivity;
    /**
     * Receives the clicks that onClick forwards, either after local handling (ffwd, rew) or
     * instead of it (favorite, settings, next and so on).
     */
    private final View.OnClickListener mClickListener;
    /**
     * Only told when a seek-bar drag starts and stops; progress changes during the drag are
     * handled by mSeekListener alone.
     */
    private final SeekBar.OnSeekBarChangeListener mSeekBarChangeListener;
    /**
     * Root controller view: it is faded in and out by switchDisplay and forceHideControlView,
     * padded by setPadding, and made transparent during partial display.
     */
    private ViewGroup mView;
    /**
     * Shown and hidden by showControlBaseView and hideControlBaseView apart from mView's own fade
     * state.
     */
    private ViewGroup mBaseView;
    /**
     * Set to max 1000 in delegateCreate, so progress is in thousandths of the duration; every
     * conversion here relies on that scale.
     */
    private CustomSeekBar mSeekBar;
    private SeekBarMarkerView mSeekbarMarkerView;
    private TextView mCurrentTime;
    private TextView mDuration;
    private ImageButton mPauseButton;
    private ImageButton mFfwdButton;
    private ImageButton mRewButton;
    private ImageButton mNextButton;
    private ImageButton mPreviousButton;
	private ImageButton mSettingsButton;
    private ImageButton mFavoriteButton;
    private ImageButton mTwitterButton;
    private MediaRouteButton mMediaRouterButton;
    private ImageButton mFullscreenButton;
    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch. While set, setProgress()
     * leaves the bar alone and the handler stops rescheduling. setControllerEnabled clears it when
     * the bar is disabled, and startShowPartially and onStart clear it too.
     */
    private boolean mDragging;
    /**
     * 再生、倍速、元に戻すボタンの表示 / 非表示、キャストボタン、番組タイトルの表示切替でコントローラ制御を行う
     */
    private boolean isControllerShown = true;
    // 連打防止用
    private final BarrageBlocker blocker = new BarrageBlocker(100);
    // スキップフラグ
    // │スキップボタンタップによってシークを制御しているとき中はtrueとなる
    // │true の間はダブルタップによるシークを受け付けない
    private boolean isSkippingByNonDoubleTap = false;
    // │ダブルタップによってシークを制御しているとき中はtrueとなる
    // │true の間は onTouch イベントをフックするので、ボタン類の onClick()の動作が制限される
    private boolean isSkippingByDoubleTap = false;
    // 連続タップ回数
    // │右タップなら正、左タップなら負の値が格納される
    // │0は通常再生中
    private int clickCount = 0;
    // ダブルタップの開始時点のシーク時間(msec)
    private int initialSeekingTime = 0;
    // 戻す、を説明する移動時間テキスト
    private TextView mRewindSeekTimeText;
    // 進めるを説明する移動時間テキスト
    private TextView mFastforwardSeekTimeText;
    // 戻す、を説明するエフェクトアニメーション
    private ImageView mRewindIcon;
    /**
     * Started by countAndSkip on each left quick-seek step unless it is already running;
     * mFrameAnimation_ffwd does the same for the right side.
     */
    FrameAnimator mFrameAnimation_rew;
    // 進めるを説明するエフェクトアニメーション
    private ImageView mFastforwardIcon;
    FrameAnimator mFrameAnimation_ffwd;
    // ダブルタップ時の左側ボタン周辺の波紋アニメーション
    private RippleView mLeftRippleEffectArea;
    // ダブルタップ時の右側ボタン周辺の波紋アニメーション
    private RippleView mRightRippleEffectArea;
    private ImageButton mFastPlaybackButton;
    private ImageButton mStartPIPButton;
    private TextView mTitle;
    /**
     * Set from enableCast; when true the cast button stays disabled whatever the cast state is.
     */
    private boolean mDisableCast;
    /**
     * Last cast state received; showCastButton() with no argument replays it if it is positive and
     * disables the button otherwise.
     */
    private int mCastState;
    /**
     * Non-null while a seek started from this controller is pending. setProgress(int) sets it.
     * OnSeekComplete, the next and prev buttons and updateView clear it. While it is set, the
     * progress handler returns without rescheduling, so the bar keeps showing the target and not
     * the old position.
     */
    private Integer mTargetSeekPoint;
    /**
     * Kept from the last setCanSkip call so that setControllerEnabled can combine them with its
     * enabled argument.
     */
    private boolean mCanPrevSkip;
    private boolean mCanNextSkip;

    /**
     * The only message code mHandler reacts to; hasMessages checks on it keep a single update
     * chain alive.
     */
    private static final int COMMAND_PROGRESS = 2;

    /**
     * Duration in milliseconds of every property fade in visibleSeekTimeView.
     */
    private static final int FADE_DURATION_TIME = 200;

	/**
	 * In milliseconds: past this position, the previous button restarts the current item instead
	 * of delegating to the activity.
	 */
	private static final int PREVIOUS_OFFSET_TIME = 3000;

    /**
     * Runs on the main looper, so handleMessage may touch the views directly; onStop removes
     * pending messages so no update fires while stopped.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg){
            switch(msg.what) {
                case COMMAND_PROGRESS: {
                    // A pending target seek stops the loop outright; switchDisplay or updateView
                    // must post the message again to restart it.
                    if (mTargetSeekPoint != null) {
                        Log.v("progress. targetSeekPoint="+mTargetSeekPoint);
                        break;
                    } else if (mController.isSeeking()) {
                        Log.v("progress. drag="+mDragging);
                        sendMessageDelayed(obtainMessage(COMMAND_PROGRESS), DateUtils.SECOND_IN_MILLIS);
                        break;
                    }
                    // setProgress() returns the player position clamped to [0, duration], or 0
                    // while dragging.
                    int pos = setProgress();
                    // The chain continues only while the user is not dragging, the controls are
                    // shown and playback is neither stopped nor paused; otherwise it ends here.
                    if (!mDragging && isControllerShown && !mController.isStopped() && !mController.isPause()) {
                        // Delay until the next whole second of media time, scaled by 100: at
                        // position 12,340 the remainder is 340, giving (1000 − 340) × 100 =
                        // 66,000.
                        pos = (1000 - pos % 1000) * 100;
                        msg = obtainMessage(COMMAND_PROGRESS);
                        // Dividing by playSpeed() turns that into wall-clock delay; if playSpeed()
                        // returned 100, the 66,000 above would become 660 ms.
                        pos = pos / mController.getPlaySpeed().playSpeed();
                        sendMessageDelayed(msg, pos);
                    } else {
                        Log.v("progress. drag="+mDragging+
                                ", show="+isControllerShown+
                                ", pause="+mController.isPause());
                    }
                    break;
                }
            }
        }
    };

    /**
     * Moves the bar and the current-time label to a seek target before the player reports it. A
     * negative position is ignored, and then mTargetSeekPoint is left unchanged too. It divides by
     * getDuration(), so it assumes the duration is positive.
     */
    private void setProgress(int position) {
        if(position < 0) {
            return;
        }

        // Stored before the bar moves so that any handler tick from now on leaves the bar at the
        // target until OnSeekComplete clears it.
        mTargetSeekPoint = position;
        int duration = mController.getDuration();
        // For example, position 90,000 of duration 1,440,000 gives 90,000,000 / 1,440,000 = 62 per
        // mille.
        long pos = 1000L * position / duration;
        Log.v("forwardSeek pos="+pos);
        mSeekBar.setProgress( (int) pos);
        updateTime(position, duration);
    }

    /**
     * Records the status and then either disables the route button, when cast is turned off or no
     * devices are available, or wires it to the media router through CastButtonFactory and enables
     * it.
     */
    public void showCastButton(int status) {
        mCastState = status;
        if (mDisableCast || mCastState == CastState.NO_DEVICES_AVAILABLE) {
            mMediaRouterButton.setEnabled(false);
        } else {
            CastButtonFactory.setUpMediaRouteButton(mActivity, mMediaRouterButton);
            mMediaRouterButton.setEnabled(true);
        }
    }

    /**
     * Replays the stored state; a state of 0 or below counts as not yet reported and just disables
     * the button.
     */
    private void showCastButton() {
        if(mCastState > 0) {
            showCastButton(mCastState);
        } else {
            mMediaRouterButton.setEnabled(false);
        }
    }

    private int setProgress() {
        // While dragging, the user's thumb must not be overwritten; the 0 returned also ends the
        // handler chain because mDragging is checked there.
        if (mDragging) {
            return 0;
        }
        int position = mController.getCurrentPosition();
        // Negative positions are treated as 0 for both the bar and the label.
        position = position < 0 ? 0 : position;
        int duration = mController.getDuration();
        // When the duration is not yet positive the bar keeps its value, but the time labels are
        // still updated below.
        if (duration > 0) {
            // use long to avoid overflow
            long pos = 1000L * position / duration;
            mSeekBar.setProgress( (int) pos);
        }
        // Clamped to the duration so the label never passes the end; when duration is 0 or less
        // the value drops to it, and updateTime then shows the zero text for a negative value.
        position = (position < duration) ? position : duration;
        updateTime(position, duration);
        return position;
    }

    /**
     * The activity takes all three roles cast to its three fields, and its layout must already
     * hold the controller views, because delegateCreate looks them all up at once.
     */
    public MediaController(@NonNull PlayerActivity activity) {
        mActivity = activity;
        mController = activity;
        mClickListener = activity;
        mSeekBarChangeListener = activity;
        delegateCreate();
    }

    // クイックシーク操作を制御
    private void countAndSkip(boolean isDoubleTapLeft) {
        // The start position is taken only on the first tap of a burst, so the range check always
        // measures from where the burst began.
        if(clickCount == 0) { initialSeekingTime = mController.getCurrentPosition(); }
        if(isDoubleTapLeft) {
            // クイックシーク間隔が変わる可能性があるので都度取得する
            int seekingTime = mController.getRewindSeekTime();
            if(isLastTapTimeWithinPlaybackRange(true, seekingTime * 1000)) {
                // The first tap of a burst fades in the left label, icon and ripple area; later
                // taps only update the text.
                if(clickCount == 0) visibleSeekTimeView(true, false);
                clickCount--;
                // clickCount is negative here, so it is negated for display: seekingTime 10 and
                // clickCount −3 give "30秒".
                String rewSeekTimeText = -(clickCount*seekingTime) + "秒";
                mRewindSeekTimeText.setText(rewSeekTimeText);
            }
            setProgress(mController.seekRewind());
            // Not restarted while running, so rapid taps keep one continuous animation.
            if (!mFrameAnimation_rew.isRunning()) {
                mFrameAnimation_rew.start();
            }
        } else {
            // クイックシーク間隔が変わる可能性があるので都度取得する
            int seekingTime = mController.getFastForwardSeekTime();
            // Same range check for the forward side, compared against the duration instead of
            // zero.
            if(isLastTapTimeWithinPlaybackRange(false, seekingTime * 1000)) {
                if(clickCount == 0) visibleSeekTimeView(false, true);
                clickCount++;
                // clickCount is positive here: seekingTime 15 and clickCount 2 give "30秒".
                String ffwdSeekTimeText = (clickCount*seekingTime) + "秒";
                mFastforwardSeekTimeText.setText(ffwdSeekTimeText);
            }
            setProgress(mController.seekForward());
            if (!mFrameAnimation_ffwd.isRunning()) {
                mFrameAnimation_ffwd.start();
            }
        }
    }

    /**
     * Looks up every controller view and applies listeners, icons, sizes and paddings. It runs
     * again on orientation change, so each step must be safe to repeat on a new layout. mView must
     * be assigned before setPadding, which pads it.
     */
    private void delegateCreate() {
        mView = mActivity.findViewById(R.id.controller);
        mBaseView = mActivity.findViewById(R.id.controller_base_view);
        setPadding();

        mDuration = mActivity.findViewById(R.id.time);
        mCurrentTime = mActivity.findViewById(R.id.time_current);
        mTitle = mActivity.findViewById(R.id.title);
        // The title only gets a click listener when both activity checks pass; otherwise it is
        // made neither focusable nor clickable.
        setTitleClickable(mActivity.isStreaming() && mActivity.isCompleted());

        mMediaRouterButton = (MediaRouteButton) mActivity.findViewById(R.id.media_route_button);
        mMediaRouterButton.setOnClickListener(this);
        // Reads the MediaRouteButton style under the MediaRouter theme, tints the drawable found
        // at index 2 of that styleable with player_cast_icon_color, matches its state to the
        // button and installs it as the remote indicator. TypedArrayKt.use recycles the array
        // after the block.
        TypedArrayKt.use(new ContextThemeWrapper(mActivity, R.style.Theme_MediaRouter).obtainStyledAttributes(
                null, androidx.mediarouter.R.styleable.MediaRouteButton,
                R.attr.mediaRouteButtonStyle, 0), array -> {
            Drawable remoteIndicator = array.getDrawable(2);
            DrawableCompat.setTintList(remoteIndicator, AppCompatResources.getColorStateList(mActivity, R.color.player_cast_icon_color));
            remoteIndicator.setState(mMediaRouterButton.getDrawableState());
            mMediaRouterButton.setRemoteIndicatorDrawable(remoteIndicator);

            return array;
        });

        mSeekBar = mActivity.findViewById(R.id.media_controller_progress);
        // The 0–1000 scale that setProgress, updateSecondaryProgress and mSeekListener all assume.
        mSeekBar.setMax(1000);
        mSeekBar.setOnSeekBarChangeListener(mSeekListener);
        mSeekbarMarkerView = mActivity.findViewById(R.id.seekbar_marker_view);
        mPauseButton = mActivity.findViewById(R.id.pause);
        mPauseButton.setOnClickListener(this);
        mPauseButton.requestFocus();
        mFfwdButton = mActivity.findViewById(R.id.ffwd);
        mFfwdButton.setOnClickListener(this);
        mRewButton = mActivity.findViewById(R.id.rew);
        mRewButton.setOnClickListener(this);
        mPreviousButton = mActivity.findViewById(R.id.prev);
        mPreviousButton.setOnClickListener(this);
        mNextButton = mActivity.findViewById(R.id.next);
        mNextButton.setOnClickListener(this);
        mSettingsButton = mActivity.findViewById(R.id.settings);
		mSettingsButton.setOnClickListener(this);
        mFavoriteButton = mActivity.findViewById(R.id.favorite);
        mFavoriteButton.setOnClickListener(this);
		mFavoriteButton.setEnabled(true);
		mFavoriteButton.setSelected(false);
        mTwitterButton = mActivity.findViewById(R.id.twitter);
        mTwitterButton.setOnClickListener(this);
		mTwitterButton.setEnabled(true);
		mFullscreenButton = mActivity.findViewById(R.id.ic_fullscreen);
		mFullscreenButton.setOnClickListener(this);
		// Fullscreen switching is unavailable in multi-window mode, so the button starts disabled
		// there.
		mFullscreenButton.setEnabled(!mActivity.isInMultiWindowMode());
        setFullscreenButtonImageResource();
        mFastPlaybackButton = mActivity.findViewById(R.id.fast_playback);
        mFastPlaybackButton.setOnClickListener(this);
        mStartPIPButton = mActivity.findViewById(R.id.start_pip);
		mStartPIPButton.setOnClickListener(this);
        setPIPButtonEnabled();
		// Close goes straight to the back dispatcher rather than through onClick, so it does not
		// trigger onClickButtonInControlArea.
		View closeButton = mActivity.findViewById(R.id.close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.getOnBackPressedDispatcher().onBackPressed();
			}
		});
        showDisplayInfo();

        // 戻す、ボタンを説明する移動時間テキストを初期化します。
        mRewindSeekTimeText = mActivity.findViewById(R.id.rewind_seektime_text);
        // Starts fully transparent; visibleSeekTimeView fades it in on the first tap of a left
        // burst.
        mRewindSeekTimeText.setAlpha(0);

        // 戻す、を説明するエフェクトアニメーションを初期化します。
        mRewindIcon = mActivity.findViewById(R.id.animation_list_rew);
        mRewindIcon.setAlpha(0);
        mRewindIcon.setBackgroundResource(R.drawable.animation_list_rew);
        // Wraps the icon so countAndSkip can check isRunning and start it.
        mFrameAnimation_rew = new FrameAnimator(mRewindIcon);

        // 進めるを説明する移動時間テキストを初期化します。
        mFastforwardSeekTimeText = mActivity.findViewById(R.id.fastforward_seektime_text);
        mFastforwardSeekTimeText.setAlpha(0);

        // 進めるを説明するエフェクトアニメーションを初期化します。
        mFastforwardIcon = mActivity.findViewById(R.id.animation_list_ffwd);
        mFastforwardIcon.setAlpha(0);
        mFastforwardIcon.setBackgroundResource(R.drawable.animation_list_ffwd);
        mFrameAnimation_ffwd = new FrameAnimator(mFastforwardIcon);

        // 左ボタン周辺のアニメーションを初期化します。
        mLeftRippleEffectArea = mActivity.findViewById(R.id.left_ripple_effect_area);

        // 右ボタン周辺のアニメーションを初期化します。
        mRightRippleEffectArea = mActivity.findViewById(R.id.right_ripple_effect_area);

        // The ripple areas are reset only when the current layout provides them.
        if( mLeftRippleEffectArea != null ) {
            mLeftRippleEffectArea.setAlpha(0);
        }

        if( mRightRippleEffectArea != null ) {
            mRightRippleEffectArea.setAlpha(0);
        }

        setDoubleTapAreaPadding();
        setExternalPadding();

        // The index order of this array sets the indexes read below: 0 width, 1 height, 2 margin.
        int[] sizeSet = { android.R.attr.layout_width, android.R.attr.layout_height, android.R.attr.layout_margin };
        TypedArrayKt.use(mActivity.obtainStyledAttributes(R.style.playerCenterMainIcon, sizeSet), array -> {
            ViewGroup.LayoutParams p = mPauseButton.getLayoutParams();
            p.width  = array.getDimensionPixelSize(0, 0);
            p.height = array.getDimensionPixelSize(1, 0);
            ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams)p;
            // Only the start and end margins come from the style; top and bottom margins keep
            // their layout values.
            m.setMargins(array.getDimensionPixelSize(2, 0), m.topMargin, array.getDimensionPixelSize(2, 0), m.bottomMargin);
            mPauseButton.setLayoutParams(p);
            return array;
        });
        TypedArrayKt.use(mActivity.obtainStyledAttributes(R.style.playerCenterSubIcon, sizeSet), array -> {
            // The four secondary center buttons all take the playerCenterSubIcon size and side
            // margins.
            for (ImageButton btn: new ImageButton[]{ mPreviousButton, mRewButton, mFfwdButton, mNextButton }) {
                ViewGroup.LayoutParams p = btn.getLayoutParams();
                p.width  = array.getDimensionPixelSize(0, 0);
                p.height = array.getDimensionPixelSize(1, 0);
                ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams)p;
                m.setMargins(array.getDimensionPixelSize(2, 0), m.topMargin, array.getDimensionPixelSize(2, 0), m.bottomMargin);
                btn.setLayoutParams(p);
            }
            return array;
        });

        int lines = mActivity.getResources().getInteger(R.integer.player_title_text_max_lines);
        // Portrait and multi-window both start from the portrait margin, and multi-window then
        // replaces it with its own value below.
        int bottomMargin = (int) ((isOrientationPortrait() || mActivity.isInMultiWindowMode()) ?
                mActivity.getResources().getDimension(R.dimen.player_bottom_margin_portrait) : mActivity.getResources().getDimension(R.dimen.player_bottom_margin_landscape));

        if (mActivity.isInMultiWindowMode()) {
            bottomMargin = (int) mActivity.getResources().getDimension(R.dimen.player_bottom_margin_multiwindow);
        }

        if (mTitle != null) {
            mTitle.setMaxLines(lines);
        }

        Guideline bottomGuideline = mActivity.findViewById(R.id.bottom_guideline);
        ConstraintLayout.LayoutParams lp2 = (ConstraintLayout.LayoutParams) bottomGuideline.getLayoutParams();
        // The bottom guideline is placed the chosen distance from the parent's end edge, which
        // moves the views tied to it.
        lp2.guideEnd = bottomMargin;
        bottomGuideline.setLayoutParams(lp2);
    }

    /**
     * ダブルタップ位置に応じた秒戻し／秒送り UI を表示させる
     */
    private void displayTapSeek(MotionEvent e) {
        // A tap is checked against both sides on its own; a tap between the two guidelines matches
        // neither and does nothing.
        if(isInLeftDoubleTapArea(e)) {
            doubleTapLeftView();

        }
        if(isInRightDoubleTapArea(e)) {
            doubleTapRightView();
        }
    }

    /**
     * クイックシーク（巻き戻し）
     */
    private void doubleTapLeftView() {
        // A burst is locked to the direction of its first step; the lock ends when
        // finishedSeekOperation resets clickCount to 0.
        if(clickCount > 0) {
            // 順方向のクイックシークを行っている時に逆方向（ダブルタップで巻き戻し）は実行しない。
            return;
        }
        countAndSkip(true);
    }

    /**
     * クイックシーク（早送り）
     */
    private void doubleTapRightView() {
        if(clickCount < 0) {
            // 逆方向のクイックシークを行っている時に順方向（ダブルタップで早送り）は実行しない。
            return;
        }
        countAndSkip(false);
    }

    /**
     * 引数に応じて左右のシーク時間表示を表示／非表示にする
     */
    private void visibleSeekTimeView(Boolean showLeftTime, Boolean showRightTime) {
        // Fades each side in or out over FADE_DURATION_TIME. Calling it with both false fades
        // everything out, as finishedSeekOperation does. On fade-in the views are made VISIBLE
        // first so the alpha animation can be seen. Fade-outs end INVISIBLE with the text cleared
        // and the ripple background transparent.
        Animator.AnimatorListener animatorVisibleListener = null;
        if(showLeftTime) {
            // ボタンの表示部分
            mRewindSeekTimeText.setVisibility(View.VISIBLE);
            mRewindIcon.setVisibility(View.VISIBLE);
            // 波紋エフェクトの表示部分
            mLeftRippleEffectArea.setBackgroundViewColor(DOUBLE_TAP_AREA_VISIBLE_BG_COLOR);

            // Kept in a variable and reused for the right side below; each copy just confirms
            // visibility when its fade ends.
            animatorVisibleListener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mRewindSeekTimeText.setVisibility(View.VISIBLE);
                }
            };

            mRewindSeekTimeText.animate().alpha(1f).setDuration(FADE_DURATION_TIME).setListener(animatorVisibleListener).start();
            mRewindIcon.animate().alpha(1f).setDuration(FADE_DURATION_TIME).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mRewindIcon.setVisibility(View.VISIBLE);
                }
            }).start();
            // 波紋エフェクトの表示部分
            mLeftRippleEffectArea.animate().alpha(1f).setDuration(FADE_DURATION_TIME).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLeftRippleEffectArea.setBackgroundViewColor(DOUBLE_TAP_AREA_VISIBLE_BG_COLOR);
                }
            }).start();
        } else {
            mRewindSeekTimeText.animate().alpha(0f).setDuration(FADE_DURATION_TIME).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mRewindSeekTimeText.setVisibility(View.INVISIBLE);
                    // Cleared so the next burst does not briefly show the last count while fading
                    // in.
                    mRewindSeekTimeText.setText("");
                }
            }).start();
            mRewindIcon.animate().alpha(0f).setDuration(FADE_DURATION_TIME).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mRewindIcon.setVisibility(View.INVISIBLE);
                }
            }).start();
            // 波紋エフェクトを消す
            mLeftRippleEffectArea.animate().alpha(0f).setDuration(FADE_DURATION_TIME).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // A color of 0 is fully transparent, which removes the tinted double-tap
                    // background.
                    mLeftRippleEffectArea.setBackgroundViewColor(0);
                }
            }).start();
        }

        // Mirror of the left branch for the forward label, icon and ripple area.
        if(showRightTime) {
            // ボタンの表示部分
            mFastforwardSeekTimeText.setVisibility(View.VISIBLE);
            mFastforwardIcon.setVisibility(View.VISIBLE);
            // 波紋エフェクトの表示部分
            mRightRippleEffectArea.setBackgroundViewColor(DOUBLE_TAP_AREA_VISIBLE_BG_COLOR);

            animatorVisibleListener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mFastforwardSeekTimeText.setVisibility(View.VISIBLE);
                }
            };

            mFastforwardSeekTimeText.animate().alpha(1f).setDuration(FADE_DURATION_TIME).setListener(animatorVisibleListener).start();
            mFastforwardIcon.animate().alpha(1f).setDuration(FADE_DURATION_TIME).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mFastforwardIcon.setVisibility(View.VISIBLE);
                }
            }).start();
            // 波紋エフェクトの表示部分
            mRightRippleEffectArea.animate().alpha(1f).setDuration(FADE_DURATION_TIME).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mRightRippleEffectArea.setBackgroundViewColor(DOUBLE_TAP_AREA_VISIBLE_BG_COLOR);
                }
            }).start();
        } else {
            // On fade-out the text is also cleared, as on the left side.
            mFastforwardSeekTimeText.animate().alpha(0f).setDuration(FADE_DURATION_TIME).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mFastforwardSeekTimeText.setVisibility(View.INVISIBLE);
                    mFastforwardSeekTimeText.setText("");
                }
            }).start();
            mFastforwardIcon.animate().alpha(0f).setDuration(FADE_DURATION_TIME).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mFastforwardIcon.setVisibility(View.INVISIBLE);
                }
            }).start();

            // 波紋エフェクトを消す
            mRightRippleEffectArea.animate().alpha(0f).setDuration(FADE_DURATION_TIME).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mRightRippleEffectArea.setBackgroundViewColor(0);
                }
            }).start();
        }
    }

    private void drawRippleEffect(MotionEvent e) {
        // A ripple is drawn only when the side matches the burst direction. onTouch calls this
        // after displayTapSeek, so even the first tap of a burst already has a non-zero count
        // unless its range check failed.
        if(isInLeftDoubleTapArea(e) && clickCount < 0) { mLeftRippleEffectArea.drawRipple();}
        if(isInRightDoubleTapArea(e) && clickCount > 0) { mRightRippleEffectArea.drawRipple();}
    }

    private boolean isInLeftDoubleTapArea(MotionEvent e) {
        // The guideline is looked up on every call, so the current layout's position is always
        // used after rotation.
        Guideline guideline = mActivity.findViewById(R.id.left_guideline);
        return e.getX() < guideline.getX();
    }

    private boolean isInRightDoubleTapArea(MotionEvent e) {
        Guideline guideline = mActivity.findViewById(R.id.right_guideline);
        return e.getX() > guideline.getX();
    }

    // 現在のダブルタップで遷移する移動時間が再生可能範囲内かを判定する
    private boolean isLastTapTimeWithinPlaybackRange(boolean isLeft, int seekingTime) {
        // Uses the count from before this tap is applied. Left: start 25,000, step 10,000 and
        // count −2 give 5,000, which passes; count −3 gives −5,000, which fails. Right: the same
        // sum must stay below the duration.
        double consideredTime = initialSeekingTime + seekingTime * clickCount;
        if(isLeft) {
            // The extra case lets the first left tap of a burst through when it starts at position
            // 0, where the sum would be exactly 0.
            return 0.0 < consideredTime || (clickCount == 0 && initialSeekingTime == 0);
        } else {
            return consideredTime < mController.getDuration();
        }
    }

    private boolean isOrientationPortrait() {
        return ContextUtils.isPortraitWindow(mActivity);
    }

    private void seekTop() {
        // Seeks to 0 and then reads the player's position straight away, so the bar and label
        // update before the next handler tick.
        mController.seekTo(0);
        setProgress();
    }

    private void setCanSkip(int skip) {
        // Each bit is tested on its own: skip 1 enables only previous, 2 only next, 3 both and 0
        // neither.
        mCanPrevSkip = (skip & SKIP_BTN_L) == SKIP_BTN_L;
        mCanNextSkip = (skip & SKIP_BTN_R) == SKIP_BTN_R;
        mNextButton.setEnabled(mCanNextSkip);
        mPreviousButton.setEnabled(mCanPrevSkip);
    }

    private void setControllerEnabled(boolean enabled) {
        // Forward, rewind, settings and the seek bar also need playback to be not stopped; the
        // pause button depends only on enabled, and previous and next use the stored skip flags.
        boolean isStopped = mController.isStopped();
        mPauseButton.setEnabled(enabled);
        mFfwdButton.setEnabled(enabled && !isStopped);
        mRewButton.setEnabled(enabled && !isStopped);
        mPreviousButton.setEnabled(enabled && mCanPrevSkip);
        mNextButton.setEnabled(enabled && mCanNextSkip);
        mSettingsButton.setEnabled(enabled && !isStopped);
        mSeekBar.setEnabled(enabled && !isStopped);
        // Disabling the bar mid-drag would leave mDragging stuck and the marker showing, so the
        // drag state is cleared and the thumb is resized back here.
        if(!mSeekBar.isEnabled()) {
            mDragging = false;
            mSeekbarMarkerView.hide();
            mSeekBar.changeThumbSize(mActivity, mDragging);
        }
    }

    /**
     * ダブルタップエリアの下端パディング設定（API 35 未満のみ）
     */
    private void setDoubleTapAreaPadding() {
        // From API 35 the bottom inset is applied by setPadding to without_player_controller
        // instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            return;
        }
        Rect r = mActivity.getDeviceAreaPadding();
        ViewGroup doubleTapBaseView = mActivity.findViewById(R.id.double_tap_base_view);
        doubleTapBaseView.setPadding(0, 0, 0 ,r.bottom);
    }

    /**
     * ステータス表示と外部ガイダンス表示のパディング設定
     */
    private void setExternalPadding() {
        // Adds the device's bottom inset to each style's padding and writes it as bottom padding
        // only; the other three sides keep their current values.
        Rect r = mActivity.getDeviceAreaPadding();

        int[] tv1Padding = { android.R.attr.padding };
        TypedArrayKt.use(mActivity.obtainStyledAttributes(R.style.externalStatusView, tv1Padding), array -> {
            TextView tv = mActivity.findViewById(R.id.status_text);
            int padding = array.getDimensionPixelSize(0, 0);
            tv.setPadding(tv.getPaddingLeft(), tv.getPaddingTop(), tv.getPaddingRight(),(padding + r.bottom));
            return array;
        });

        int[] tv2Padding = { android.R.attr.padding };
        TypedArrayKt.use(mActivity.obtainStyledAttributes(R.style.externalDeviceNameView, tv2Padding), array -> {
            TextView tv = mActivity.findViewById(R.id.external_guidance_text);
            int padding = array.getDimensionPixelSize(0, 0);
            tv.setPadding(tv.getPaddingLeft(), tv.getPaddingTop(), tv.getPaddingRight(),(padding + r.bottom));
            return array;
        });
    }

    private void setFullscreenButtonImageResource() {
        // Any window that is not portrait shows the exit icon.
        if(!ContextUtils.isPortraitWindow(mActivity)) {
            mFullscreenButton.setImageResource(R.drawable.ic_fullscreen_exit);
        } else {
            mFullscreenButton.setImageResource(R.drawable.ic_fullscreen);
        }
    }

    private void setPadding()
    {
        // Side insets always go on mView. From API 35 its bottom padding is 0 and the bottom inset
        // goes on without_player_controller; below 35, mView takes the bottom inset itself.
        Rect r = mActivity.getDeviceAreaPadding();
        int bottom = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) ? 0 : r.bottom;
        mView.setPadding(r.left, 0, r.right, bottom);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            return;
        }

        ViewGroup withoutPlayerController = mActivity.findViewById(R.id.without_player_controller);
        withoutPlayerController.setPadding(0, 0,0, r.bottom);
    }

    private void updatePausePlay() {
        // The icon follows the player's live state, and the picture-in-picture actions are updated
        // to match: 0 while playing, 1 otherwise.
        if (mController.isPlaying()) {
            mPauseButton.setImageResource(R.drawable.ic_pause);
            // PIP ボタン
            mController.updatePictureInPictureActions(0);
        } else {
            mPauseButton.setImageResource(R.drawable.ic_play);
            // PIP ボタン
            mController.updatePictureInPictureActions(1);
        }
    }

    private void updateSecondaryProgress(int percent) {
        // Buffer percent 0–100 maps onto the 0–1000 bar: 45 becomes 450.
        mSeekBar.setSecondaryProgress(percent * 10);
    }

    private void updateTime(int position, int duration) {
        // The zero-duration text is used whenever the position is negative; the duration label is
        // left as it was when the duration is not positive.
        final String emptyStr = MiscUtils.toDurationText(0, false);
        String timeText = emptyStr ;
        if (position >= 0) {
            timeText = MiscUtils.toDurationText(position, false);
        }
        if(duration > 0) {
            mDuration.setText(MiscUtils.toDurationText(duration, false));
        }
        mCurrentTime.setText( timeText );
    }

    public void OnSeekComplete() {
        // Clearing the target lets the next COMMAND_PROGRESS message move the bar again; this
        // method does not post one itself.
        mTargetSeekPoint = null;
        updatePausePlay();
    }

    public void enableCast(boolean enabled, int castStatus) {
        // Both values are stored before showCastButton() replays them, so a later call without
        // arguments uses the same state.
        mDisableCast = !enabled;
        mCastState = castStatus;
        showCastButton();
    }

    /**
     * 部分表示を解除する。
     *
     * @param seekBarLocked true:シークバーを有効にしない。
     */
    @Override
    public void endShowPartially(boolean seekBarLocked) {
        // 部分表示を解除する。
        mActivity.findViewById(R.id.close).setVisibility(View.VISIBLE);
        // Reverses startShowPartially for every view it hid and restores the background. mDragging
        // is not touched.
        mTitle.setVisibility(View.VISIBLE);
        mSettingsButton.setVisibility(View.VISIBLE);
        mPauseButton.setVisibility(View.VISIBLE);
        mFfwdButton.setVisibility(View.VISIBLE);
        mRewButton.setVisibility(View.VISIBLE);
        mPreviousButton.setVisibility(View.VISIBLE);
        mNextButton.setVisibility(View.VISIBLE);
        mFavoriteButton.setVisibility(View.VISIBLE);
        mTwitterButton.setVisibility(View.VISIBLE);
        mFastPlaybackButton.setVisibility(View.VISIBLE);
        mMediaRouterButton.setVisibility(View.VISIBLE);
        mFullscreenButton.setVisibility(View.VISIBLE);
        mStartPIPButton.setVisibility(View.VISIBLE);
        mView.setBackgroundResource(R.color.player_controller_background);

        if(!seekBarLocked) {
            mSeekBar.setEnabled(true);
        }
    }

    /**
     * シーク操作終了
     */
    public void finishedSeekOperation() {
        // Only a double-tap burst reports its tap count, ends partial display and fades out the
        // labels; the count is sent before it is reset to 0. Both skipping flags are cleared in
        // every case.
        if(isSkippingByDoubleTap) {
            // Google Analytics 送信
            mController.sendFADoubleTapEvent(clickCount);
            mController.endShowPartially();
            clickCount = 0;
            visibleSeekTimeView(false, false);
        }
        isSkippingByNonDoubleTap = false;
        isSkippingByDoubleTap = false;
    }

    @Override
    public void forceHideControlView() {
        // On animation start the view is made VISIBLE; on end it is set from isShowing(), which is
        // false by then because of the assignment at the end of this method, unless something has
        // shown the controls again in the meantime.
        Animation.AnimationListener animListener = new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                mView.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                mView.setVisibility(isShowing() ? View.VISIBLE : View.GONE);
                mView.clearAnimation();
            }
        };
        // The fade only plays while the activity is resumed; otherwise the view is made INVISIBLE
        // with no animation.
        if(mActivity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.fade_out_fast);
            anim.setAnimationListener(animListener);
            mView.startAnimation(anim);
        } else {
            mView.setVisibility(View.INVISIBLE);
        }
        isControllerShown = false;
    }

    @Override
    public void forceShowControlView() {
        // Forcing the flag to false makes switchDisplay's show branch always replay the fade-in,
        // even when the controls are already shown; both callbacks are no-ops.
        isControllerShown = false;
        switchDisplay(false, true, ()->null, ()->null);
    }


    @Override
    public void hideControlBaseView() {
        mBaseView.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean isControlAreaShown() {
        return isShowing();
    }

    public boolean isShowing() {
        return isControllerShown;
    }

    public boolean isSkippingByDoubleTap() {
        return isSkippingByDoubleTap;
    }

    /**
     * Boxed copy of mDragging.
     */
    public Boolean isSliderDragging() {
        return mDragging;
    }

    public void onBufferingUpdate(int percent) {
        updateSecondaryProgress( percent );
    }

    @Override
    public void onClick(@NonNull View v) {
        Log.v("onClick=" + v.getId());

        // A tap on pause that the blocker stops returns before onClickButtonInControlArea; every
        // other path, including ignored ids, reaches it at the end.
        switch (v.getId()) {
            case R.id.favorite:
            case R.id.twitter:
            case R.id.settings:
            case R.id.title:
            case R.id.media_route_button:
			case R.id.fast_playback:
            case R.id.start_pip:
            case R.id.ic_fullscreen:
                mClickListener.onClick(v);
                // The icon is recomputed from the window orientation only after the activity has
                // handled the click.
                if(v.getId() == R.id.ic_fullscreen) {
                    setFullscreenButtonImageResource();
                }
                break;
            case R.id.next:
                // The target is cleared before delegating so a new item's progress is not held by
                // the old seek target.
                mTargetSeekPoint = null;
                mClickListener.onClick(v);
                break;
            case R.id.pause:
                // When stopped, the pause button is handled entirely by the activity and toggles
                // nothing here.
                if (mController.isStopped()) {
                    // 配信停止ボタンのイベント処理はPlayerActivityへ委譲
                    mClickListener.onClick(v);
                    break;
                }
                // 連打を防止する
                if(blocker.isBlocking()) return;

                // Google Analytics 送信
                mController.sendFAPlayEvent();
                // The choice follows the player's live state, not the icon, so the icon is
                // refreshed afterwards in either case.
                if (mController.isPlaying()) {
                    mController.pause();
                } else {
                    mController.start();
                }
                updatePausePlay();
                break;
            case R.id.ffwd:
                // Blocks double-tap seeking until finishedSeekOperation or
                // setIsSkippingByNonDoubleTap clears it; the bar jumps to the returned target
                // before the activity sees the click.
                isSkippingByNonDoubleTap = true;
                setProgress(mController.seekForward());
                mClickListener.onClick(v);
                break;
            case R.id.rew:
                isSkippingByNonDoubleTap = true;
                setProgress(mController.seekRewind());
                mClickListener.onClick(v);
                break;
            case R.id.prev:
                // Read as (past 3,000 ms and not stopped) or needsSeekTop(): at 5,000 ms while
                // playing it restarts the item, and at 2,000 ms the click goes to the activity.
                if (mController.getCurrentPosition() > PREVIOUS_OFFSET_TIME && !mController.isStopped()
						|| mController.needsSeekTop() ) {
                    mController.sendFATopSeekEvent();
                    // Any pending seek is cancelled and the target cleared first, so seekTop's 0
                    // is not overtaken and the handler is not left waiting on an old target.
                    mController.cancelSeek();
                    mTargetSeekPoint = null;
                    seekTop();
                    break;
                }
                mTargetSeekPoint = null;
                mClickListener.onClick(v);
                break;
            default:
                break;

        }
        mController.onClickButtonInControlArea();
    }

    /**
     * ダブルタップ完了時の処理
     */
    public void onDoubleTap(MotionEvent e) {
        // Only arms double-tap mode and starts partial display; the seek steps themselves happen
        // in onTouch. It is refused while a button seek or another burst is running, outside the
        // playback state, or between the guidelines.
        if(mController.isInPlaybackState() && !isSkippingByNonDoubleTap && !isSkippingByDoubleTap && (isInLeftDoubleTapArea(e) || isInRightDoubleTapArea(e))) {
            isSkippingByDoubleTap = true;
            mController.startShowPartially();
        }
    }

    public void onOrientationChanged() {
        // Views are looked up again because rotation may have replaced the layout; fields not tied
        // to views, such as clickCount and the skipping flags, keep their values.
        delegateCreate();
    }

    public void onStart() {
        // Clears a drag that may have been interrupted when the activity went to the background.
        mDragging = false;
    }

    public void onStop() {
        // Ends the progress chain; switchDisplay's show branch or updateView restarts it.
        mHandler.removeMessages(COMMAND_PROGRESS);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // In double-tap mode each ACTION_DOWN adds one quick-seek step and a ripple, and the
        // activity's touch-began and touch-ended callbacks are skipped, so touches do not toggle
        // the controls.
        if(isSkippingByDoubleTap) {
            // isSkippingByDoubleTap につき onTouch を特殊制御する
            switch(event.getAction() & android.view.MotionEvent.ACTION_MASK) {
                case android.view.MotionEvent.ACTION_DOWN:
                    displayTapSeek(event);
                    // ダブルタップによるエフェクトを表示
                    drawRippleEffect(event);
                    break;
                case android.view.MotionEvent.ACTION_UP:
                    break;
                case android.view.MotionEvent.ACTION_MOVE:
                    break;
                case android.view.MotionEvent.ACTION_CANCEL:
                    break;
                case android.view.MotionEvent.ACTION_OUTSIDE:
                    break;
            }
            // イベントは消費しない。
            return false;
        }

        // Outside double-tap mode, touches are only reported to the activity: ACTION_DOWN as
        // began, ACTION_UP and ACTION_CANCEL as ended.
        switch(event.getAction() & android.view.MotionEvent.ACTION_MASK) {
            case android.view.MotionEvent.ACTION_DOWN:
                mController.onTouchBeganInControlArea();
                break;
            case android.view.MotionEvent.ACTION_MOVE:
                break;
            case android.view.MotionEvent.ACTION_UP:
            case android.view.MotionEvent.ACTION_CANCEL:
                Log.v("onTouch. up or cancel.");
                mController.onTouchEndInControlArea();
                break;
            case android.view.MotionEvent.ACTION_OUTSIDE:
            case android.view.MotionEvent.ACTION_POINTER_DOWN:
            case android.view.MotionEvent.ACTION_POINTER_UP:
                break;
        }

        // イベントは消費しない。
        return false;
    }

    public void pause() {
        // Pauses only when actually playing, but refreshes the icon either way so it matches the
        // current state.
        if (mController.isPlaying()) {
            mController.pause();
        }
        updatePausePlay();
    }

    @Override
    public void setControlButtonHiddenOrDisplay(int visibility) {
        // Covers only the five center playback buttons; the top and bottom bar buttons keep their
        // visibility.
        mPauseButton.setVisibility(visibility);
        mFfwdButton.setVisibility(visibility);
        mRewButton.setVisibility(visibility);
        mPreviousButton.setVisibility(visibility);
        mNextButton.setVisibility(visibility);
    }

    public void setDisplayInfoButtonEnable(boolean enabled) {
        mFavoriteButton.setEnabled(enabled);
        mTwitterButton.setEnabled(enabled);
    }

    public void setFastForwardButtonImageResource(int seekingTime) {
        // The seek time is used directly as an index into the drawable array, and ic_ffwd_10 is
        // used when that entry defines no resource; use() recycles the array.
        TypedArray pTypedArray = mActivity.getResources().obtainTypedArray(R.array.fastforward_seek_time_drawables);
        TypedArrayKt.use(pTypedArray, array -> {
            int id = array.getResourceId(seekingTime, R.drawable.ic_ffwd_10);
            mFfwdButton.setImageResource(id);
            return array;
        });
    }

    public void setFastPlaybackButtonImageResource(PlaySpeedSettingDefinition setting) {
        mFastPlaybackButton.setImageResource(setting.icon());
    }

    public void setIsSkippingByNonDoubleTap(boolean isSkipping) {
        // Lets the activity end button-driven skipping; while true, onDoubleTap refuses to arm
        // double-tap mode.
        isSkippingByNonDoubleTap = isSkipping;
    }

    public void setPIPButtonEnabled() {
        // Enabled only when the activity allows picture-in-picture and playback is either playing
        // or paused.
        mStartPIPButton.setEnabled(mController.canStartPictureInPicture()
                && (mController.isPlaying() || mController.isPause()));
    }

    public void setProgressByControlEvent(int pos) {
        // Same as setProgress(int): a negative position is ignored; otherwise it sets
        // mTargetSeekPoint and pauses bar updates until OnSeekComplete.
        setProgress(pos);
    }

    public void setRewindButtonImageResource(int seekingTime) {
        TypedArray pTypedArray = mActivity.getResources().obtainTypedArray(R.array.rewind_seek_time_drawables);
        TypedArrayKt.use(pTypedArray, array -> {
            // Same lookup as the forward button, using the rewind array and ic_rew_10 as the
            // default.
            int id = array.getResourceId(seekingTime, R.drawable.ic_rew_10);
            mRewButton.setImageResource(id);
            return array;
        });
    }

    /**
     * Set the content of the title TextView.
     *
     * @param text The text to display.
     */
    public void setTitle( final String text ) {
        mTitle.setText(text);
    }

    public void setTitleClickable(boolean enabled) {
        // Disabling does not remove a listener added earlier; it only clears focusable and
        // clickable.
        if(enabled){
            mTitle.setOnClickListener(this);
        }
        mTitle.setFocusable(enabled);
        mTitle.setClickable(enabled);
    }

    @Override
    public void showControlBaseView() {
        // Never shown in picture-in-picture mode.
        if(mController.playerIsInPictureInPictureMode()) {
            return;
        }
        mBaseView.setVisibility(View.VISIBLE);
    }

    public void showDisplayInfo() {
        // The favorite and twitter buttons take their state from the shared UpdateInfoManager
        // instance.
        UpdateInfoManager manager = UpdateInfoManager.getInstance();
        manager.updateFavoriteButton(mFavoriteButton);
        manager.updateTwitterButton(mTwitterButton);
    }

    public void start() {
        // Starts only when not already playing, then refreshes the icon either way.
        if (!mController.isPlaying()) {
            mController.start();
        }
        updatePausePlay();
    }

    /**
     * 部分表示を開始する。
     */
    @Override
    public void startShowPartially() {
        // 部分表示開始
        mActivity.findViewById(R.id.close).setVisibility(View.INVISIBLE);
        // Hides the close button, title and every control button, makes the background transparent
        // and disables the seek bar, which stays visible; the time labels are left alone. An
        // ongoing drag is dropped.
        mTitle.setVisibility(View.INVISIBLE);
        mSettingsButton.setVisibility(View.INVISIBLE);
        mPauseButton.setVisibility(View.INVISIBLE);
        mFfwdButton.setVisibility(View.INVISIBLE);
        mRewButton.setVisibility(View.INVISIBLE);
        mPreviousButton.setVisibility(View.INVISIBLE);
        mNextButton.setVisibility(View.INVISIBLE);
        mFavoriteButton.setVisibility(View.INVISIBLE);
        mTwitterButton.setVisibility(View.INVISIBLE);
        mFastPlaybackButton.setVisibility(View.INVISIBLE);
        mMediaRouterButton.setVisibility(View.INVISIBLE);
        mFullscreenButton.setVisibility(View.INVISIBLE);
        mStartPIPButton.setVisibility(View.INVISIBLE);
        mView.setBackgroundColor(Color.TRANSPARENT);
        mSeekBar.setEnabled(false);
        mDragging = false;
    }

    @Override
    public void switchDisplay(boolean isTemporary, boolean canCancel, @NotNull Function0<Unit> willShowing, @NotNull Function0<Unit> onDismiss) {
        // One listener serves both fades: each ends VISIBLE or GONE according to isShowing(), and
        // each calls onDismiss, so onDismiss also runs when a fade-in finishes.
        Animation.AnimationListener animListener = new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                mView.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
                // 繰り返し動作なし
            }

            public void onAnimationEnd(Animation animation) {
                mView.setVisibility(isShowing() ? View.VISIBLE : View.GONE);
                mView.clearAnimation();
                onDismiss.invoke();
            }
        };
        // The temporary path only hides the controls and does nothing when they are already
        // hidden; the other path always reapplies layout state and shows them.
        if(isTemporary) {
            final AccessibilityManager accessManager =
                    (AccessibilityManager) mActivity.getSystemService(Context.ACCESSIBILITY_SERVICE);
            // With touch exploration on, a double tap already activates controls, so touch-driven
            // hiding is skipped entirely.
            if(accessManager.isTouchExplorationEnabled()) {
                // ダブルタップで再生/停止の動作が被るので、
                // タッチによる表示制御は行わない
                return;
            }

            if(isControllerShown) {
                // The fade-out needs a resumed activity; otherwise the view is hidden at once and
                // onDismiss runs right away.
                if (mActivity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.fade_out_fast);
                    anim.setAnimationListener(animListener);
                    mView.startAnimation(anim);
                } else {
                    mView.setVisibility(View.INVISIBLE);
                    onDismiss.invoke();
                }
                isControllerShown = false;
                // willShowing runs on this hide path as well as on the show path below.
                willShowing.invoke();
            }
        } else {
            // Paddings, cast button and skip-button visibility are reapplied on every show
            // request, even when the controls are already visible.
            setPadding();
            setDoubleTapAreaPadding();
            setExternalPadding();
            showCastButton();
            mController.toggleSkipButtonVisibilityWithControlArea();
            if (!isControllerShown && !mController.playerIsInPictureInPictureMode()) {
                // The bar is refreshed before the fade-in unless a seek is in progress, in which
                // case the player's position may not be settled.
                if (!mController.isSeeking()) {
                    // 初期化
                    setProgress();
                }
                Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.fade_in_fast);
                anim.setAnimationListener(animListener);
                mView.startAnimation(anim);
                isControllerShown = true;
                willShowing.invoke();
            }
            // Starts the progress chain only if none is queued, so repeated show calls never run
            // two chains at once.
            if(!mHandler.hasMessages(COMMAND_PROGRESS)) {
                mHandler.sendEmptyMessage(COMMAND_PROGRESS);
            }
        }
    }

    /**
     * Set the enabled state of the controller based on the video state.
     *
     * @param state player state
     */
    public void updateView(int state, int skip) {
        // Groups the player states by what they do to the controls. The first group resets the bar
        // and disables everything. 5 also starts the progress chain and then falls through to 6. 7
        // also clears the seek target and falls through to 8. 9 disables the controls while
        // keeping the skip flags. Any other value, including 4, is ignored.
        Log.v("updateView. status=" + state+", skip="+skip);
        switch (state) {
            case -1:
            case 0:
            case 1:
            case 2:
            case 3:
                mSeekBar.setProgress(0);
                // setCanSkip must come first because setControllerEnabled reads the flags it
                // stores; with enabled false, previous and next still end up disabled.
                setCanSkip(skip);
                setControllerEnabled(false);
                updatePausePlay();
                break;
            case 5:
                // No break: after starting the chain, state 5 goes on into state 6's enabling
                // branch.
                if (!mHandler.hasMessages(COMMAND_PROGRESS)) {
                    mHandler.sendEmptyMessage(COMMAND_PROGRESS);
                }
            case 6:
                // Nothing is enabled until the player reports it is prepared.
                if (mController.isPrepared()){
                    setCanSkip(skip);
                    setControllerEnabled(true);
                    updatePausePlay();
                }
                break;
            case 7:
                // No break: the target is cleared and then state 8's branch resets the bar to 0
                // and enables the controls.
                mTargetSeekPoint = null;
            case 8:
                if (mController.isPrepared()) {
                    mSeekBar.setProgress(0);
                    setCanSkip(skip);
                    setControllerEnabled(true);
                    updatePausePlay();
                }
                break;
            case 9:
                if (mController.isPrepared()) {
                    setCanSkip(skip);
                    setControllerEnabled(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * コントローラ制御の抽象化
     */
    public interface MediaPlayerControl {
        /**
         * Implemented by the activity. getRewindSeekTime and getFastForwardSeekTime are treated as
         * seconds. seekForward and seekRewind return a position in milliseconds that goes to
         * setProgress(int), which ignores negative values. sendFADoubleTapEvent receives the
         * signed tap count of a burst.
         */
        void endShowPartially();
        boolean canStartPictureInPicture();
        void cancelSeek();
        int getCurrentPosition();
        int getDuration();
        int getFastForwardSeekTime();
        int getRewindSeekTime();
        PlaySpeedSettingDefinition getPlaySpeed();
        boolean isError();
        boolean isCompleted();
        boolean isInPlaybackState();
        boolean isPlaying();
        boolean isPause();
        boolean isPrepared();
        boolean isSeeking();
        boolean isStopped();
        boolean needsSeekTop();
        void onClickButtonInControlArea();
        void onTouchBeganInControlArea();
        void onTouchEndInControlArea();
        void pause();
        boolean playerIsInPictureInPictureMode();
        int seekForward();
        int seekRewind();
        void seekTo(int pos);
        void sendFADoubleTapEvent(int ft);
        void sendFAPlayEvent();
        void sendFATopSeekEvent();
        void start();
        void startShowPartially();
        void toggleSkipButtonVisibilityWithControlArea();
        void updatePictureInPictureActions(int status);
    }

    /**
     * Turns bar progress into milliseconds: duration 1,200,000 and progress 250 give 300,000.
     * During a touch drag it only tracks the target and updates the label. Changes from the user
     * outside a drag, such as key presses, seek at once.
     */
    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {

        // Taken from the bar on each touch start and updated while dragging; onStopTrackingTouch
        // seeks to whatever it holds.
        private long mTargetSeek;

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Changes made by setProgress and other code are ignored, so updating the bar never
            // causes a seek.
            if(!fromUser){
                return;
            }

            final long duration = mController.getDuration();
            // Computed in long because duration × progress can pass the int range.
            final long newposition = duration * progress / 1000L;
            updateTime( (int) newposition, (int) duration);
            if( mDragging ) {
                mTargetSeek = newposition;
            } else {
                mController.seekTo( (int) newposition );
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            mDragging = true;
            // Seeded from the current bar value, so a touch that never moves still seeks to where
            // the thumb already was.
            mTargetSeek = (long) mController.getDuration() * bar.getProgress() / 1000L;
            mSeekbarMarkerView.show( bar );
            mSeekBar.changeThumbSize(mActivity, mDragging);
            mSeekBarChangeListener.onStartTrackingTouch( bar );
            // The progress chain is stopped so the handler cannot move the thumb under the user's
            // finger; onStopTrackingTouch does not post it again.
            mHandler.removeMessages(COMMAND_PROGRESS);
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            // Drag state is cleared and the activity is told before the seek is issued, so the
            // seek runs with the drag already finished.
            mDragging = false;
            mSeekbarMarkerView.hide();
            mSeekBar.changeThumbSize(mActivity, mDragging);
            mSeekBarChangeListener.onStopTrackingTouch( bar );
            mController.seekTo((int) mTargetSeek );
        }
    };
}
