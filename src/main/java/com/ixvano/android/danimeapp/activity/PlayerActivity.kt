/*
 * Runs the video player screen and connects its views to a PlayerPresenter. The views are the
 * VideoView, the MediaController, the control-area switcher, the auto-skip view and the two
 * end-of-playback recommendation layouts. Playback commands and queries go to mPresenter and
 * return a neutral default when it is null; presenter callbacks come back through the ContractView
 * overrides and are applied to views, often through runOnUiThread. Every error or settings dialog
 * is described by a Parcelable DialogParams held in mDialogParam, which is saved with the instance
 * state, shown again in onResume, and reduced to a toast for general errors while paused. The
 * activity also keeps the requested orientation in step with a stored preference and the sensor,
 * sets system-bar visibility, and enters picture-in-picture with broadcast-driven remote actions.
 * On exit it brings the launcher task to the front.
 */
package com.ixvano.android.danimeapp.activity

import android.app.Activity
import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.Dialog
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.TypedArray
import android.graphics.Rect
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.provider.Settings
import android.text.TextUtils
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import android.view.animation.AlphaAnimation
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.core.graphics.Insets
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.cast.CastMediaRouter
import com.ixvano.android.danimeapp.component.C12001Dialog
import com.ixvano.android.danimeapp.component.ControlAreaDisplaySwitchListener
import com.ixvano.android.danimeapp.component.ControlAreaDisplaySwitcher
import com.ixvano.android.danimeapp.component.CustomEllipsizeTextView
import com.ixvano.android.danimeapp.component.DialogBuilder
import com.ixvano.android.danimeapp.component.DialogWrapper
import com.ixvano.android.danimeapp.component.MediaController
import com.ixvano.android.danimeapp.component.PlaySpeedAdapter
import com.ixvano.android.danimeapp.component.PlaySpeedList
import com.ixvano.android.danimeapp.component.SettingDialog
import com.ixvano.android.danimeapp.analytics.SettingChangeEvent
import com.ixvano.android.danimeapp.component.VideoView
import com.ixvano.android.danimeapp.contents.ContentRecord
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.player.PlaySpeedSetting
import com.ixvano.android.danimeapp.player.PlaySpeedSettingDefinition
import com.ixvano.android.danimeapp.player.autoskip.AutoSkipActionDelegate
import com.ixvano.android.danimeapp.player.autoskip.AutoSkipControllerView
import com.ixvano.android.danimeapp.player.autoskip.AutoSkipInfo
import com.ixvano.android.danimeapp.player.autoskip.CancelEventState
import com.ixvano.android.danimeapp.player.autoskip.SkipChapterPosition
import com.ixvano.android.danimeapp.player.autoskip.SkipEventState
import com.ixvano.android.danimeapp.presentation.player.PlayerContract
import com.ixvano.android.danimeapp.presentation.player.PlayerKeyFAEventHandler
import com.ixvano.android.danimeapp.presentation.player.PlayerPresenter
import com.ixvano.android.danimeapp.presentation.settings.QualitySetting
import com.ixvano.android.danimeapp.presentation.settings.QualitySettingDefinition
import com.ixvano.android.danimeapp.presentation.settings.SeekTimeSetting
import com.ixvano.android.danimeapp.presentation.settings.SeekTimeSettingDefinition
import com.ixvano.android.danimeapp.recommend.AnimeRecommends
import com.ixvano.android.danimeapp.recommend.NextRecommendLayout
import com.ixvano.android.danimeapp.recommend.NextRecommendLayoutDelegate
import com.ixvano.android.danimeapp.recommend.NoNextRecommendLayout
import com.ixvano.android.danimeapp.recommend.NoNextRecommendLayoutDelegate
import com.ixvano.android.danimeapp.recommend.SelectedRecommendInfo
import com.ixvano.android.danimeapp.recommend.animerecommend.AnimeRecommendViewModel
import com.ixvano.android.danimeapp.recommend.nextanime.AnimeRecommendNextContentViewModel
import com.ixvano.android.danimeapp.recommend.relatedbook.AnimeRelatedBookViewModel
import com.ixvano.android.danimeapp.util.BarrageBlocker
import com.ixvano.android.danimeapp.util.ContextUtils
import com.ixvano.android.danimeapp.util.PreferenceHelper

import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.util.Date
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

import kotlin.math.abs

import unnamed.Android15Check
import unnamed.BundleSizeCalculator
import unnamed.ErrorCategory
import unnamed.ErrorDomain
import unnamed.ErrorMessage
import unnamed.ErrorReason
import unnamed.InsetsApplier
import unnamed.WindowInsetsConfig

/**
 * Implements the presenter's view contract, the media controller's playback interface, both
 * recommendation delegates, the control-area listener, the speed-list listener and the auto-skip
 * delegate, so most members are overrides. They either forward to mPresenter or update views.
 */
