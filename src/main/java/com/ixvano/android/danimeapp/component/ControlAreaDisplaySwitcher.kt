/*
 * Runs the show and hide behaviour of a control area with a three-state mode and one delayed hide
 * timer. Public methods check or change displayMode, cancel or schedule the HideScheduler, and
 * forward to the ControlAreaDisplay, whose switchDisplay callbacks report visibility to the
 * listener. Both collaborators are held weakly, so once either is cleared its calls do nothing.
 * NORMAL allows toggling and timed hiding, SHOW_ALWAYS keeps the controls up, and SHOW_PARTIALLY
 * blocks toggling and button changes until endShowPartially.
 */
package com.ixvano.android.danimeapp.component

import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference

class ControlAreaDisplaySwitcher(private var displaySwitchListener: WeakReference<ControlAreaDisplaySwitchListener>?, private var controlAreaDisplay: WeakReference<ControlAreaDisplay>?) {

    /**
     * Keeps at most one pending delayed action on the main thread; make does not remove an earlier
     * post, so callers here call cancel first.
     */
    class HideScheduler {
        private var handler: Handler? = null
        private var runnable: Runnable? = null

        /**
         * Removes the pending post if there is one and clears both fields, so calling it twice or
         * before make does nothing.
         */
        fun cancel() {
            if (runnable != null && handler != null) {
                handler?.removeCallbacks(runnable!!)
            }

            runnable = null
            handler = null
        }

        fun make(callback: () -> Unit) {
            handler = Handler(Looper.getMainLooper())
            runnable = Runnable { callback() }
            handler?.postDelayed(runnable!!, ACTIVE_TIME)
        }

        companion object {
            /**
             * Delay in milliseconds before a scheduled hide runs.
             */
            const val ACTIVE_TIME = 2200L
        }
    }

    private var hideScheduler = HideScheduler()
    private var displayMode: DisplayModeType = DisplayModeType.NORMAL

    fun cancelSchedule() {
        hideScheduler.cancel()
    }

    /**
     * Works only in NORMAL mode: it shows the controls now and hides them after ACTIVE_TIME, and a
     * repeat call restarts that delay.
     */
    fun showWithHideAfterDelay() {
        if (displayMode != DisplayModeType.NORMAL) {
            return
        }

        hideScheduler.cancel()
        controlAreaDisplay?.get()?.switchDisplay(
            false,
            true,
            { displaySwitchListener?.get()?.didDisplaySwitch(true) },
            {}
        )

        hideScheduler.make {
            controlAreaDisplay?.get()?.switchDisplay(
                true,
                true,
                { displaySwitchListener?.get()?.didDisplaySwitch(false) },
                {
                    // When switchDisplay falls back here and the mode has become SHOW_ALWAYS while
                    // the timer ran, the controls are forced back on and the listener is told they
                    // are visible.
                    if (displayMode == DisplayModeType.SHOW_ALWAYS) {
                        controlAreaDisplay?.get()?.forceShowControlView()
                        displaySwitchListener?.get()?.didDisplaySwitch(true)
                    }
                }
            )
        }
    }

    /**
     * Resets the mode to NORMAL from any mode, then schedules a hide with an empty fallback.
     */
    fun hideAfterDelay() {
        displayMode = DisplayModeType.NORMAL
        hideScheduler.cancel()
        hideScheduler.make {
            controlAreaDisplay?.get()?.switchDisplay(
                true,
                true,
                { displaySwitchListener?.get()?.didDisplaySwitch(false) },
                {}
            )
        }
    }

