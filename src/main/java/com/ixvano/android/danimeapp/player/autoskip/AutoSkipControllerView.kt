package com.ixvano.android.danimeapp.player.autoskip

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import java.lang.ref.WeakReference

/**
 * The skip button shown over the player (R.id.auto_skip_controller_view): a label with a countdown
 * bar and a cancel mark. A tap or the end of the countdown runs the chapter's action through the
 * AutoSkipActionDelegate; cancelling marks the chapter as not to be skipped.
 */
class AutoSkipControllerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), CountdownDelegate {

    private var delegate: WeakReference<AutoSkipActionDelegate>? = null
    private var isCast = false
    private var currentInfo: AutoSkipInfo? = null
    private var buttonShown = false
    private val messageLabel = TextView(context)
    private val progressView = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
    private val cancelMark = TextView(context)
    private val buttonViewGroup = AutoSkipButtonViewGroup(messageLabel, progressView, this)

    init {
        setBackgroundColor(Color.argb(0xCC, 0x20, 0x20, 0x20))
        addView(progressView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val row = LinearLayout(context)
        row.gravity = Gravity.CENTER_VERTICAL
        messageLabel.setTextColor(Color.WHITE)
        messageLabel.setPadding(24, 16, 24, 16)
        cancelMark.text = "\u00D7"
        cancelMark.setTextColor(Color.WHITE)
        cancelMark.setPadding(24, 16, 24, 16)
        row.addView(messageLabel)
        row.addView(cancelMark)
        addView(row, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        setOnClickListener { onSkipTapped() }
        cancelMark.setOnClickListener { cancelByUser() }
    }

    fun initialize(delegate: AutoSkipActionDelegate, isCast: Boolean) {
        this.delegate = WeakReference(delegate)
        this.isCast = isCast
    }

    fun isAutoSkipButtonShown(): Boolean = buttonShown

    fun isCountdownInProgress(): Boolean = buttonViewGroup.isCountdownInProgress()

    fun isEqualCurrentAutoSkipChapter(order: Int): Boolean = currentInfo?.order == order

    /** Suspended while the window is not on screen (activity in the background). */
    fun isDisplaySuspended(): Boolean = windowVisibility != View.VISIBLE

    fun enteredAutoSkipChapter(info: AutoSkipInfo) {
        currentInfo = info
        buttonViewGroup.reset()
        // Shown before the countdown starts: a wait of 0 finishes at once and runs the skip.
        buttonShown = true
        visibility = View.VISIBLE
        if (info.isManualSkip) {
            buttonViewGroup.startManualSkip(info)
        } else {
            buttonViewGroup.startAutoSkip(info)
        }
    }

    fun enteredForceSkipChapter(info: AutoSkipInfo) {
        currentInfo = info
        runAction(info, SkipEventState(SkipEventState.SkipEventStateInt.FORCE_SKIP))
    }

    fun exitCurrentAutoSkipChapter() {
        val info = currentInfo ?: return
        if (buttonShown && isCountdownInProgress()) {
            delegate?.get()?.sendFAAutoSkipCancel(
                CancelEventState(CancelEventState.CancelEventStateInt.EXITED_SKIP_CHAPTER), info.skipChapterPosition
            )
        }
        clearAutoSkipView()
    }

    /** Hides the button and lets the chapter come back as a manual (no countdown) skip. */
    fun handleHideAndManualSkipChange() {
        val info = currentInfo
        hideButton()
        if (info != null) {
            delegate?.get()?.changedManualSkip(info.order)
        }
    }

    /** Hides the button and marks the chapter as not to be skipped again. */
    fun handleHideAndCanceledAutoSkip(state: CancelEventState) {
        val info = currentInfo ?: return
        if (!buttonShown) return
        hideButton()
        delegate?.get()?.sendFAAutoSkipCancel(state, info.skipChapterPosition)
        delegate?.get()?.canceledAutoSkip(info.order)
    }

    /** Auto-skip mode was switched off: a running countdown becomes a manual skip button. */
    fun changeAutoSkipModeOff() {
        val info = currentInfo ?: return
        if (buttonShown && isCountdownInProgress()) {
            buttonViewGroup.reset()
            buttonViewGroup.startManualSkip(info)
            delegate?.get()?.changedManualSkip(info.order)
        }
    }

    /** The control area toggled: the button gives way to it and comes back after. */
    fun toggleSkipButtonVisibilityWithControlArea() {
        if (!buttonShown) return
        visibility = if (visibility == View.VISIBLE) View.INVISIBLE else View.VISIBLE
    }

    fun clearAutoSkipView() {
        hideButton()
        currentInfo = null
    }

    override fun finishCountDown(cancelEventState: SkipEventState) {
        val info = currentInfo ?: return
        if (!buttonShown) return
        runAction(info, cancelEventState)
    }

    private fun onSkipTapped() {
        val info = currentInfo ?: return
        if (!buttonShown) return
        runAction(info, SkipEventState(SkipEventState.SkipEventStateInt.BUTTON_TAP))
    }

    private fun cancelByUser() {
        val info = currentInfo ?: return
        val state = if (isCountdownInProgress()) CancelEventState.CancelEventStateInt.COUNTDOWN_IN_PROGRESS
        else CancelEventState.CancelEventStateInt.IN_MANUAL_SKIP
        handleHideAndCanceledAutoSkip(CancelEventState(state))
        currentInfo = info
    }

    private fun runAction(info: AutoSkipInfo, state: SkipEventState) {
        hideButton()
        val d = delegate?.get() ?: return
        d.sendFAAutoSkipStart(state, info.skipChapterPosition)
        when (info.actionType) {
            AutoSkipActionType.SKIP -> d.skipToChapterEnd(info.order, info.chapterEndTime)
            AutoSkipActionType.NEXT_EPISODE -> d.skipToNextEpisode(info.order)
            AutoSkipActionType.END_PLAYBACK -> d.skipToTermination(info.order)
        }
    }

    private fun hideButton() {
        buttonViewGroup.reset()
        buttonViewGroup.resetProgress()
        buttonShown = false
        visibility = View.INVISIBLE
    }
}