class PlayerActivity : BaseActivity(), View.OnClickListener, SeekBar.OnSeekBarChangeListener,
    PlayerContract.ContractView, MediaController.MediaPlayerControl, NextRecommendLayoutDelegate,
    NoNextRecommendLayoutDelegate, ControlAreaDisplaySwitchListener, PlaySpeedList.OnSpeedSelectedListener,
    AutoSkipActionDelegate {

    /**
     * Created in onCreate only when mMediaController is non-null, holding weak references to this
     * activity and the controller; every use is null-safe, so it is skipped if creation did not
     * happen.
     */
    private var controlAreaDisplaySwitcher: ControlAreaDisplaySwitcher? = null
    private var mNextRecommendLayout: NextRecommendLayout? = null
    private var mNoNextRecommendLayout: NoNextRecommendLayout? = null
    /**
     * Registered when picture-in-picture is entered and unregistered and nulled in
     * pictureInPictureFinished, so a second finish call does not unregister it twice.
     */
    private var mPictureInPictureReceiver: BroadcastReceiver? = null
    /**
     * Wall-clock milliseconds at picture-in-picture entry; pictureInPictureFinished turns the
     * elapsed time into whole minutes for analytics and then clears it, so each session is
     * reported at most once.
     */
    private var mPlayPictureInPictureStartTime: Long? = null


    /**
     * The one dialog this activity currently owns, replaced by each new setting, C1-2001 or error
     * dialog. Which kind it is comes from mDialogParam.tag, not from its class.
     */
    var mDialog: Dialog? = null
    private var mProgress: ProgressBar? = null
    private var mProgressText: TextView? = null
    /**
     * Written by onBufferingChanged and read by updateProgress for state code 5 to decide whether
     * the spinner stays visible; onChangeState clears it for state codes 7 and 8.
     */
    private var mIsBuffering = false
    /**
     * Describes the dialog to show; it outlives onPause, which only dismisses the window, so
     * onResume can rebuild the dialog. It is written to the instance state and cleared by
     * onDestroy, by hideSettingsDialog and by a notification-started onNewIntent.
     */
    var mDialogParam: DialogParams? = null
    var mMediaController: MediaController? = null

    /**
     * Set in onPause and cleared in onResume and onNewIntent; while it is true, showDialog turns
     * general errors into toasts, but setting and C1-2001 dialogs are still created.
     */
    private var mInPause = false // backgroundから呼ばれているか否か
    private var mPreferenceHelper: PreferenceHelper? = null
    private var mOrientationEventListener: OrientationEventListener? = null
    /**
     * Set only by the picture-in-picture button. It lets startPictureInPicture go ahead even when
     * canStartPictureInPicture or isPlaying would refuse, and it makes an entry failure show a
     * toast. It is reset in every case by the finally block.
     */
    private var mTappedPictureInPictureButton = false
    /**
     * True for DISABLE_TOGGLE_TIME milliseconds after each onOrientationChanged; during that
     * window touch and trackball events are not passed to the media controller.
     */
    private var mDisableToggle = false

    /**
     * Kept from the last startPictureInPicture so updatePictureInPictureActions can rebuild the
     * params with new actions; while it is null, action updates are skipped.
     */
    private var mPictureInPictureParamsBuilder: PictureInPictureParams.Builder? = null

    /**
     * Main-looper handler used only for the delayed display of state code 9; updateProgress
     * removes all of its callbacks first, so any later state cancels a pending display.
     */
    private val mSeekBarDelayHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * One lock per recommendation layout; each covers merging that layout's current related-book
     * view model into the incoming one and showing the result, so two such calls cannot
     * interleave.
     */
    private val noNextRelatedBookViewModelCreateLock: Lock = ReentrantLock()
    private val nextRelatedBookViewModelCreateLock: Lock = ReentrantLock()

    private val playerKeyFAEventHandler = PlayerKeyFAEventHandler()

    // 複数連打防止のためのブロッカー
    private val mFavoriteBlocker = BarrageBlocker(2000)
    /**
     * Both blockers are built with 2000. onClick returns early while a blocker reports isBlocking,
     * and changeFavorite and transitionToTwitter call unBlock when the presenter answers.
     */
    private val mTwitterBlocker = BarrageBlocker(2000)

    var mPresenter: PlayerPresenter? = null

    /**
     * Passes each double tap to the media controller and then returns the superclass result, which
     * SimpleOnGestureListener reports as not consumed.
     */
    class DoubleTapGestureListener (private val mediaController: MediaController?) :
        GestureDetector.SimpleOnGestureListener(){
        override fun onDoubleTap(e: MotionEvent): Boolean {
            mediaController?.onDoubleTap(e)
            return super.onDoubleTap(e)
        }
    }

    /**
     * Built in onCreate and fed every event from onTouchEvent, including those that arrive while
     * mDisableToggle suppresses the controller's own touch handling.
     */
    private var mDetector:GestureDetector? = null

    /**
     * 画面向き取得用
     */
    private var mCurrentOrientation: Int = -1
    /**
     * Created in onCreate and used by onOrientationChanged and didDisplaySwitch to match
     * system-bar visibility to the current window and controller state.
     */
    private var windowInsetsControllerSetting: WindowInsetsControllerSetting? = null
    /**
     * Created before the layout is set; onStart forwards to it after super.onStart, and onStop
     * forwards to it before super.onStop.
     */
    private var mCastMediaRouter: CastMediaRouter? = null

    /**
     * 画面の向きを再設定するためのフラグ
     */
    private var mReFixPlayerOrientation: Boolean = false

    /**
     * Picks system-bar visibility from three inputs: multi-window, portrait window and whether the
     * media controller is shown. In multi-window or portrait, the bars are shown. In full-window
     * landscape with controls, only the navigation bar is shown on Android R and later. In
     * full-window landscape without controls, both bars are hidden. Android R and later use
     * WindowInsetsController; older versions use the View system-UI flags.
     */
    class WindowInsetsControllerSetting {

        /**
         * Path for versions before Android R. Multi-window and portrait clear all flags. Landscape
         * with controls only lays the content out under the bars. Landscape without controls also
         * hides both bars in immersive mode.
         */
        private fun setSystemUiView(
            contentView: RelativeLayout, isMultiWindow: Boolean, isPortraitWindow: Boolean,
            isShowMediaController: Boolean
        ) {
            if (isMultiWindow) {
                contentView.setSystemUiVisibility(
                    0
                )
                return
            }
            if (isShowMediaController) {
                if (!isPortraitWindow) {
                    contentView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    )
                } else {
                    contentView.setSystemUiVisibility(
                        0
                    )
                }
            } else {
                if (!isPortraitWindow) {
                    contentView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_FULLSCREEN
                                or View.SYSTEM_UI_FLAG_IMMERSIVE
                                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    )
                } else {
                    contentView.setSystemUiVisibility(
                        0
                    )
                }
            }
        }

        /**
         * Decor fitting is turned off only in full-window landscape, so only there does the video
         * draw under the system bars; every other case keeps the content inset by them.
         */
        private fun setWindowInsetsUIView(
            controller: WindowInsetsController, window: Window, isMultiWindow: Boolean,
            isPortraitWindow: Boolean, isShowMediaController: Boolean
        ) {
            if (!isMultiWindow && !isPortraitWindow) {
                WindowCompat.setDecorFitsSystemWindows(window, false)
            } else {
                WindowCompat.setDecorFitsSystemWindows(window, true)
            }
            // Multi-window returns early with both bars shown, whatever the portrait and
            // controller flags are.
            if (isMultiWindow) {
                controller.show(
                    WindowInsets.Type.statusBars()
                            or WindowInsets.Type.navigationBars()
                )
                return
            }
            if (isShowMediaController) {
                if (!isPortraitWindow) {
                    // Only navigation bars are requested here, so a status bar hidden earlier by
                    // onOrientationChanged stays hidden while the controls are up.
                    controller.show(WindowInsets.Type.navigationBars())
                } else {
                    controller.show(
                        WindowInsets.Type.statusBars()
                                or WindowInsets.Type.navigationBars()
                    )
                }
            } else {
                if (!isPortraitWindow) {
                    controller.hide(
                        WindowInsets.Type.statusBars()
                                or WindowInsets.Type.navigationBars()
                    )
                    // Bars hidden this way reappear only briefly after a swipe and then hide
                    // again, without changing the hidden state set here.
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE)
                } else {
                    controller.show(
                        WindowInsets.Type.statusBars()
                                or WindowInsets.Type.navigationBars()
                    )
                }
            }
        }

        /**
         * Entry point for both callers. The layout must contain base_panel, because the non-null
         * assertion throws otherwise. On Android R and later, it returns without changes when that
         * view has no insets controller yet.
         */
        fun setWindowInsets(activity: Activity, isShowMediaController: Boolean) {
            val contentView: RelativeLayout = activity.findViewById<RelativeLayout>(R.id.base_panel)!!
            val multiWindow: Boolean = activity.isInMultiWindowMode()
            val portraitWindow: Boolean = ContextUtils.isPortraitWindow(activity)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val controller: WindowInsetsController =
                    contentView.getWindowInsetsController() ?: return
                val window: Window = activity.getWindow()
                setWindowInsetsUIView(
                    controller, window, multiWindow, portraitWindow,
                    isShowMediaController
                )
            } else {
                setSystemUiView(
                    contentView,
                    multiWindow,
                    portraitWindow,
                    isShowMediaController
                )
            }
        }
    }

    /**
     * The order matters. The presenter must exist before its play speed is read for the
     * fast-playback icon and the speed list. mPreferenceHelper must be set before
     * fixPlayerOrientation, which otherwise reads null and applies nothing. The media controller
     * must exist before the control-area switcher and the gesture detector take it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mCastMediaRouter = CastMediaRouter(this)

        setLegacyContentView(R.layout.activity_player)

        val window: Window = getWindow()
        // FLAG_SECURE keeps the window's content out of screenshots and off non-secure displays;
        // the video view is also marked secure.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        setKeepScreen(true) // スクリーンオフを禁止

        // Padding depends on orientation and window mode, so it is computed here for the first
        // layout and computed again in onConfigurationChanged.
        val padding: Rect = getDeviceAreaPadding()
        mAutoSkipControllerView = findViewById(R.id.auto_skip_controller_view)
        mAutoSkipControllerView?.initialize(this, false)
        mAutoSkipControllerView?.setVisibility(View.INVISIBLE)
        mNextRecommendLayout = findViewById(R.id.next_recommend_layout)
        mNextRecommendLayout?.setOnClickListener(this as Activity)
        mNextRecommendLayout?.setGuideline(padding)
        mNextRecommendLayout?.setDelegate(this)
        mNoNextRecommendLayout = findViewById(R.id.no_next_recommend_layout)
        mNoNextRecommendLayout?.setOnClickListener(this as Activity)
        mNoNextRecommendLayout?.setGuideline(padding)
        mNoNextRecommendLayout?.setDelegate(this)

        //ProgressBar初期化
        mProgress = (findViewById<View>(R.id.progressBar) as ProgressBar)
        mProgressText = findViewById(R.id.textView_progress_title)

        val videoView: VideoView = (findViewById<View>(R.id.video) as VideoView)
        videoView.setSecure(true)
        mMediaController = MediaController(this)
        windowInsetsControllerSetting = WindowInsetsControllerSetting()
        mMediaController?.let { controller ->
            controlAreaDisplaySwitcher = ControlAreaDisplaySwitcher(WeakReference(this), WeakReference(controller))
        }

        initPresenter()
        // A restored instance rebuilds the presenter from the saved Bundle and takes back any
        // pending DialogParams, which onResume then shows. A fresh start reads the launching
        // Intent instead.
        if (savedInstanceState != null) {
            mPresenter?.onCreate(videoView, savedInstanceState)
            mDialogParam = savedInstanceState.getParcelable<DialogParams>(EXTRA_DIALOG_PARAMS)
        } else {
            mPresenter?.onCreate(videoView, intent)
        }
        mMediaController?.setFastPlaybackButtonImageResource(mPresenter?.getPlaySpeed())

        mPreferenceHelper = PreferenceHelper(this)
        fixPlayerOrientation()

        // Groups sensor angles into 0, 90, 180 and 270. For example, 95 gives 90 and 350 gives 0,
        // while 45 falls in no group and keeps the previous value. A change of group can then
        // release a fullscreen-button lock back to SCREEN_ORIENTATION_USER.
        mOrientationEventListener = object : OrientationEventListener(this) {
            override fun onOrientationChanged(orientation: Int) {
                //自動回転が無効の場合は何もしない
                if (!isAutoRotateEnabled()) return

                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    return
                }

                val oldOrientation: Int = mCurrentOrientation
                if (orientation < 330 && orientation > 30) {
                    if (60 <= orientation && orientation < 121) {
                        mCurrentOrientation = 90
                    } else if (150 <= orientation && orientation < 211) {
                        mCurrentOrientation = 180
                    } else if (240 <= orientation && orientation < 301) {
                        mCurrentOrientation = 270
                    }
                } else {
                    mCurrentOrientation = 0
                }
                // mCurrentOrientation starts at -1, the same value as ORIENTATION_UNKNOWN, and
                // onResume sets it back to -1, so the first reading only seeds the value and never
                // changes the requested orientation.
                if (oldOrientation != OrientationEventListener.ORIENTATION_UNKNOWN && oldOrientation != mCurrentOrientation) {
                    if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                        //90度の横状態で、0度か180度（縦状態の端末回転）に端末を回した場合は前の状態をキープ
                        if (!(((oldOrientation == 90) || (oldOrientation == 270))
                                    && ((mCurrentOrientation == 0) || (mCurrentOrientation == 180)))
                        ) {
                            // For example, under a portrait lock, a move from 0 to 90 releases the
                            // lock, while a move from 90 to 0 keeps it.
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER)
                        }
                    } else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                        //0度か180度（縦状態の端末回転）で、90度の横状態に端末を回した場合は前の状態をキープ
                        if (!(((oldOrientation == 0) || (oldOrientation == 180))
                                    && ((mCurrentOrientation == 90) || (mCurrentOrientation == 270)))
                        ) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER)
                        }
                    }
                }
            }
        }

        // Back presses go through playerBackPressed, so they follow the same streaming-dependent
        // exit path as the close button on the recommendation screen.
        onBackPressedDispatcher.addCallback(
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    playerBackPressed()
                }
            }
        )

        mDetector = GestureDetector(this, DoubleTapGestureListener(mMediaController))

        // The adapter starts with the presenter's current speed marked, so the presenter must
        // already be assigned.
        mSpeedList = PlaySpeedList(
            this, this, PlaySpeedAdapter(
                this, PlaySpeedSetting.configurables, mPresenter?.getPlaySpeed()
            )
        )

        // Runs last, after the layout and controller views exist, because each listed id is looked
        // up with a non-null assertion.
        focusOff()
    }

    /**
     * Wraps the base insets listener and passes each layout only the left and right system-bar
     * insets as a guideline, with top and bottom set to zero. The insets then go on to the base
     * listener unchanged.
     */
    override fun createInsetsListener(): InsetsApplier {
        val listener: InsetsApplier = super.createInsetsListener()
        return object : InsetsApplier {
            override fun onApply(view: View, insets: WindowInsetsCompat, config: WindowInsetsConfig): WindowInsetsCompat {
                val systemBarInsets: Insets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                val guidelineRect = Rect(systemBarInsets.left, 0, systemBarInsets.right, 0)
                mNextRecommendLayout?.setRecommendNextContentViewGuideline(guidelineRect)
                mNoNextRecommendLayout?.setRecommendNextContentViewGuideline(guidelineRect)
                return listener.onApply(view, insets, config)
            }
        }
    }

    /**
     * Edge-to-edge drawing is used only on Android 15 or later, in full-window landscape; every
     * other case gets the standard configuration.
     */
    override fun defineWindowInsetsConfig(): WindowInsetsConfig {
        if (Android15Check.isAndroid15OrLater() && !isMultiWindow() && !ContextUtils.isPortraitWindow(this)) {
            return WindowInsetsConfig.edgeToEdge()
        }
        return WindowInsetsConfig.standard()
    }

    /**
     * Pairs with onTouchEndInControlArea: the switcher is toggled with false when a touch starts
     * in the control area and with true when it ends.
     */
    override fun onTouchBeganInControlArea() {
        controlAreaDisplaySwitcher?.toggle(false)
    }

    override fun onTouchEndInControlArea() {
        controlAreaDisplaySwitcher?.toggle(true)
    }

    /**
     * Makes every listed control non-focusable, so no button holds key focus; the directional,
     * Enter and Space keys then reach onKeyDown. Each id must exist in the layout, or the non-null
     * assertion throws.
     */
    private fun focusOff() {
        // フォーカス制御
        val views = intArrayOf(
            R.id.close,
            R.id.settings,
            R.id.prev,
            R.id.rew,
            R.id.pause,
            R.id.ffwd,
            R.id.next,
            R.id.favorite,
            R.id.twitter,
            R.id.fast_playback,
            R.id.ic_fullscreen,
            R.id.title,
            R.id.time_current,
            R.id.time,
            R.id.media_controller_progress,
            R.id.media_route_button
        );

        for (id in views) {
            findViewById<View>(id)!!.isFocusable = false
        }
    }

    /**
     * Same exit as playerBackPressed, plus a log line. A streaming session first brings the
     * launcher task forward and opens StoreActivity with the presenter's review flag; in every
     * case the presenter then finishes the activity.
     */
    override fun didSelectPlayerClose() {
        Log.v("レコメンドから、プレーヤーを閉じるが押された")
        if (isStreaming()) {
            navigateToLauncherTask();

            val intent = Intent(this, StoreActivity::class.java)
            intent.putExtra("canStoreReviewFlag", mPresenter?.getStoreReviewFlagToStr())
            startActivity(intent)
        }
        mPresenter?.finishActivity()
    }

    override fun playerBackPressed() {
        if (isStreaming()) {
            navigateToLauncherTask()

            val intent = Intent(this, StoreActivity::class.java)
            intent.putExtra("canStoreReviewFlag", mPresenter?.getStoreReviewFlagToStr())
            startActivity(intent)
        }
        mPresenter?.finishActivity()
    }

    /**
     * Disables the info button before requesting the next episode, the same way the next button
     * and the auto-skip next-episode action do.
     */
    override fun didSelectNextContent() {
        Log.v("レコメンドから、次話コンテンツが押された")
        mMediaController?.setDisplayInfoButtonEnable(false)
        mPresenter?.startNext(true)
    }

    /**
     * The recommendation and both related-book selections all leave through moveToURL with the
     * item's jumpUrl.
     */
    override fun didSelectRecommended(selectRecommendInfo: SelectedRecommendInfo) {
        Log.v("レコメンドから、あなたにおすすめの作品が押された")
        moveToURL(selectRecommendInfo.jumpUrl)
    }

    override fun didSelectRelatedBookSeries(selectRecommendInfo: SelectedRecommendInfo) {
        Log.v("レコメンドから、関連コミックの作品が押された")
        moveToURL(selectRecommendInfo.jumpUrl)
    }

    override fun didSelectRelatedBookVolume(selectRecommendInfo: SelectedRecommendInfo) {
        Log.v("レコメンドから、関連コミックのコンテンツが押された")
        moveToURL(selectRecommendInfo.jumpUrl)
    }

    override fun didSelectRecommendClose() {
        Log.v("レコメンドから、レコメンドを閉じるが押された")
        hideRecommend()
    }

    /**
     * A notification-started play drops a pending setting or C1-2001 dialog, so onResume does not
     * reopen it over the new content. Pending general errors are kept.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        mInPause = false

        val dialogParam: DialogParams? = mDialogParam

        val notifyPlay: Boolean = intent.hasExtra("notify_play")
        val showAlert: Boolean = dialogParam != null &&
                (TAG_DIALOG_SETTING == dialogParam.tag
                        || TAG_DIALOG_C1_2001 == dialogParam.tag)

        // 通知による再生の場合はダイアログのパラメーターを初期化
        if (notifyPlay && showAlert) {
            mDialogParam = null
        }

        mPresenter?.onNewIntent(intent)
    }

    /**
     * Goes ahead when the button was tapped, or when entry is allowed and playback is running. For
     * example, an untapped leave while paused returns at once, and a tapped leave while paused
     * still tries to enter.
     */
    private fun startPictureInPicture() {
        if (!mTappedPictureInPictureButton && !(canStartPictureInPicture() && isPlaying())) {
            return
        }

        // Controls are hidden and a visible auto-skip button is handled before the window shrinks,
        // so neither appears in the picture-in-picture window.
        controlAreaDisplaySwitcher?.forceHideControlView()

        if (mAutoSkipControllerView?.isAutoSkipButtonShown()==true) {
            mAutoSkipControllerView?.handleHideAndManualSkipChange()
        }

        val builder: PictureInPictureParams.Builder = PictureInPictureParams.Builder()
        // The video's on-screen rectangle is given as the source hint, so the system can animate
        // from that area into the small window.
        val sourceRectHint: Rect = Rect()
        (findViewById<View>(R.id.video) as VideoView).getGlobalVisibleRect(sourceRectHint)
        builder.setSourceRectHint(sourceRectHint)
        // Automatic entry is turned off on Android S and later, so entry happens only through the
        // explicit call below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setAutoEnterEnabled(false)
        }
        // State code 0 is passed here, so the first set of actions always includes the pause
        // button; updatePictureInPictureActions replaces it later.
        builder.setActions(makePictureInPictureActions(0))
        mPictureInPictureParamsBuilder = builder
        // A failure to enter is always reported to analytics; the toast appears only when the user
        // tapped the button, not when they just left the app.
        try {
            enterPictureInPictureMode(builder.build())
        } catch (e: Exception) {
            val errorMessage = ErrorMessage(
                ErrorDomain.PlayerError,
                ErrorCategory.EnvironmentError,
                ErrorReason.PiPUnsupported,
                R.string.toast_pip_unsupported_message
            )
            if (mTappedPictureInPictureButton) {
                showToast(errorMessage.message())
            }
            mPresenter?.sendFAAlertErrorPiPUnSupported()
        } finally {
            mTappedPictureInPictureButton = false
        }

    }

    /**
     * Every condition must hold: the picture-in-picture app op allowed, the system feature
     * present, the presenter not blacklisting picture-in-picture, background playback enabled, and
     * no multi-window or picture-in-picture mode already. A null AppOpsManager or a null presenter
     * makes the result false.
     */
    override fun canStartPictureInPicture(): Boolean {
        val appOpsManager = getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager
        val mode: Int? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            appOpsManager?.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                android.os.Process.myUid(),
                packageName
            )
        } else {
            appOpsManager?.checkOpNoThrow(
                AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                android.os.Process.myUid(),
                packageName
            )
        }
        val isAllowed = mode == AppOpsManager.MODE_ALLOWED
        val hasFeature = packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
        return isAllowed && hasFeature
                && mPresenter?.isPIPBlackList() == false
                && mPresenter?.isBGPlayback() == true
                && !isInMultiWindowMode()
                && !playerIsInPictureInPictureMode()
    }

    /**
     * A null presenter counts as not in background, so the result then depends only on
     * picture-in-picture mode.
     */
    override fun canStartMonitoring(): Boolean {
        return mPresenter?.isInBackground() != true && !playerIsInPictureInPictureMode()
    }

    /**
     * Opens StoreActivity with the url extra after bringing the launcher task forward, then
     * finishes through the presenter; a null url is passed as it is.
     */
    private fun moveToURL(url: String?) {
        this.navigateToLauncherTask()
        val intent = Intent(this, StoreActivity::class.java)
        intent.putExtra("url", url)
        startActivity(intent)
        mPresenter?.finishActivity()
    }

    /**
     * Both visibilities are read before hiding, so the player screen-view event is sent only when
     * a recommendation layout was actually showing. Unlike finishRecommend, this leaves the
     * title's clickability unchanged.
     */
    private fun hideRecommend() {
        val oldIsShowingNoNextRecommend = isShowingNoNextRecommend()
        val oldIsShowingNextRecommend = isShowingNextRecommend()

        showControlBaseView()
        mNextRecommendLayout?.setVisibility(View.GONE)
        mNoNextRecommendLayout?.setVisibility(View.GONE)

        if (oldIsShowingNoNextRecommend || oldIsShowingNextRecommend) {
            mPresenter?.sendFAScreenViewPlayer()
        }
    }

    /**
     * Safe to call more than once: each part runs only when its field is set and then clears it.
     * It is called on leaving picture-in-picture and from onDestroy. Minutes use integer division,
     * so 179999 ms gives 179 seconds and then 2 minutes.
     */
    private fun pictureInPictureFinished() {
        mPictureInPictureReceiver?.let {
            this.unregisterReceiver(it)
            mPictureInPictureReceiver = null
        }
        mPlayPictureInPictureStartTime?.let {
            val currentTime = Date().time
            val minutes = ((currentTime - it) / 1000 / 60).toInt()
            mPresenter?.sendFAPictureInPicturePlayFinish(minutes)

            mPlayPictureInPictureStartTime = null
        }
    }

    /**
     * Records params as the current dialog before the first branch, so even a toast leaves them
     * pending for onResume to show again. Setting and C1-2001 dialogs are skipped while an error
     * dialog is showing. General errors become toasts while paused, and otherwise replace any open
     * dialog.
     */
    private fun showDialog(params: DialogParams) {
        mSpeedList?.dismissPlaySpeedList(this)

        Log.v("showDialog")
        mDialogParam = params
        if (!isShowingErrorDialog() && TAG_DIALOG_SETTING == params.tag) {
            createSettingDialog(
                params.isLocal,
                params.isPause,
                params.qualitySetting,
                params.fastforwardSeekTimeSetting,
                params.rewindSeekTimeSetting)
        } else if (!isShowingErrorDialog() && TAG_DIALOG_C1_2001 == params.tag) {
            Log.v("show C1-2001 Dialog")
            showC12001ErrorDialog(
                params.titleId,
                params.msgId,
                params.msg,
                params.code
            )
        } else if (mInPause) {
            Log.v("show toast. tag=" + params.tag)
            // A toastMsgId of 0 falls back to msgId, and a null toastMsg falls back to msg; code
            // fills the string's format argument when the text comes from a resource.
            showToast(
                if (params.toastMsgId == 0) params.msgId else params.toastMsgId,
                params.toastMsg ?: params.msg,
                params.code
            )
        } else {
            Log.v("show dialog. tag=" + params.tag + ", code=" + params.code)
            // Dismissal goes through runOnUiThread, as does createErrorDialog, so the old dialog
            // is dismissed before mDialog points at the new one.
            val dialog: Dialog? = mDialog
            if (dialog != null && dialog.isShowing()) {
                runOnUiThread {
                    dialog.dismiss()
                }
            }
            createErrorDialog(
                params.titleId,
                params.msgId,
                params.msg,
                params.code
            )
        }
    }

    override fun endShowPartially() {
        controlAreaDisplaySwitcher?.endShowPartially()
    }

    override fun startShowPartially() {
        controlAreaDisplaySwitcher?.startShowPartially()
    }

    override fun clearAutoSkipView() {
        mAutoSkipControllerView?.clearAutoSkipView()
    }

    /**
     * Any open speed popup is closed first, so it does not cover the auto-skip button.
     */
    override fun enteredAutoSkipChapter(autoSkipInfo: AutoSkipInfo) {
        mSpeedList?.dismissPlaySpeedList(this)
        mAutoSkipControllerView?.enteredAutoSkipChapter(autoSkipInfo)
    }

    override fun enteredForceSkipChapter(autoSkipInfo: AutoSkipInfo) {
        mAutoSkipControllerView?.enteredForceSkipChapter(autoSkipInfo)
    }

    override fun exitCurrentAutoSkipChapter() {
        mAutoSkipControllerView?.exitCurrentAutoSkipChapter()
    }

    override fun changedManualSkip(index: Int) {
        mPresenter?.changedManualSkip(index)
    }

    /**
     * The chapter index is not used; this takes the same path as the next button.
     */
    override fun skipToNextEpisode(index: Int) {
        mMediaController?.setDisplayInfoButtonEnable(false)
        mPresenter?.startNext(true)
    }

    /**
     * Seeks to the chapter end and then tells the presenter that this chapter no longer needs
     * skipping.
     */
    override fun skipToChapterEnd(index: Int, position: Int) {
        seekTo(position)
        mPresenter?.changedSkipUnnecessary(index)
    }

    override fun skipToTermination(index: Int) {
        mPresenter?.completePlayback()
    }

    /**
     * Auto-skip is offered only when all of these hold: auto-skip mode is on, touch exploration is
     * off, the slider is not being dragged, no double-tap skip is running, the player is in the
     * foreground and not in picture-in-picture, and the setting dialog is not showing. chapterName
     * and index do not affect the result.
     */
    override fun isAutoSkipAvailable(chapterName: String?, index: Int): Boolean {
        if (mPresenter?.isAutoSkipMode() != true) {
            return false
        }
        val manager = getSystemService(ACCESSIBILITY_SERVICE) as AccessibilityManager
        if (manager.isTouchExplorationEnabled) {
            return false
        }
        if (mMediaController?.isSliderDragging() != true) {
            if (mMediaController?.isSkippingByDoubleTap() != true) {
                if (mPresenter?.isInBackground() != true && !playerIsInPictureInPictureMode()) {
                    return !isShowSettingDialog()
                }
            }
        }
        return false
    }

    override fun isAutoSkipButtonShown(): Boolean {
        return mAutoSkipControllerView?.isAutoSkipButtonShown() ?: false
    }

    /**
     * Reports not ready while the media controller is showing, and otherwise mirrors isPlaying.
     */
    override fun isAutoSkipReady(): Boolean {
        if (mMediaController?.isShowing() == true) {
            return false
        }
        return isPlaying()
    }

    override fun isCountdownInProgress(): Boolean {
        return mAutoSkipControllerView?.isCountdownInProgress() ?: false
    }

    override fun isEqualCurrentAutoSkipChapter(index: Int): Boolean {
        return mAutoSkipControllerView?.isEqualCurrentAutoSkipChapter(index) ?: false
    }

    /**
     * Toggles only while an auto-skip button is shown, so the button follows the control area
     * without being created here.
     */
    override fun toggleSkipButtonVisibilityWithControlArea() {
        if (mAutoSkipControllerView?.isAutoSkipButtonShown() == true) {
            mAutoSkipControllerView?.toggleSkipButtonVisibilityWithControlArea()
        }
    }

    override fun onSeekComplete() {
        mMediaController?.OnSeekComplete();
    }

    /**
     * The dialog description that is saved and restored. writeToParcel and createFromParcel must
     * keep the same field order. Each nullable setting is written as a 0 or 1 marker followed by
     * its data only when the marker is 1.
     */
    class DialogParams(
        var tag: String? = null ,
        var titleId: Int = 0,
        var msgId: Int = 0,
        var toastMsgId: Int = 0,
        var code: String? = null,
        var msg: String? = null,
        var toastMsg: String? = null,
        var isLocal: Boolean = false,
        var isPause: Boolean = false,
        var defaultPlay: Int = 0,
        var qualitySetting: QualitySetting? = null,
        var fastforwardSeekTimeSetting: SeekTimeSetting? = null,
        var rewindSeekTimeSetting: SeekTimeSetting? = null
    ) : Parcelable {

        override fun describeContents(): Int = 0
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(tag)
            parcel.writeInt(titleId)
            parcel.writeInt(msgId)
            parcel.writeInt(toastMsgId)
            parcel.writeString(code)
            parcel.writeString(msg)
            parcel.writeString(toastMsg)
            // Booleans are written as 1 or 0, and createFromParcel reads any non-zero value as
            // true.
            parcel.writeInt(if (isLocal) 1 else 0)
            parcel.writeInt(if (isPause) 1 else 0)
            parcel.writeInt(defaultPlay)
            if (qualitySetting == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                qualitySetting?.writeToParcel(parcel, flags)
            }
            if (fastforwardSeekTimeSetting == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                fastforwardSeekTimeSetting?.writeToParcel(parcel, flags)
            }
            if (rewindSeekTimeSetting == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                rewindSeekTimeSetting?.writeToParcel(parcel, flags)
            }
        }

        /**
         * Naming the companion CREATOR exposes the static CREATOR field that the Parcelable
         * framework looks up.
         */
        companion object CREATOR : Parcelable.Creator<DialogParams> {
            /**
             * The named arguments are evaluated in order, so each read takes the next value in
             * exactly the order writeToParcel wrote them.
             */
            override fun createFromParcel(parcel: Parcel): DialogParams {
                return DialogParams(
                    tag = parcel.readString(),
                    titleId = parcel.readInt(),
                    msgId = parcel.readInt(),
                    toastMsgId = parcel.readInt(),
                    code = parcel.readString(),
                    msg = parcel.readString(),
                    toastMsg = parcel.readString(),
                    isLocal = parcel.readInt() != 0,
                    isPause = parcel.readInt() != 0,
                    defaultPlay = parcel.readInt(),
                    qualitySetting = if (parcel.readInt() == 0) null else QualitySetting.CREATOR.createFromParcel(parcel),
                    fastforwardSeekTimeSetting = if (parcel.readInt() == 0) null else SeekTimeSetting.CREATOR.createFromParcel(parcel),
                    rewindSeekTimeSetting = if (parcel.readInt() == 0) null else SeekTimeSetting.CREATOR.createFromParcel(parcel)
                )
            }

            override fun newArray(size: Int): Array<DialogParams?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Allows the screen to turn off while the dialog is up, and stores the shown dialog as mDialog
     * so later checks and resizing can find it.
     */
    private fun showC12001ErrorDialog(
        titleId: Int,
        msgId: Int,
        msg: String?,
        code: String?,
    ) {
        runOnUiThread {
            setKeepScreen(false) // スクリーンオフを許可
            mDialog = C12001Dialog(this).show(titleId, msgId, msg, code)
        }
    }

    /**
     * Does nothing while any dialog is showing. Otherwise it pauses playback and builds the
     * dialog, passing !isLocal and the current content quality. The callback carries isPause, so
     * cancelling resumes only playback that was running before the dialog opened.
     */
    private fun createSettingDialog(
        isLocal: Boolean,
        isPause: Boolean,
        qualitySetting: QualitySetting?,
        fastforwardSeekTimeSetting: SeekTimeSetting?,
        rewindSeekTimeSetting: SeekTimeSetting?) {

        val dialog: Dialog? = mDialog
        val dialogShowing = dialog?.isShowing() ?: false

        if (!(dialog != null && dialogShowing)) {
            mMediaController?.pause()
            mDialog = SettingDialog(this, !isLocal, mPresenter?.getContentQuality()).create(qualitySetting, fastforwardSeekTimeSetting, rewindSeekTimeSetting, SettingDialogCallback(isPause, this))
        }
    }

    /**
     * Stores whatever the presenter hands in, with an unchecked cast; an argument that is null or
     * not a PlayerPresenter throws here.
     */
    override fun setPresenter(presenter: Any?) {
        mPresenter = presenter as PlayerPresenter
    }

    /**
     * For example, buffering with state code 5 shows only the spinner. Buffering with any other
     * code changes nothing visible. Ending buffering with code -1, 5, 6, 7 or 8 hides both the
     * spinner and its text, and other codes leave them as they are.
     */
    override fun onBufferingChanged(buffering: Boolean, stateCode: Int) {
        runOnUiThread {
            mIsBuffering = buffering
            if (buffering) {
                if (stateCode == 5) {
                    mProgress?.visibility = View.VISIBLE
                    mProgressText?.visibility = View.GONE
                }
            } else {
                if (stateCode == -1 || stateCode == 5 || stateCode == 6 || stateCode == 7 || stateCode == 8) {
                    mProgress?.setVisibility(View.GONE)
                    mProgressText?.setVisibility(View.GONE)
                }
            }
        }
    }

    /**
     * State code 5 closes any recommendation layout and sets the keep-screen-on flag again, after
     * a dialog may have cleared it. Codes 7 and 8 reset the buffering flag.
     */
    override fun onChangeState(stateCode: Int, content: ContentRecord) {
        mMediaController?.setPIPButtonEnabled()
        updateAutoSkipState()
        updateProgress(stateCode)
        if (stateCode == 5) {
            finishRecommend()
            setKeepScreen(true)
        }
        if (stateCode == 7 || stateCode == 8) {
            mIsBuffering = false
        }
    }

    /**
     * Maps each state code to the spinner, the text and the control-button visibility. For
     * example, codes 0, 2, 3 and 4 show the playing text with the buttons invisible; code 1 shows
     * the license text; codes 5 and 7 bring the buttons back. Any code not listed hides the
     * spinner and shows the buttons.
     */
    private fun updateProgress(stateCode: Int) {
        runOnUiThread {
            mSeekBarDelayHandler.removeCallbacksAndMessages(null)
            when (stateCode) {
                0, 2, 3, 4 -> {
                    mProgressText?.setText(R.string.progress_playing)
                    mProgress?.visibility = View.VISIBLE
                    mProgressText?.visibility = View.VISIBLE
                    controlAreaDisplaySwitcher?.setControlButtonHiddenOrDisplay(View.INVISIBLE)
                }
                1 -> {
                    mProgressText?.setText(R.string.progress_license)
                    mProgress?.visibility = View.VISIBLE
                    mProgressText?.visibility = View.VISIBLE
                    controlAreaDisplaySwitcher?.setControlButtonHiddenOrDisplay(View.INVISIBLE)
                }
                5 -> {
                    if (mIsBuffering) {
                        mProgress?.visibility = View.VISIBLE
                        mProgressText?.visibility = View.GONE
                    } else {
                        mProgress?.visibility = View.GONE
                        mProgressText?.visibility = View.GONE
                    }
                    controlAreaDisplaySwitcher?.setControlButtonHiddenOrDisplay(View.VISIBLE)
                }
                7 -> {
                    controlAreaDisplaySwitcher?.setControlButtonHiddenOrDisplay(View.VISIBLE)
                    mProgress?.visibility = View.GONE
                    mProgressText?.visibility = View.GONE
                }
                // Code 9 shows the playing text only after SEEKBAR_DELAY_TIME milliseconds; any
                // state that arrives within that time clears the pending runnable first.
                9 -> {
                    // 少し遅らせてから再生中の表示にする
                    mSeekBarDelayHandler.postDelayed({
                        mProgressText?.setText(R.string.progress_playing)
                        mProgress?.visibility = View.VISIBLE
                        mProgressText?.visibility = View.VISIBLE
                        controlAreaDisplaySwitcher?.setControlButtonHiddenOrDisplay(View.INVISIBLE)
                    }, SEEKBAR_DELAY_TIME.toLong())
                }
                else -> {
                    mProgress?.visibility = View.GONE
                    mProgressText?.visibility = View.GONE
                    controlAreaDisplaySwitcher?.setControlButtonHiddenOrDisplay(View.VISIBLE)
                }
            }
        }
    }

    /**
     * The cast router, the controller and the presenter are started in that order, after
     * super.onStart.
     */
    override fun onStart() {
        super.onStart()

        mCastMediaRouter?.onStart()
        mMediaController?.onStart()
        mPresenter?.onStart()
    }

    /**
     * This method and setExternalProgress swap the views that buffering and state updates act on,
     * between the layout's own spinner and ones supplied by the caller.
     */
    override fun setInternalProgress() {
        mProgress = findViewById<View>(R.id.progressBar) as ProgressBar
        mProgressText = findViewById<View>(R.id.textView_progress_title) as TextView
    }

    override fun setExternalProgress(progressBar: ProgressBar, message: TextView) {
        mProgress = progressBar
        mProgressText = message
    }

    /**
     * The pause flag is cleared before the pending dialog is shown again, so a general error comes
     * back as a dialog rather than a toast. mCurrentOrientation is reset so the sensor listener
     * seeds itself again.
     */
    override fun onResume() {
        super.onResume()

        mInPause = false // backgroundから戻ってきたときに表示するダイアログがあれば表示する
        val dialogParam = mDialogParam
        if (dialogParam != null) {
            showDialog(dialogParam)
        }

        mPresenter?.onResume()
        mOrientationEventListener?.enable()
        mCurrentOrientation = -1
    }

    /**
     * If the calculator measures the filled Bundle at more than 409600, everything is cleared, so
     * nothing is restored later, and the presenter is told to finish.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mPresenter?.onSaveInstanceState(outState)
        outState.putParcelable(EXTRA_DIALOG_PARAMS, mDialogParam)

        val calculator: BundleSizeCalculator = BundleSizeCalculator()
        val bundleSize: Long = calculator.calculate(outState)
        // 保存内容が大きすぎる場合は破棄する
        if (bundleSize > 409600L) {
            outState.clear()
            // 画面を終了
            mPresenter?.finishActivity()
        }
    }

    /**
     * The window is dismissed but mDialogParam is kept, so onResume rebuilds the same dialog.
     * mReFixPlayerOrientation makes the next restart or configuration change apply the stored
     * orientation again.
     */
    override fun onPause() {
        super.onPause()
        mInPause = true // バックグラウンド中はダイアログ表示しない(C1-2001以外)

        mDialog?.let {
            if (it.isShowing()) {
                it.dismiss()
                mDialog = null
            }
        }
        mSpeedList?.dismissPlaySpeedList(this)
        mPresenter?.onPause()
        mOrientationEventListener?.disable()

        // 設定反映用フラグ
        mReFixPlayerOrientation = true
    }

    /**
     * Clears the pending dialog and runs pictureInPictureFinished, which unregisters a receiver
     * that is still registered and reports the picture-in-picture time that is still open.
     */
    override fun onDestroy() {
        super.onDestroy()
        controlAreaDisplaySwitcher?.cancelSchedule()
        mPresenter?.onDestroy()
        mDialogParam = null
        pictureInPictureFinished()
    }

    /**
     * Applies the stored orientation again only on the first configuration change after a pause,
     * then updates the system bars, the controls and the recommendation guidelines for the new
     * size.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (mReFixPlayerOrientation) {
            fixPlayerOrientation()
            mReFixPlayerOrientation = false
        }
        onOrientationChanged()
        val padding: Rect = getDeviceAreaPadding()
        mNextRecommendLayout?.setGuideline(padding)
        mNoNextRecommendLayout?.setGuideline(padding)
        mNextRecommendLayout?.configurationChanged()
        mNoNextRecommendLayout?.configurationChanged()
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // 未使用イベントメソッド
    }

    /**
     * Auto-hide is cancelled while the thumb is dragged, then started again on release together
     * with the seek analytics event.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar) {
        controlAreaDisplaySwitcher?.cancelSchedule()
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        controlAreaDisplaySwitcher?.showWithHideAfterDelay()
        mPresenter?.sendFASeek()
    }

    /**
     * True only when a dialog is showing and the pending tag is the setting tag.
     */
    private fun isShowSettingDialog(): Boolean {
        if (mDialog == null) return false
        return (mDialog!!.isShowing()
                && TAG_DIALOG_SETTING == mDialogParam?.tag)
    }

    /**
     * Any showing dialog whose tag is neither setting nor C1-2001 counts as an error dialog, and
     * that includes a null tag.
     */
    override fun isShowingErrorDialog(): Boolean {
        return (mDialog != null
                && mDialog!!.isShowing()
                && (TAG_DIALOG_SETTING != mDialogParam?.tag
                && TAG_DIALOG_C1_2001 != mDialogParam?.tag
                ))
    }

    /**
     * This method and the playback forwards that follow return false or 0 when no presenter is
     * assigned, so the controller sees an idle player.
     */
    override fun isPlaying(): Boolean {
        return mPresenter?.isPlaying() ?: false
    }

    override fun start() {
        mPresenter?.start();
    }

    override fun pause() {
        mPresenter?.pause()
    }

    override fun getDuration(): Int {
        return mPresenter?.getDuration() ?: 0
    }

    override fun getCurrentPosition(): Int {
        return mPresenter?.getCurrentPosition() ?: 0
    }

    override fun seekTo(pos: Int) {
        mPresenter?.seekTo(pos)
    }

    override fun isInPlaybackState(): Boolean {
        return mPresenter?.isInPlaybackState() ?: false
    }

    /**
     * Only the setting's position is passed on; the controller picks the icon from it on the UI
     * thread.
     */
    override fun setFastForwardButtonImageResource(seekTime: SeekTimeSettingDefinition) {
        runOnUiThread {
            mMediaController?.setFastForwardButtonImageResource(seekTime.position)
        }
    }

    override fun setRewindButtonImageResource(seekTime: SeekTimeSettingDefinition) {
        runOnUiThread {
            mMediaController?.setRewindButtonImageResource(seekTime.position)
        }
    }

    /**
     * Stops the cast router before super.onStop and the presenter after it, then handles a visible
     * auto-skip button so it is not left showing in the background.
     */
    override fun onStop() {
        mCastMediaRouter?.onStop()
        super.onStop()
        mMediaController?.onStop()
        mPresenter?.onStop()

        val autoSkipControllerView = mAutoSkipControllerView

        if (autoSkipControllerView != null && autoSkipControllerView.isAutoSkipButtonShown()) {
            mAutoSkipControllerView?.handleHideAndManualSkipChange()
        }
    }

    override fun preStart() {
        onOrientationChanged()
    }

    override fun cancelSeek() {
        mPresenter?.cancelSeek()
    }

    override fun canceledAutoSkip(index: Int) {
        mPresenter?.changedSkipUnnecessary(index)
    }

    override fun setIsSkippingByNonDoubleTap(isSkipping: Boolean) {
        mMediaController?.setIsSkippingByNonDoubleTap(isSkipping);
    }

    override fun isSkippingByDoubleTap(): Boolean {
        return (mMediaController?.isSkippingByDoubleTap() == true)
    }

    override fun setProgressByControlEvent(position: Int) {
        mMediaController?.setProgressByControlEvent(position)
    }

    /**
     * Null text only produces an error toast. Otherwise the blocker is released and a browser view
     * is opened on the tweet-intent web address with the URL-encoded text as its query.
     */
    override fun transitionToTwitter(text: String?) {
        if (text == null) {
            val errorMessage = ErrorMessage(
                ErrorDomain.PlayerError,
                ErrorCategory.XPostFailureError,
                ErrorReason.NetworkError,
                R.string.toast_message_error_not_found
            )
            showToast(errorMessage.message())
        } else {
            mTwitterBlocker.unBlock()
            runOnUiThread {
                val transitionUrl =
                    String.format("https://twitter.com/intent/tweet?text=%s", encodeCallText(text))
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(transitionUrl))
                startActivity(intent)
            }
        }
    }

    /**
     * Acts only when the app has more than one task and this activity is resumed. It then brings
     * forward the first task whose base intent has the launcher category; a task with a null base
     * intent would throw on the non-null assertion.
     */
    override fun navigateToLauncherTask() {
        val manager: ActivityManager =
            baseContext.getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val appTasks = manager.appTasks
        if (appTasks.size > 1 && isPlayerFront()) {
            for (task in appTasks) {
                val categories: Set<String>? =
                    task.taskInfo.baseIntent!!.getCategories()
                if (categories != null && categories.contains(Intent.CATEGORY_LAUNCHER)) {
                    task.moveToFront()
                    return
                }
            }
        }
    }


    /**
     * Only constructs the presenter and does not keep the result; mPresenter is assigned only
     * through setPresenter.
     */
    private fun initPresenter() {
        PlayerPresenter(this, this)
    }

    /**
     * Form-URL-encodes with UTF-8, so "a b&c" becomes "a+b%26c"; if encoding throws, it logs a
     * warning and returns an empty string.
     */
    private fun encodeCallText(callText: String): String {
        return try {
            URLEncoder.encode(callText, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            val errorText = "failed to encode.:"
            Log.w(errorText, e)
            ""
        }
    }

    /**
     * The view type starts at 3 and changes only when recommendations are valid. A null content id
     * with completed playback gives 2, and a null title id then subtracts 2. For example: valid,
     * content id null, completed and title id null gives 0; a content id present and title id null
     * gives 1.
     */
    override fun updatePlaybackControls(
        playbackStateCode: Int,
        isRecommendValid: Boolean,
        currentContentId: String?,
        currentTitleId: String?
    ) {
        runOnUiThread {
            var type = 3
            if (isRecommendValid) {
                if (currentContentId == null) {
                    if (isCompleted()) {
                        type = 2
                    }
                }
                if (currentTitleId == null) {
                    type -= 2
                }
            }
            mMediaController?.updateView(playbackStateCode, type)
        }
    }

    /**
     * Runs only while in picture-in-picture and after startPictureInPicture kept a builder; the
     * actions are rebuilt for the new state code and applied at once.
     */
    override fun updatePictureInPictureActions(playbackStateCode: Int) {
        if (!playerIsInPictureInPictureMode()) return

        val builder = mPictureInPictureParamsBuilder ?: return

        builder.setActions(makePictureInPictureActions(playbackStateCode))
        setPictureInPictureParams(builder.build())
    }

    /**
     * The same title goes to the controller and to both recommendation layouts, so each shows the
     * current episode.
     */
    override fun setTitle(title: String?) {
        mMediaController?.setTitle(title)
        mNextRecommendLayout?.setTitle(this, title)
        mNoNextRecommendLayout?.setTitle(this, title)
    }

    /**
     * 再生制御（Pause or Play）認可用の参照メソッド
     */
    override fun isError(): Boolean {
        return mPresenter?.isError()?: false;
    }

    override fun finishedSeekOperation() {
        mMediaController?.finishedSeekOperation();
    }

    override fun isSeeking(): Boolean {
        return mPresenter?.isSeeking()?: false;
    }

    override fun isCompleted(): Boolean {
        return mPresenter?.isCompleted() ?: false
    }

    override fun isStopped(): Boolean {
        return mPresenter?.isStopped() ?: false
    }

    override fun isPause(): Boolean {
        return mPresenter?.isPause() ?: false
    }

    override fun isPrepared(): Boolean {
        return mPresenter?.isPrepared() ?: false
    }

    override fun isMultiWindow(): Boolean {
        return isInMultiWindowMode()
    }

    fun isStreaming(): Boolean {
        return mPresenter?.isStreaming() ?: false
    }

    /**
     * Shows the overlay view and hides it again after 500 milliseconds; both steps look the view
     * up again, so it must exist in the layout.
     */
    override fun refresh() {
        findViewById<View>(R.id.video_overlay_view)!!.setVisibility(View.VISIBLE)
        Handler(mainLooper).postDelayed({
            findViewById<View>(R.id.video_overlay_view)!!.setVisibility(View.GONE)
        }, 500L)
    }

    /**
     * This method and the three seek getters after it pass the presenter's value through, or
     * return 0 without a presenter.
     */
    override fun seekForward(): Int {
        return mPresenter?.seekForward()?: 0;
    }

    override fun getFastForwardSeekTime(): Int {
        return mPresenter?.getFastForwardSeekTime()?: 0;
    }

    override fun seekRewind(): Int {
        return mPresenter?.seekRewind()?: 0;
    }

    override fun getRewindSeekTime(): Int {
        return mPresenter?.getRewindSeekTime()?: 0;
    }


    override fun onBufferingUpdate(percent: Int) {
        mMediaController?.onBufferingUpdate(percent)
    }

    override fun onCastStateChanged(state: Int) {
        mMediaController?.showCastButton(state)
    }

    /**
     * Releases the favorite blocker, then shows the display info on success or an error toast on
     * failure.
     */
    override fun changeFavorite(isFavorite: Boolean) {
        mFavoriteBlocker.unBlock()
        if (isFavorite) {
            showDisplayInfo()
        } else {
            val errorMessage = ErrorMessage(
                ErrorDomain.PlayerError,
                ErrorCategory.FavoriteError,
                ErrorReason.FavoriteError,
                R.string.toast_favorite_error
            )
            showToast(errorMessage.message())
        }
    }

    override fun setCastValid(isValid: Boolean, stateCode: Int) {
        mMediaController?.enableCast(isValid, stateCode)
    }

    override fun needsSeekTop(): Boolean {
        return mPresenter?.needsSeekTop()?: false
    }

    override fun getPlaySpeed(): PlaySpeedSettingDefinition? {
        return mPresenter?.getPlaySpeed()
    }

    override fun dismissPlaySpeedList() {
        mSpeedList?.dismissPlaySpeedList(this)
    }

    override fun onClickButtonInControlArea() {
        controlAreaDisplaySwitcher?.showWithHideAfterDelay()
    }

    /**
     * The keep-screen-on flag is cleared when a dialog is shown and set again in onCreate and when
     * onChangeState receives code 5.
     */
    override fun setKeepScreen(flag: Boolean) {
        val window = window
        if (flag) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    override fun hideControlArea() {
        controlAreaDisplaySwitcher?.hideAfterDelay()
    }

    /**
     * Most buttons send an analytics event and then act through the presenter. The favorite and
     * share buttons first check their blockers, and the previous and next buttons disable the info
     * button before switching episodes.
     */
    override fun onClick(v: View) {
        when (v.getId()) {
            R.id.pause -> {
                mPresenter?.sendFAClickPlay()
                mPresenter?.restart(false)
            }
            R.id.favorite -> {
                if (mFavoriteBlocker.isBlocking) {
                    return;
                }
                mPresenter?.sendFAClickFavorite()
                mPresenter?.changeFavorite()
            }
            R.id.twitter -> {
                if (mTwitterBlocker.isBlocking) {
                    return;
                }
                mPresenter?.sendFAClickTwitter()
                mPresenter?.tweet()
            }
            R.id.prev -> {
                mPresenter?.sendFAClickPrevious()
                mMediaController?.setDisplayInfoButtonEnable(false)
                mPresenter?.startNext(false)
            }
            R.id.next -> {
                mPresenter?.sendFAClickNext()
                mMediaController?.setDisplayInfoButtonEnable(false)
                mPresenter?.startNext(true)
            }
            R.id.settings -> {
                mPresenter?.sendFAClickSettings()
                mPresenter?.showSettingDialog()
            }
            // The popup is anchored to the tapped button; onSpeedSelected handles the choice.
            R.id.fast_playback -> mSpeedList?.showSpeedPopup(v, this)
            // Records the tap and opens the home screen. Leaving this way reaches
            // startPictureInPicture through onUserLeaveHint, where the recorded tap lets entry go
            // ahead.
            R.id.start_pip -> {
                mPresenter?.sendFAClickPIP()
                mTappedPictureInPictureButton = true
                showHomeActivityForStartPictureInPicture()
            }
            // Requests the opposite sensor orientation from the current window; the orientation
            // listener can later release this lock back to SCREEN_ORIENTATION_USER.
            R.id.ic_fullscreen -> {
                if (ContextUtils.isPortraitWindow(this)) {
                    mPresenter?.sendFAClickFullscreen()
                    setLandscapeScreen()
                } else {
                    mPresenter?.sendFAClickFullscreen()
                    setPortraitScreen()
                }
            }
            // The title opens the recommendations only after playback has completed; at other
            // times a title tap does nothing here.
            R.id.title -> {
                if (isCompleted()) {
                    mPresenter?.sendFAClickPlayerEndTitleSwitchRecommend("Player", "Open")
                    hideControlBaseView()
                    mPresenter?.openRecommend()
                }
            }
            R.id.seek_bar -> {
                mPresenter?.sendFASeek()
            }
            R.id.media_route_button -> {
                mPresenter?.sendFAClickCast()
            }
        }
    }

    private fun setLandscapeScreen() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
    }

    private fun setPortraitScreen() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
    }

    /**
     * The launcher task is moved forward only while this activity is resumed.
     */
    private fun isPlayerFront(): Boolean {
        return lifecycle.currentState == Lifecycle.State.RESUMED
    }

    /**
     * Brings forward the task whose base component is this class, when the app has more than one
     * task; tasks without a component are skipped.
     */
    fun navigateToPlayerTask() {
        val manager =
            baseContext.getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val appTasks = manager.appTasks
        if (appTasks.size <= 1) {
            return
        }
        for (task in appTasks) {
            val taskComponent = task.taskInfo.baseIntent.component ?: continue
            val taskClassName = taskComponent.className

            if (taskClassName != null && taskClassName == PlayerActivity::class.java.name) {
                task.moveToFront()
                break
            }
        }
    }

    /**
     * Brings the launcher task forward before finishing. On Android 15 and later it also sets a
     * custom close animation.
     */
    override fun finish() {
        navigateToLauncherTask()
        super.finish()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, 0, R.anim.slide_close_exit)
        }
    }

    fun finishActivity() {
        mPresenter?.finishActivity()
    }

    /**
     * Choosing the speed already in use does nothing. Otherwise the list, the presenter and the
     * button icon are updated, and the button icon reads the speed back from the presenter.
     */
    override fun onSpeedSelected(speed: PlaySpeedSettingDefinition) {
        if (speed == mPresenter?.getPlaySpeed()) {
            return
        }
        mSpeedList?.updateSelectedSpeed(speed)
        mPresenter?.changeFastPlayback(speed)
        mMediaController?.setFastPlaybackButtonImageResource(mPresenter?.getPlaySpeed())

        mPresenter?.sendFAClickPlaySpeed()
    }

    override fun onRestart() {
        super.onRestart()
        mPresenter?.onRestart()

        // 設定反映用フラグ
        if (mReFixPlayerOrientation) {
            fixPlayerOrientation()
            mReFixPlayerOrientation = false
        }

        controlAreaDisplaySwitcher?.showWithHideAfterDelay()
    }

    /**
     * Assigned at the end of onCreate; every earlier use is null-safe.
     */
    private var mSpeedList: PlaySpeedList? = null

    /**
     * Set in onCreate and also read by SettingDialogCallback through the activity.
     */
    var mAutoSkipControllerView: AutoSkipControllerView? = null

    /**
     * Returns a Rect with left and right set to the horizontal gap, top set to 0 and bottom set to
     * the vertical gap. For example, hardware 2400x1080 with display 2280x1080 gives Rect(120, 0,
     * 120, 0). The padding is zero in multi-window, in portrait, or when the display is larger
     * than the hardware on either axis.
     */
    fun getDeviceAreaPadding(): Rect {
        var calculatedTop = 0
        var calculatedRight = 0
        val isPortrait = ContextUtils.isPortraitWindow(this) || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        if (isInMultiWindowMode() || isPortrait) {
            return Rect(calculatedRight, 0, calculatedRight, calculatedTop)
        }

        val hardwareSize = ContextUtils.getHardwareSize(this)
        val displaySize = ContextUtils.getDisplaySize(this)

        if (hardwareSize.x < displaySize.x || hardwareSize.y < displaySize.y) {
            return Rect(calculatedRight, 0, calculatedRight, calculatedTop)
        }

        calculatedTop = if ((hardwareSize.y - displaySize.y) != 0) abs(hardwareSize.y - displaySize.y) else 0
        calculatedRight = if ((hardwareSize.x - displaySize.x) != 0) abs(hardwareSize.x - displaySize.x) else 0
        return Rect(calculatedRight, 0, calculatedRight, calculatedTop)
    }

    /**
     * Reads the system auto-rotate setting, and a missing value counts as 0, that is, off.
     */
    private fun isAutoRotateEnabled(): Boolean {
        val accelerometerRotation = Settings.System.getInt(
            getContentResolver(),
            Settings.System.ACCELEROMETER_ROTATION,
            0
        )
        return accelerometerRotation == 1;
    }

    /**
     * Pausing or stopping hides a visible auto-skip button as a manual-skip change; otherwise an
     * active seek cancels auto-skip with the seek-in-chapter reason.
     */
    private fun updateAutoSkipState() {
        if (isPause() || isStopped()) {
            if (mAutoSkipControllerView?.isAutoSkipButtonShown()==true) {
                mAutoSkipControllerView?.handleHideAndManualSkipChange()
            }
        } else if (isSeeking()) {
            mAutoSkipControllerView?.handleHideAndCanceledAutoSkip(CancelEventState(CancelEventState.CancelEventStateInt.SEEK_IN_SKIP_CHAPTER))
        }
    }

    override fun hideControlBaseView() {
        controlAreaDisplaySwitcher?.hideControlBaseView()
    }

    override fun showControlBaseView() {
        controlAreaDisplaySwitcher?.showControlBaseView()
    }

    /**
     * The gesture detector sees every event, and the controller's tap handling is skipped during
     * the short window after an orientation change. The superclass result is returned either way.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        mDetector?.onTouchEvent(event)

        if (!mDisableToggle) {
            mMediaController?.onTouch(findViewById<ViewGroup>(android.R.id.content)!!.rootView, event)
        }

        return super.onTouchEvent(event)
    }

    override fun onTrackballEvent(event: MotionEvent): Boolean {
        if (!mDisableToggle) {
            mMediaController?.onTouch(findViewById<ViewGroup>(android.R.id.content)!!.rootView, event)
        }
        return super.onTrackballEvent(event)
    }

    /**
     * Every key is reported to the key analytics handler first. Escape and Delete stop playback,
     * left and right rewind and fast-forward, and Enter and Space pause; these are consumed, and
     * all other keys fall through to the superclass.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {

        playerKeyFAEventHandler.handleKeyEvent(keyCode, "Player")

        when (keyCode) {
            KeyEvent.KEYCODE_ESCAPE, KeyEvent.KEYCODE_DEL -> {
                mPresenter?.sendFARemoteFinishPlay()
                mPresenter?.onKeyBoardControl(KeyEvent.KEYCODE_MEDIA_STOP)
                return true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                mPresenter?.onKeyBoardControl(KeyEvent.KEYCODE_MEDIA_REWIND)
                return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                mPresenter?.onKeyBoardControl(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
                return true
            }
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_SPACE -> {
                mPresenter?.onKeyBoardControl(KeyEvent.KEYCODE_MEDIA_PAUSE)
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * When the callback reports leaving multi-window but the activity still says it is in
     * multi-window, the layout update waits MULTI_WINDOW_MODE_CHANGED_DELAY_TIME milliseconds.
     * Entering multi-window is only reported to analytics here.
     */
    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: Configuration) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)
        if (!isInMultiWindowMode) {
            if (this.isInMultiWindowMode()) {
                Handler(Looper.getMainLooper()).postDelayed({
                    onOrientationChanged()
                }, MULTI_WINDOW_MODE_CHANGED_DELAY_TIME.toLong())
            } else {
                onOrientationChanged()
            }
        }

        // FireAnalytics MultiWindowModeイベント
        mPresenter?.sendFAChangeMultiWindowMode()
    }

    /**
     * Updates the bars for the current window and saves playerOrientation as 1 for portrait or
     * multi-window and 2 otherwise. That saved value is what fixPlayerOrientation applies later.
     * It then refreshes the controller, briefly blocks touches, resizes open dialogs and closes
     * the speed popup.
     */
    override fun onOrientationChanged() {
        // ChromeCastのViewを初期状態に
        val guidanceTextView: CustomEllipsizeTextView = findViewById(R.id.external_guidance_text)!!
        guidanceTextView.resetText()

        val isPortrait: Boolean = ContextUtils.isPortraitWindow(this)

        // fullscreen ON/OFF
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val insetsController: WindowInsetsController? =
                getWindow().getDecorView().getWindowInsetsController()
            if (isPortrait || this.isInMultiWindowMode()) {
                //fullscreen OFF
                insetsController?.show(WindowInsets.Type.systemBars())
                mPreferenceHelper?.save("playerOrientation", 1)
            } else {
                //fullscreen ON
                insetsController?.hide(WindowInsets.Type.statusBars())
                mPreferenceHelper?.save("playerOrientation", 2)
            }
        } else {
            if (isPortrait || this.isInMultiWindowMode()) {
                //fullscreen OFF
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                mPreferenceHelper?.save("playerOrientation", 1)
            } else {
                //fullscreen ON
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                mPreferenceHelper?.save("playerOrientation", 2)
            }
        }

        mMediaController?.onOrientationChanged();
        mMediaController?.setFastPlaybackButtonImageResource(mPresenter?.getPlaySpeed())
        mPresenter?.forceUpdatePlaybackControls()
        // Touches are ignored for DISABLE_TOGGLE_TIME milliseconds, so a touch that arrives while
        // the layout is changing does not toggle the controls.
        mDisableToggle = true
        Handler(Looper.getMainLooper()).postDelayed({ mDisableToggle = false }, DISABLE_TOGGLE_TIME.toLong())

        // Runs after the fullscreen flags above, so the controller-dependent bar visibility takes
        // effect last.
        windowInsetsControllerSetting?.setWindowInsets(this, mMediaController?.isShowing() ?: false)

        //設定画面がある場合はマージンを変更する
        val dialog = mDialog
        if (dialog != null && dialog.isShowing() && TAG_DIALOG_SETTING == mDialogParam?.tag) {
            SettingDialog(this).resize(this, dialog)
        }
        //エラー画面がある場合はマージンを変更する
        if (dialog != null && dialog.isShowing() && TAG_DIALOG_C1_2001 == mDialogParam?.tag) {
            val c12001Dialog: C12001Dialog = C12001Dialog(this)
            c12001Dialog.resize(this, dialog)
        }
        mSpeedList?.dismissPlaySpeedList(this)
    }

    override fun isShowingNextRecommend(): Boolean {
        return mNextRecommendLayout?.getVisibility() == View.VISIBLE
    }

    override fun isShowingNoNextRecommend(): Boolean {
        return mNoNextRecommendLayout?.getVisibility() == View.VISIBLE
    }

    /**
     * mDialogParam is cleared before the dismiss, so onResume will not open the setting dialog
     * again; pending dialogs with other tags are left alone.
     */
    override fun hideSettingsDialog() {
        if (mDialogParam != null && TAG_DIALOG_SETTING == mDialogParam?.tag) {
            mDialogParam = null
            mDialog?.let {
                if (it.isShowing) it.dismiss()
            }
        }
    }

    /**
     * Closes the recommendations and hides the spinner and its text, but leaves their container
     * visible for the next load.
     */
    override fun hideCompleteView() {
        finishRecommend()
        findViewById<View>(R.id.progressBar)!!.visibility = View.GONE
        findViewById<View>(R.id.textView_progress_title)!!.visibility = View.GONE
        findViewById<View>(R.id.layout_progress)!!.visibility = View.VISIBLE
    }

    /**
     * Keeps the controls showing over a back screen and hides the status, guidance and progress
     * areas.
     */
    override fun showCompleteView() {
        controlAreaDisplaySwitcher?.showAlways()
        findViewById<View>(R.id.backScreen)!!.visibility = View.VISIBLE
        findViewById<View>(R.id.status_text)!!.visibility = View.GONE
        findViewById<CustomEllipsizeTextView>(R.id.external_guidance_text)!!.visibility = View.GONE
        findViewById<View>(R.id.layout_progress)!!.visibility = View.GONE
    }

    override fun showSurfaceView() {
        findViewById<View>(R.id.backScreen)!!.visibility = View.GONE
    }

    override fun hideSurfaceView() {
        findViewById<View>(R.id.backScreen)!!.visibility = View.VISIBLE
    }

    override fun showDisplayInfo() {
        runOnUiThread {
            mMediaController?.showDisplayInfo()
        }
    }

    /**
     * An empty or null msg falls back to the msgId string formatted with arg. The OK button and
     * cancelling use the finish listeners from ContextUtils, and the dialog is stored before it is
     * shown.
     */
    private fun createErrorDialog(titleId: Int, msgId: Int, msg: String?, arg: String?) {
        val target = if ((msg == null || msg.isEmpty())) {
            getString(msgId, arg)!!
        } else {
            msg
        }
        runOnUiThread {
            // スクリーンオフを許可
            setKeepScreen(false)
            val dialog = DialogBuilder(this)
                .setTitle(titleId)
                .setMessage(target)
                .setPositiveButton(R.string.button_ok, ContextUtils.finishListener(this))
                .setOnCancelListener(ContextUtils.finishCancelListener(this))
                .create()
            mDialog = dialog
            DialogWrapper(dialog!!).showDialogOn(this)
        }
    }

    /**
     * A mode change that arrives while the lifecycle is only CREATED finishes the activity.
     * Entering registers the control receiver, stops auto-skip monitoring and starts the timer.
     * Leaving shows the controls for touch-exploration users, restarts monitoring and runs the
     * timing and cleanup steps.
     */
    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)

        // CREATED状態の場合は画面を終了する
        val lifeCycle = this.lifecycle
        val isDead =  lifeCycle.currentState == Lifecycle.State.CREATED
        if (isDead == true) {
            mPresenter?.finishActivity()
        } else {
            if (isInPictureInPictureMode) {
                val filter = IntentFilter("picture_in_picture_action_control")
                val receiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent?) {
                        if (intent == null || "picture_in_picture_action_control" != intent.action) {
                            return
                        }
                        // The type extra picks the command, and a missing extra reads as -1, which
                        // matches no branch.
                        when (intent.getIntExtra("picture_in_picture_action_control_type", -1)) {
                            0 -> { onClickPictureInPicturePause() }
                            1 -> { onClickPictureInPicturePlay() }
                            2 -> { onClickPictureInPictureRewind() }
                            3 -> { onClickPictureInPictureFastForward() }
                        }
                    }
                }
                mPictureInPictureReceiver = receiver
                // Registered with RECEIVER_EXPORTED for the same action that the remote-action
                // PendingIntents broadcast.
                registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
                mPresenter?.finishAutoSkipMonitoring()

                mPlayPictureInPictureStartTime = Date().time
            } else {
                val manager = getSystemService(ACCESSIBILITY_SERVICE) as AccessibilityManager
                if (manager.isTouchExplorationEnabled) {
                    controlAreaDisplaySwitcher?.showWithHideAfterDelay()
                }
                mPresenter?.restartAutoSkipMonitoring()
                pictureInPictureFinished()
            }
        }
    }

    override fun playerIsInPictureInPictureMode(): Boolean {
        return isInPictureInPictureMode()
    }

    /**
     * Returns three actions in order: rewind, then play or pause, then forward. State code 0 gets
     * pause, and any other code gets play. Each PendingIntent uses its own request code from 0 to
     * 3, so intents that differ only in extras stay separate.
     */
    private fun makePictureInPictureActions(playbackStateCode: Int): List<RemoteAction> {
        val actions = ArrayList<RemoteAction>()

        // 再生中は一時停止、それ以外は再生のアクションを表示する
        val playPauseAction: RemoteAction
        if (playbackStateCode == 0) {
            val pauseIntent = PendingIntent.getBroadcast(
                this,
                0,
                Intent("picture_in_picture_action_control")
                    .putExtra("picture_in_picture_action_control_type", 0),
                PendingIntent.FLAG_IMMUTABLE
            )
            playPauseAction = RemoteAction(
                Icon.createWithResource(this, R.drawable.ic_pause_pip),
                getString(R.string.pause_button_title),
                getString(R.string.pause_button_content_description),
                pauseIntent
            )
        } else {
            val playIntent = PendingIntent.getBroadcast(
                this,
                1,
                Intent("picture_in_picture_action_control")
                    .putExtra("picture_in_picture_action_control_type", 1),
                PendingIntent.FLAG_IMMUTABLE
            )
            playPauseAction = RemoteAction(
                Icon.createWithResource(this, R.drawable.ic_play_pip),
                getString(R.string.play_button_title),
                getString(R.string.play_button_content_description),
                playIntent
            )
        }

        val rewindIntent = PendingIntent.getBroadcast(
            this,
            2,
            Intent("picture_in_picture_action_control")
                .putExtra("picture_in_picture_action_control_type", 2),
            PendingIntent.FLAG_IMMUTABLE
        )
        val rewindAction = RemoteAction(
            Icon.createWithResource(this, getRewindIconImageResource(mPresenter?.getRewindSeekTimePosition() ?: 0)),
            getString(R.string.rew_button_title),
            getString(R.string.rew_button_content_description),
            rewindIntent
        )

        val forwardIntent = PendingIntent.getBroadcast(
            this,
            3,
            Intent("picture_in_picture_action_control")
                .putExtra("picture_in_picture_action_control_type", 3),
            PendingIntent.FLAG_IMMUTABLE
        )
        val forwardAction = RemoteAction(
            Icon.createWithResource(this, getForwardIconImageResource(mPresenter?.getForwardSeekTimePosition() ?: 0)),
            getString(R.string.ffwd_button_title),
            getString(R.string.ffwd_button_content_description),
            forwardIntent
        )

        actions.add(rewindAction)
        actions.add(playPauseAction)
        actions.add(forwardAction)
        return actions
    }

    /**
     * Looks the icon up by seek-time position in a resource array, falls back to the 10 icon when
     * that entry has no resource, and recycles the TypedArray before returning.
     */
    private fun getRewindIconImageResource(position: Int): Int {
        val icons: TypedArray = resources.obtainTypedArray(R.array.rewind_seek_time_pip_drawables)
        val value = icons.getResourceId(position, R.drawable.ic_rew_pip_10)
        icons.recycle()
        return value
    }

    private fun getForwardIconImageResource(position: Int): Int {
        val icons: TypedArray = resources.obtainTypedArray(R.array.fastforward_seek_time_pip_drawables)
        val value = icons.getResourceId(position, R.drawable.ic_ffwd_pip_10)
        icons.recycle()
        return value
    }

    /**
     * Leaving the app by user action tries picture-in-picture; startPictureInPicture decides
     * whether to enter.
     */
    override fun onUserLeaveHint() {
        startPictureInPicture()
    }

    /**
     * This handler and the three after it ignore remote actions unless the player is in a playback
     * state.
     */
    private fun onClickPictureInPicturePause() {
        if (!isInPlaybackState()) {
            return
        }
        this.pause()
    }

    private fun onClickPictureInPicturePlay() {
        if (!isInPlaybackState()) {
            return
        }
        this.start()
    }

    private fun onClickPictureInPictureRewind() {
        if (!isInPlaybackState()) {
            return
        }
        this.seekRewind()
    }

    private fun onClickPictureInPictureFastForward() {
        if (!isInPlaybackState()) {
            return
        }
        this.seekForward()
    }

    /**
     * Starts the home screen in a new task; this is how the picture-in-picture button moves the
     * player to the background.
     */
    private fun showHomeActivityForStartPictureInPicture() {
        val intent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        this.startActivity(intent)
    }

    override fun showRecommendView(viewModel: AnimeRecommendViewModel) {
        mNoNextRecommendLayout?.showAnimeRecommendView(viewModel)
    }

    /**
     * Shows the layout for when a next episode exists and makes the title clickable again, so the
     * recommendations can be reopened after they are closed.
     */
    override fun showNextRecommendView(recommend: AnimeRecommends) {
        createNextRecommendView()
        mMediaController?.setTitleClickable(true)
    }

    override fun showNoNextRecommendView(recommend: AnimeRecommends) {
        createNoNextRecommendView()
        mMediaController?.setTitleClickable(true)
    }

    /**
     * Adds the layout's current related-book view model to the incoming one before showing it, so
     * a second delivery extends the earlier content rather than replacing it.
     */
    override fun showNextRelatedBookView(viewModel: AnimeRelatedBookViewModel) {
        nextRelatedBookViewModelCreateLock.lock()
        try {
            mNextRecommendLayout?.getRelatedBookViewModel()?.let {
                viewModel.add(it)
            }
            mNextRecommendLayout?.showRelatedBookView(viewModel)
        } finally {
            nextRelatedBookViewModelCreateLock.unlock()
        }
    }

    override fun showRecommendNextContentView(viewModel: AnimeRecommendNextContentViewModel) {
        mNextRecommendLayout?.showRecommendNextContentView(viewModel)
    }

    override fun showNoNextRelatedBookView(viewModel: AnimeRelatedBookViewModel) {
        noNextRelatedBookViewModelCreateLock.lock()
        try {
            mNoNextRecommendLayout?.getRelatedBookViewModel()?.let {
                viewModel.add(it)
            }
            mNoNextRecommendLayout?.showRelatedBookView(viewModel)
        } finally {
            noNextRelatedBookViewModelCreateLock.unlock()
        }
    }

    /**
     * Same as hideRecommend, except that the title also stops being clickable; this version runs
     * on completion changes and state code 5.
     */
    override fun finishRecommend() {
        val oldIsShowingNoNextRecommend = isShowingNoNextRecommend()
        val oldIsShowingNextRecommend = isShowingNextRecommend()
        showControlBaseView()
        mNextRecommendLayout?.setVisibility(View.GONE)
        mNoNextRecommendLayout?.setVisibility(View.GONE)
        mMediaController?.setTitleClickable(false)

        if (oldIsShowingNoNextRecommend || oldIsShowingNextRecommend) {
            mPresenter?.sendFAScreenViewPlayer()
        }
    }

    override fun reCreateRecommendView() {
        mNextRecommendLayout?.reCreateView(this, this)

        mNoNextRecommendLayout?.reCreateView(this, this)
    }

    /**
     * Each show or hide of the control area recomputes the system bars, so they follow the
     * controls.
     */
    override fun didDisplaySwitch(shouldControlAreaDisplay: Boolean) {
        windowInsetsControllerSetting?.setWindowInsets(this, shouldControlAreaDisplay)
    }

    /**
     * Fades the next-episode layout in and hides the other one, so at most one recommendation
     * layout is visible at a time.
     */
    private fun createNextRecommendView() {
        mNextRecommendLayout?.setVisibility(View.VISIBLE)
        val animation = AlphaAnimation(0.0f, 1.0f);
        mNextRecommendLayout?.clearAnimation();
        mNextRecommendLayout?.startAnimation(animation);

        mNoNextRecommendLayout?.setVisibility(View.GONE)
    }

    private fun createNoNextRecommendView() {
        mNoNextRecommendLayout?.setVisibility(View.VISIBLE)
        val animation = AlphaAnimation(0.0f, 1.0f);
        mNoNextRecommendLayout?.clearAnimation();
        mNoNextRecommendLayout?.startAnimation(animation);

        mNextRecommendLayout?.setVisibility(View.GONE)
    }

    /**
     * Multi-window always releases to SCREEN_ORIENTATION_USER. Otherwise the stored value locks to
     * sensor portrait or sensor landscape, and a missing or 0 value leaves the requested
     * orientation unchanged.
     */
    private fun fixPlayerOrientation() {
        if (isInMultiWindowMode()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER)
            return
        }
        // 保存値 1:縦 2:横
        val value = mPreferenceHelper?.loadInt("playerOrientation", 0)
        if (value == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
        } else if (value == 2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
        }
    }

    /**
     * These analytics overrides forward to the presenter; the last three map to differently named
     * presenter events (double tap, play click and previous click).
     */
    override fun sendFAAutoSkipCancel(cancelEventState: CancelEventState, skipChapterPosition: SkipChapterPosition) {
        mPresenter?.sendFAAutoSkipCancel(cancelEventState, skipChapterPosition)
    }

    override fun sendFAAutoSkipStart(skipEventState: SkipEventState, skipChapterPosition: SkipChapterPosition) {
        mPresenter?.sendFAAutoSkipStart(skipEventState, skipChapterPosition)
    }

    override fun sendFAClickPlayerEndContinue() {
        mPresenter?.sendFAClickPlayerEndContinue()
    }

    override fun sendFAClickPlayerEndRecommend() {
        mPresenter?.sendFAClickPlayerEndRecommend()
    }

    override fun sendFAClickPlayerEndSeries(recommendComicKind: String) {
        mPresenter?.sendFAClickPlayerEndSeries(recommendComicKind)
    }

    override fun sendFAClickPlayerEndTitleSwitchRecommend(screenName: String, displayType: String) {
        mPresenter?.sendFAClickPlayerEndTitleSwitchRecommend(screenName, displayType)
    }

    override fun sendFADoubleTapEvent(eventType: Int) {
        mPresenter?.sendFADoubleTap(eventType)
    }

    override fun sendFAPlayEvent() {
        mPresenter?.sendFAClickPlay()
    }

    override fun sendFATopSeekEvent() {
        mPresenter?.sendFAClickPrevious()
    }

    companion object {
        // extra
        const val EXTRA_VIA: String =  "via"
        const val EXTRA_STATUS: String = "status"
        const val EXTRA_QUALITY: String = "quality"
        const val EXTRA_REWIND_SEEKTIME: String = "rewind_seektime"
        const val EXTRA_FASTFORWARD_SEEKTIME: String = "fastforward_seektime"
        const val EXTRA_QUALITY_SETTING: String = "quality_setting"
        const val EXTRA_REWIND_SEEKTIME_SETTING: String = "rewind_seektime_setting"
        const val EXTRA_FASTFORWARD_SEEKTIME_SETTING: String = "fastforward_seektime_setting"

        /**
         * Bundle key for the pending DialogParams in the saved instance state.
         */
        private const val EXTRA_DIALOG_PARAMS: String = "error_dialog_params"

        /**
         * Delays in milliseconds used by postDelayed for the multi-window update and the state
         * code 9 display.
         */
        private const val MULTI_WINDOW_MODE_CHANGED_DELAY_TIME: Int = 1000
        private const val SEEKBAR_DELAY_TIME: Int = 300

        private const val TAG_DIALOG_ERROR: String = "error"
        private const val TAG_DIALOG_LICENSE: String = "license"
        private const val TAG_DIALOG_NETWORK: String = "network"
        private const val TAG_DIALOG_PLAY: String = "play"
        private const val TAG_DIALOG_NO_CONTENT: String = "no_content"
        private const val TAG_DIALOG_NO_NEXT_CONTENT: String = "no_next_content"
        private const val TAG_DIALOG_C1_2001: String = "1-2001"
        private const val TAG_DIALOG_SETTING: String = "setting"
        private const val DISABLE_TOGGLE_TIME: Int = 500
        private const val TAG_DIALOG_CAST_LOCAL: String = "cast_local"
    }


    /**
     * Each showError overload uses the general error tag, so the dialog can become a toast while
     * paused; a code of 0 becomes a null code.
     */
    override fun showError(titleId: Int, msgId: Int, toastMsgId: Int, code: Int) {
        val params: DialogParams = DialogParams()
        params.tag = TAG_DIALOG_ERROR
        params.titleId = titleId
        params.msgId = msgId
        params.toastMsgId = toastMsgId
        params.code = if (code == 0) null else code.toString()

        showDialog(params)
    }

    override fun showError(titleId: Int, msg: String, toastMsg: String, code: Int) {
        val params: DialogParams = DialogParams()
        params.tag = TAG_DIALOG_ERROR
        params.titleId = titleId
        params.msg = msg
        params.toastMsg = toastMsg
        params.code = if (code == 0) null else code.toString()

        showDialog(params)
    }

    override fun showError(titleId: Int, msg: String, code: Int) {
        val params: DialogParams = DialogParams()
        params.tag = TAG_DIALOG_ERROR
        params.titleId = titleId
        params.msg = msg
        params.code = if (code == 0) null else code.toString()

        showDialog(params)
    }

    override fun showError(titleId: Int, msg: String) {
        val params: DialogParams = DialogParams()
        params.tag = TAG_DIALOG_ERROR
        params.titleId = titleId
        params.msg = msg

        showDialog(params)
    }

    /**
     * Shows the back screen and status text for external output. An empty displayName leaves the
     * guidance text empty instead of formatting the device-name string.
     */
    override fun showExternalView(displayName: String) {
        findViewById<View>(R.id.backScreen)!!.visibility = View.VISIBLE
        findViewById<View>(R.id.status_text)!!.visibility = View.VISIBLE
        findViewById<View>(R.id.layout_progress)!!.visibility = View.GONE
        val guidanceTextView: CustomEllipsizeTextView = findViewById(R.id.external_guidance_text)!!
        if (displayName.isNotEmpty()) {
            guidanceTextView.text = getString(R.string.external_output_device_name, displayName)
            guidanceTextView.originalText = getString(
                R.string.external_output_device_name,
                displayName
            )
        } else {
            // originalText is set together with text, matching the reset that onOrientationChanged
            // does through resetText.
            guidanceTextView.text = displayName;
            guidanceTextView.originalText = displayName
        }

        guidanceTextView.visibility = View.VISIBLE
    }

    /**
     * Returns from external output by hiding the status and guidance and showing the progress area
     * again.
     */
    override fun showInternalView() {
        findViewById<View>(R.id.status_text)!!.visibility = View.GONE
        findViewById<View>(R.id.layout_progress)!!.visibility = View.VISIBLE
        val guidanceTextView: CustomEllipsizeTextView = findViewById(R.id.external_guidance_text)!!
        guidanceTextView.visibility = View.GONE
    }

    /**
     * Does nothing once the activity is finishing; the toast itself is built on the application
     * context.
     */
    override fun showToast(msg: String) {
        if (isFinishing()) return
        runOnUiThread {
            Toast.makeText(MyApplication.getInstance(), msg, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The message text wins when it is not empty; otherwise the resource string is formatted with
     * arg.
     */
    private fun showToast(resId: Int, message: String?, arg: String?) {
        val msg: String? = if ((message == null || message.isEmpty())) {
            getString(resId, arg)
        } else {
            message
        }
        showToast(msg!!)
    }

    override fun showToast(resId: Int) {
        val msg: String = getString(resId)
        showToast(msg)
    }

    /**
     * Uses its own tag, so it follows the general error path: a dialog in the foreground and a
     * toast while paused.
     */
    override fun showCastError() {
        val errorMessage = ErrorMessage(
            ErrorDomain.PlayerError,
            ErrorCategory.CastError,
            ErrorReason.LocalContentCastingDisabled,
            R.string.dialog_message_unable_cast_content
        )
        val params: DialogParams = DialogParams()
        params.tag = TAG_DIALOG_CAST_LOCAL
        params.titleId = R.string.dialog_title_error_play
        params.msg = errorMessage.message()
        showDialog(params)
    }

    /**
     * A non-empty code is added on a new line as "(A<code>)", so code "123" adds "\n(A123)"; an
     * empty msg falls back to the standard license message.
     */
    override fun showLicenseError(msg: String?, code: String?) {
        val params: DialogParams = DialogParams()
        params.tag = TAG_DIALOG_LICENSE
        params.titleId = R.string.dialog_title_error_license
        if (TextUtils.isEmpty(msg)) {
            val errorMessage = ErrorMessage(
                ErrorDomain.PlayerError,
                ErrorCategory.LicenseError,
                ErrorReason.AcquireLicenseFailed,
                R.string.dialog_message_error_license
            )
            params.msg = (errorMessage.message()
                    + (if (!TextUtils.isEmpty(code)) ("\n(A" + code + ")") else ""))
        } else {
            params.msg = (msg + (if (!TextUtils.isEmpty(code)) ("\n(A" + code + ")") else ""))
        }

        params.code = code

        showDialog(params)
    }

    override fun showNetworkError() {
        val errorMessage = ErrorMessage(
            ErrorDomain.PlayerError,
            ErrorCategory.PlaybackError,
            ErrorReason.NetworkError,
            R.string.dialog_message_error_network
        )
        val params: DialogParams = DialogParams()
        params.tag = TAG_DIALOG_NETWORK
        params.titleId = R.string.dialog_title_error_network
        params.msg = errorMessage.message()

        showDialog(params)
    }

    /**
     * A non-empty code is added on a new line as "(C<code>)", and the raw code is also stored in
     * params.
     */
    override fun showPlayError(code: String) {
        val errorMessage = ErrorMessage(
            ErrorDomain.PlayerError,
            ErrorCategory.PlaybackError,
            ErrorReason.PlaybackFailed,
            R.string.dialog_message_error_play
        )
        val params: DialogParams = DialogParams()
        params.tag = TAG_DIALOG_PLAY
        params.titleId = R.string.dialog_title_error_play
        params.msg = (errorMessage.message()
                + (if (TextUtils.isEmpty(code)) "" else ("\n(C" + code + ")")))
        params.code = code

        showDialog(params)
    }

    override fun showPlayErrorWithoutCode() {
        val errorMessage = ErrorMessage(
            ErrorDomain.PlayerError,
            ErrorCategory.PlaybackError,
            ErrorReason.PlaybackFailedWithoutCode,
            R.string.dialog_message_error_play_without_code
        )
        val params: DialogParams = DialogParams()
        params.tag = TAG_DIALOG_PLAY
        params.titleId = R.string.dialog_title_error_play
        params.msg = errorMessage.message()

        showDialog(params)
    }

    /**
     * Builds the same text as showPlayError but with the C1-2001 tag, so it gets its own dialog
     * even while paused and its own resizing on rotation.
     */
    override fun showC12001Error(code: String) {
        val errorMessage = ErrorMessage(
            ErrorDomain.PlayerError,
            ErrorCategory.PlaybackError,
            ErrorReason.PlaybackFailed,
            R.string.dialog_message_error_play
        )
        val params: DialogParams = DialogParams()
        params.tag = TAG_DIALOG_C1_2001
        params.titleId = R.string.dialog_title_error_play
        params.msg = (errorMessage.message()
                + (if (TextUtils.isEmpty(code)) "" else ("\n(C" + code + ")")))
        params.code = code

        showDialog(params)
    }

    /**
     * Only msgId is set, so createErrorDialog formats that resource with a null code argument.
     */
    override fun showNoContentError() {
        val params: DialogParams = DialogParams()
        params.tag = TAG_DIALOG_NO_CONTENT
        params.titleId = R.string.dialog_title_error_play
        params.msgId = R.string.dialog_message_error_not_found_file

        showDialog(params)
    }

    override fun showNoNextContentError() {
        val errorMessage = ErrorMessage(
            ErrorDomain.PlayerError,
            ErrorCategory.PlaybackError,
            ErrorReason.NoNextContentError,
            R.string.dialog_message_not_found_contents
        )
        val params: DialogParams = DialogParams()
        params.tag = TAG_DIALOG_NO_NEXT_CONTENT
        params.titleId = R.string.dialog_title_confirm
        params.msg = errorMessage.message()

        showDialog(params)
    }

    /**
     * defaultPlay is stored in DialogParams, but createSettingDialog does not receive it; the
     * three settings and the two flags do pass through.
     */
    override fun showSettingDialog(
        isLocal: Boolean,
        defaultPlay: Int,
        isPause: Boolean,
        qualitySetting: QualitySetting,
        fastforwardSeekTimeSetting: SeekTimeSetting,
        rewindSeekTimeSetting: SeekTimeSetting
    ) {
        val params: DialogParams = DialogParams()
        params.tag = TAG_DIALOG_SETTING
        params.isLocal = isLocal
        params.isPause = isPause
        params.defaultPlay = defaultPlay
        params.qualitySetting = qualitySetting // 品質設定
        params.fastforwardSeekTimeSetting = fastforwardSeekTimeSetting // 早送り設定
        params.rewindSeekTimeSetting = rewindSeekTimeSetting // 巻き戻し設定

        showDialog(params)
    }

    override fun needChangeQuality(quality: QualitySettingDefinition): Boolean {
        return mPresenter?.needChangeQuality(quality)?: false
    }

    /**
     * The setting dialog's answers: each changed setting goes to the presenter, and playback that
     * the dialog paused resumes unless it was paused before (isPause).
     */
    class SettingDialogCallback(
        private val isPause: Boolean,
        private val activity: PlayerActivity
    ) : SettingDialog.OnEventListener {

        // The dialog has already saved both preferences; the presenter reads them when it needs them.
        override fun onCheckedChanged(contEnabled: Boolean, bgPlaybackEnabled: Boolean) {}

        /**
         * Turning auto-skip off also resets the auto-skip view, so no pending skip button stays
         * active.
         */
        override fun onAutoSkipChanged(autoSkipEnabled: Boolean) {
            activity.mPresenter?.setAutoSkipMode(autoSkipEnabled)
            if (!autoSkipEnabled) {
                activity.mAutoSkipControllerView?.changeAutoSkipModeOff()
            }
        }

        /**
         * Closes the dialog first. Without a presenter it stops there and playback stays paused.
         * When a change is needed, the chosen quality is mapped through the content's quality
         * table if there is one; otherwise onCancel resumes playback, and its second hide call
         * does nothing because the pending tag is already cleared.
         */
        override fun onQualityChanged(quality: QualitySettingDefinition) {
            activity.hideSettingsDialog()
            val presenter = activity.mPresenter ?: return
            if (presenter.needChangeQuality(quality)) {
                presenter.changeQuality((presenter.getContentQuality()?.getContentQuality(quality) ?: quality).intValue)
            } else {
                onCancel()
            }
        }

        override fun onBgPlaybackChanged(bgPlaybackEnabled: Boolean) {}

        /**
         * Both seek-time changes go straight to the presenter, which also updates the button icons
         * through setFastForwardButtonImageResource and setRewindButtonImageResource.
         */
        override fun onFastforwardSeekTimeChanged(seekTime: SeekTimeSettingDefinition) {
            activity.mPresenter?.changeFastforwardSeekTime(seekTime)
        }

        override fun onRewindSeekTimeChanged(seekTime: SeekTimeSettingDefinition) {
            activity.mPresenter?.changeRewindSeekTime(seekTime)
        }

        /**
         * Resumes playback only when it was playing before the dialog paused it.
         */
        override fun onCancel() {
            activity.hideSettingsDialog()
            if (!isPause) {
                activity.start()
            }
        }

        /**
         * Settings analytics go to the presenter unchanged.
         */
        override fun sendFAEventChangeSetting(settingParameter: SettingChangeEvent.SettingParameter) {
            activity.mPresenter?.sendFAChangeSetting(settingParameter)
        }
    }
}
