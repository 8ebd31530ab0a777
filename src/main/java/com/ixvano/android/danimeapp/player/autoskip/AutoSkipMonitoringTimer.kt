/*
 * Watches the playback position and tells a delegate when playback enters a chapter that should be
 * auto-skipped or force-skipped. startMonitoringTimer builds a working instance only for a valid
 * configuration; otherwise it returns a bare instance whose null fields turn every method into a
 * no-op. A working instance creates a MonitoringTimerWrapper around itself and starts it. Through
 * the AutoSkipStartCheckDelegate interface, checkAutoSkipStart runs autoSkipStartIfNeeded. That
 * method converts the position to seconds, looks up the chapter and hands it to forceSkip or
 * autoSkip, which build an AutoSkipInfo for the delegate. The player and delegate are held weakly,
 * so a check does nothing once either is gone.
 */
package com.ixvano.android.danimeapp.player.autoskip

import com.ixvano.android.danimeapp.log.Log
import java.lang.ref.WeakReference

class AutoSkipMonitoringTimer: AutoSkipStartCheckDelegate {

    private var autoSkipConfiguration: AutoSkipConfiguration? = null
    private var playerInfo: WeakReference<PlayerInformation>? = null
    private var delegate: WeakReference<AutoSkipMonitoringTimerDelegate>? = null
    /**
     * When true, the next autoSkip call clears it and skips the manual-skip test once, so a
     * countdown is still offered when playback starts away from the chapter start; exiting a
     * chapter, unavailability, force skips, refused start and finishMonitoring all clear it.
     */
    private var isNeedFirstSkipCountdown = false

    private var timer: MonitoringTimerWrapper? = null

    companion object {
        fun startMonitoringTimer(
            autoSkipConfiguration: AutoSkipConfiguration,
            playerInfo: PlayerInformation,
            delegate: AutoSkipMonitoringTimerDelegate,
            option: AutoSkipMonitoringOption
        ): AutoSkipMonitoringTimer {
            // An invalid configuration yields an instance with no timer or configuration, so
            // restart and finish do nothing.
            return if (autoSkipConfiguration.isValid()) {
                AutoSkipMonitoringTimer(autoSkipConfiguration, playerInfo, delegate, option)
            } else {
                Log.w("[" + autoSkipConfiguration.contentId + "][monitoring start] skip data none, can not start monitoring")
                AutoSkipMonitoringTimer()
            }
        }
    }

    private var debugListener: DebugPlaybackTimeListener? = null

    fun setDebugListener(debugListener: DebugPlaybackTimeListener) {
        this.debugListener = debugListener
    }

    constructor() {}

    constructor(
        autoSkipConfiguration: AutoSkipConfiguration,
        playerInfo: PlayerInformation,
        delegate: AutoSkipMonitoringTimerDelegate,
        option: AutoSkipMonitoringOption
    ) {
        this.autoSkipConfiguration = autoSkipConfiguration
        this.playerInfo = WeakReference(playerInfo)
        this.delegate = WeakReference(delegate)
        // Only the flag is read; the option object itself is not kept.
        this.isNeedFirstSkipCountdown = WeakReference(option).get()?.isNeedFirstSkipCountdown ?: false
        // The wrapper must exist before startMonitoring, which calls it through the nullable timer
        // field.
        timer = MonitoringTimerWrapper(this)
        startMonitoring()
    }

    private fun autoSkip(
        playerInfo: PlayerInformation,
        delegate: AutoSkipMonitoringTimerDelegate,
        currentPlaybackTimeSecond: Int,
        currentChapter: AutoSkipChapter,
        isEqualCurrentAutoSkipChapter: Boolean
    ) {
        // Already inside this chapter with the skip button showing, so there is nothing new to
        // announce.
        if (isEqualCurrentAutoSkipChapter && delegate.isAutoSkipButtonShown()) {
            return
        }

        if (isNeedFirstSkipCountdown) {
            isNeedFirstSkipCountdown = false
        } else {
            // A natural entry is the first five seconds of the chapter; for start 90, a position
            // of 90 to 95 passes, while 96 or 89 marks the chapter as manual-skip unless a
            // countdown is already running.
            if (currentPlaybackTimeSecond > (currentChapter.start + 5) || currentPlaybackTimeSecond < currentChapter.start) {
                if (!delegate.isCountdownInProgress()) {
                    currentChapter.manualSkipChapter = true
                    changedManualSkip(currentChapter.order)
                }
            }
        }

        if (autoSkipConfiguration?.checkRemainingTimeLessThanMinTimeToSkip(currentPlaybackTimeSecond, currentChapter) == true) {
            return
        }

        // The chapter end goes back to milliseconds; with no configuration the wait time is 0.
        delegate.enteredAutoSkipChapter(
            AutoSkipInfo(
                currentChapter.order,
                currentChapter.end * 1000,
                autoSkipConfiguration?.skipWaitTime ?: 0,
                AutoSkipActionType.init(playerInfo.continuousPlaybackMode(), playerInfo.isGoToNextContent(), currentChapter.finalSection),
                currentChapter.manualSkipChapter,
                currentChapter.skipChapterPosition
            )
        )
    }

