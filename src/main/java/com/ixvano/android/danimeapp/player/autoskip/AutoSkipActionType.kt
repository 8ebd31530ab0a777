/*
 * Names three auto-skip outcomes, each turned into a localized button label through the
 * application context. init picks the outcome from whether a next chapter exists, then from
 * next-episode availability and the auto-skip setting.
 */
package com.ixvano.android.danimeapp.player.autoskip

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R

enum class AutoSkipActionType {
    SKIP,
    NEXT_EPISODE,
    END_PLAYBACK;

    fun getSkipMessage() : String {
        return MyApplication.getInstance().applicationContext.run {
            when (this@AutoSkipActionType) {
                SKIP -> getString(R.string.auto_skip_button_message_skip)
                NEXT_EPISODE -> getString(R.string.auto_skip_button_message_next_episode)
                END_PLAYBACK -> getString(R.string.auto_skip_button_message_end_playback)
            }
        }
    }

    companion object {
        fun init(isNextEpisodeExists: Boolean, isAutoSkipEnabled: Boolean, hasNextChapter: Boolean): AutoSkipActionType {
            // With no next chapter the result is SKIP; otherwise both flags are needed for
            // NEXT_EPISODE, e.g. (true, true, false) gives SKIP and (true, false, true) gives
            // END_PLAYBACK.
            if (!hasNextChapter) return SKIP
            return if (isNextEpisodeExists && isAutoSkipEnabled) {
                NEXT_EPISODE
            } else {
                END_PLAYBACK
            }
        }
    }
}
