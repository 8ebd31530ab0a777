/*
 * Holds the two shared seek-time settings, fast-forward defaulting to thirty seconds and rewind to
 * ten, each under its own preference key.
 */
package com.ixvano.android.danimeapp.presentation.settings

class SeekTimeSettingMenuItem {
    companion object {
        val fastforwardSeekTime = SeekTimeSetting(
            "seekTimeFastForward",
            SeekTimeSettingDefinition.THIRTY_SECONDS
        )

        val rewindSeekTime = SeekTimeSetting(
            "seekTimeRewind",
            SeekTimeSettingDefinition.TEN_SECONDS
        )
    }
}