    private fun autoSkipStartIfNeeded() {
        if (playerInfo == null) return
        val playerInfo = playerInfo?.get() ?: return
        if (delegate == null) return
        val delegate = delegate?.get() ?: return

        val currentPlaybackTime = playerInfo.currentPlaybackTime
        // The position is read in milliseconds, and the division below truncates it, so 90999
        // becomes second 90.
        if (isCurrentPlaybackTimeUnavailable(currentPlaybackTime, playerInfo.isCast)) return

        val currentPlaybackTimeSecond = currentPlaybackTime / 1000

        val currentChapter = autoSkipConfiguration?.getTargetChapter(currentPlaybackTimeSecond)
        // Outside every target chapter, any active chapter is closed and the first-countdown
        // allowance is dropped.
        if (currentChapter == null) {
            delegate.exitCurrentAutoSkipChapter()
            isNeedFirstSkipCountdown = false
            return
        }

        // Chapters flagged skipUnnecessaryChapter are passed over without touching the delegate's
        // state.
        if (currentChapter.skipUnnecessaryChapter) return

        // An empty string is passed as the content id when there is no configuration.
        if (!delegate.isAutoSkipAvailable(currentContentId() ?: "", currentPlaybackTimeSecond)) {
            isNeedFirstSkipCountdown = false
            return
        }

        // Unlike the availability check, this return keeps the first-countdown flag, so it still
        // applies once the delegate is ready.
        if (!delegate.isAutoSkipReady()) {
            return
        }

        val isEqualCurrentAutoSkipChapter = delegate.isEqualCurrentAutoSkipChapter(currentChapter.order)

        // On moving to a different chapter, the old one is closed before the new one is entered.
        if (!isEqualCurrentAutoSkipChapter) {
            delegate.exitCurrentAutoSkipChapter()
        }

        if (currentChapter.forceSkip) {
            forceSkip(playerInfo, delegate, currentPlaybackTimeSecond, currentChapter, isEqualCurrentAutoSkipChapter)
        } else {
            autoSkip(playerInfo, delegate, currentPlaybackTimeSecond, currentChapter, isEqualCurrentAutoSkipChapter)
        }
    }

    private fun forceSkip(
        playerInfo: PlayerInformation,
        delegate: AutoSkipMonitoringTimerDelegate,
        currentPlaybackTimeSecond: Int,
        currentChapter: AutoSkipChapter,
        isEqualCurrentAutoSkipChapter: Boolean
    ) {
        // A force skip fires only on entry into a chapter, never again while it stays current.
        if (isEqualCurrentAutoSkipChapter) return
        isNeedFirstSkipCountdown = false

        // A force skip needs a position within one second of the start; for start 90 it fires at
        // 90 or 91 but not after a seek to 92.
        if (currentPlaybackTimeSecond > (currentChapter.start + 1) || currentPlaybackTimeSecond < currentChapter.start) {
            return
        }

        if (autoSkipConfiguration?.checkRemainingTimeLessThanMinTimeToSkip(currentPlaybackTimeSecond, currentChapter) == true) {
            return
        }

        delegate.enteredForceSkipChapter(
            AutoSkipInfo(
                currentChapter.order,
                currentChapter.end * 1000,
                0,
                AutoSkipActionType.init(playerInfo.continuousPlaybackMode(), playerInfo.isGoToNextContent(), currentChapter.finalSection),
                false,
                currentChapter.skipChapterPosition
            )
        )
    }

    /**
     * While casting, 0 is treated as not yet known; a local player accepts 0 and rejects only
     * negatives.
     */
    private fun isCurrentPlaybackTimeUnavailable(currentPlaybackTime: Int, isCasting: Boolean): Boolean {
        return if (isCasting) {
            currentPlaybackTime <= 0
        } else {
            currentPlaybackTime < 0
        }
    }

    private fun startMonitoring() {
        val canStart = delegate?.get()?.canStartMonitoring()
        // A null result means the delegate is already gone, which is treated like a refusal.
        if (canStart == null || !canStart) {
            Log.i("[" + (currentContentId() ?: "") + "][monitoring start] in background, do not start monitoring")
            isNeedFirstSkipCountdown = false
            return
        }

        timer?.startMonitoring()
    }

    /**
     * Unlike startMonitoring, this restart does not consult canStartMonitoring.
     */
    fun restartMonitoring() {
        timer?.startMonitoring()
    }

    fun finishMonitoring() {
        timer?.finishMonitoring()
        isNeedFirstSkipCountdown = false
    }

    /**
     * Resets the per-chapter skip-unnecessary and manual-skip flags, so the next playback starts
     * with fresh chapter state.
     */
    fun playbackCompletion() {
        autoSkipConfiguration?.resetSkipUnnecessary()
        autoSkipConfiguration?.resetManualSkip()
    }

    fun currentContentId(): String? {
        return autoSkipConfiguration?.contentId
    }

    fun changedSkipUnnecessary(chapterOrder: Int) {
        autoSkipConfiguration?.changeSkipUnnecessary(chapterOrder)
    }

    fun changedManualSkip(chapterOrder: Int) {
        autoSkipConfiguration?.changeManualSkip(chapterOrder)
    }

    override fun checkAutoSkipStart() {
        autoSkipStartIfNeeded()
        debugListener?.updateDebugInfo()
    }

    override fun getPlaySpeedRate(): Float {
        // Returns 0 once the player has been collected.
        return playerInfo?.get()?.playSpeedRate ?: 0.0F
    }
}
