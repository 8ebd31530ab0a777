package com.ixvano.android.danimeapp.player.autoskip

/**
 * Options for starting auto-skip monitoring. isNeedFirstSkipCountdown lets a chapter already under
 * way at the start still get a countdown.
 */
class AutoSkipMonitoringOption {
    @JvmField
    var isNeedFirstSkipCountdown: Boolean = false
}