    /**
     * With show true, only the hide timer is restarted, and only while the controls are visible;
     * with show false, visibility flips at once with no timer.
     */
    fun toggle(show: Boolean) {
        if (displayMode != DisplayModeType.NORMAL) {
            return
        }

        hideScheduler.cancel()

        // A missing or cleared display counts as hidden.
        val isHidden = !(controlAreaDisplay?.get()?.isControlAreaShown() ?: false)
        if (show) {
            // 表示中の場合のみ、一定時間後に隠す
            if (!isHidden) {
                hideScheduler.make {
                    controlAreaDisplay?.get()?.switchDisplay(
                        true,
                        true,
                        { displaySwitchListener?.get()?.didDisplaySwitch(false) },
                        {
                            if (displayMode == DisplayModeType.SHOW_ALWAYS) {
                                controlAreaDisplay?.get()?.forceShowControlView()
                                displaySwitchListener?.get()?.didDisplaySwitch(true)
                            }
                        }
                    )
                }
            }
        } else {
            if (isHidden) {
                controlAreaDisplay?.get()?.switchDisplay(
                    false,
                    true,
                    { displaySwitchListener?.get()?.didDisplaySwitch(true) },
                    {}
                )
            } else {
                controlAreaDisplay?.get()?.switchDisplay(
                    true,
                    true,
                    { displaySwitchListener?.get()?.didDisplaySwitch(false) },
                    {
                        if (displayMode == DisplayModeType.SHOW_ALWAYS) {
                            controlAreaDisplay?.get()?.forceShowControlView()
                            displaySwitchListener?.get()?.didDisplaySwitch(true)
                        }
                    }
                )
            }
        }
    }

    fun endShowPartially() {
        // SHOW_ALWAYS and NORMAL only end the partial display, passing true so that SHOW_ALWAYS
        // keeps the controls visible.
        when (displayMode) {
            DisplayModeType.SHOW_ALWAYS -> controlAreaDisplay?.get()?.endShowPartially(true)
            DisplayModeType.NORMAL -> controlAreaDisplay?.get()?.endShowPartially(false)
            else -> {
                hideScheduler.cancel()
                controlAreaDisplay?.get()?.switchDisplay(
                    true,
                    true,
                    { displaySwitchListener?.get()?.didDisplaySwitch(false) },
                    {
                        if (displayMode == DisplayModeType.SHOW_ALWAYS) {
                            controlAreaDisplay?.get()?.forceShowControlView()
                            displaySwitchListener?.get()?.didDisplaySwitch(true)
                            controlAreaDisplay?.get()?.endShowPartially(true)
                        } else {
                            displayMode = DisplayModeType.NORMAL
                            controlAreaDisplay?.get()?.endShowPartially(false)
                        }
                    }
                )
            }
        }
    }

    fun forceHideControlView() {
        // Leaving partial mode lets later toggles work, while SHOW_ALWAYS is kept.
        if (displayMode == DisplayModeType.SHOW_PARTIALLY) {
            displayMode = DisplayModeType.NORMAL
        }

        controlAreaDisplay?.get()?.forceHideControlView()
    }

    fun showAlways() {
        val currentMode = displayMode
        displayMode = DisplayModeType.SHOW_ALWAYS
        // From SHOW_PARTIALLY only the mode is recorded, so a later endShowPartially ends the
        // partial display and keeps the controls shown.
        if (currentMode == DisplayModeType.SHOW_PARTIALLY) {
            return
        }

        hideScheduler.cancel()
        controlAreaDisplay?.get()?.switchDisplay(
            false,
            true,
            ignoreHide = {
                displaySwitchListener?.get()?.didDisplaySwitch(true)
            }, {}
        )
    }

    /**
     * Cancelling the pending hide stops the timer from hiding the controls during the partial
     * display.
     */
    fun startShowPartially() {
        displayMode = DisplayModeType.SHOW_PARTIALLY
        hideScheduler.cancel()
        controlAreaDisplay?.get()?.switchDisplay(
            false,
            true,
            ignoreHide = {
                displaySwitchListener?.get()?.didDisplaySwitch(true)
            }, {}
        )
        controlAreaDisplay?.get()?.startShowPartially()
    }

    fun showControlBaseView() {
        controlAreaDisplay?.get()?.showControlBaseView()
    }

    fun hideControlBaseView() {
        controlAreaDisplay?.get()?.hideControlBaseView()
    }

    fun setControlButtonHiddenOrDisplay(visibility: Int) {
        // Button visibility is frozen during the partial display.
        if (displayMode == DisplayModeType.SHOW_PARTIALLY) {
            return
        }
        controlAreaDisplay?.get()?.setControlButtonHiddenOrDisplay(visibility)
    }

    enum class DisplayModeType {
        NORMAL,
        SHOW_ALWAYS,
        SHOW_PARTIALLY,
    }
}
