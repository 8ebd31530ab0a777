/*
 * Sends a CHANGE_SETTING analytics event built from optional setting values. SettingParameter
 * holds these values as nullable fields. send() logs and skips the event when none is set.
 * Otherwise each non-null value becomes one bundle string beside the screen name.
 */
package com.ixvano.android.danimeapp.analytics

import android.os.Bundle
import com.ixvano.android.danimeapp.log.Log
import unnamed.AnalyticsEvent

class SettingChangeEvent(
    private val screenName: String,
    private val parameter: SettingParameter,
) {
    /**
     * All fields are var and default to null; only the non-null ones reach the bundle.
     */
    data class SettingParameter(
        var autoplayState: String? = null,
        var autoskipState: String? = null,
        var bgplayState: String? = null,
        var qualityParameter: QualityParameter? = null,
        var fastforwardSetting: String? = null,
        var rewindSetting: String? = null,
    ) {
        fun hasAnySetting(): Boolean {
            return autoplayState != null || autoskipState != null
                    || bgplayState != null || qualityParameter != null
                    || fastforwardSetting != null || rewindSetting != null
        }

        /**
         * The quality values travel together: when this is present, all three keys are written,
         * and none of them can be null.
         */
        data class QualityParameter(
            val qualitySetting: String,
            val networkAccessInfo: String,
            val playbackType: String,
        )
    }

    /**
     * For example, a parameter with only rewindSetting set sends screen_name and rewind_setting
     * and nothing else.
     */
    fun send() {
        if (!parameter.hasAnySetting()) {
            Log.i("parameter not set")
            return
        }
        FADispatcher.instance.sendEvent(
            AnalyticsEvent.CHANGE_SETTING,
            Bundle().apply {
                putString("screen_name", screenName)
                parameter.autoplayState?.let { putString("autoplay_state", it) }
                parameter.autoskipState?.let { putString("autoskip_state", it) }
                parameter.bgplayState?.let { putString("bgplay_state", it)}
                parameter.qualityParameter?.let { param ->
                    putString("quality_setting", param.qualitySetting)
                    putString("network_access_info", param.networkAccessInfo)
                    putString("playback_type", param.playbackType)
                }
                parameter.fastforwardSetting?.let { putString("fastforward_setting", it) }
                parameter.rewindSetting?.let { putString("rewind_setting", it) }
            }
        )
    }
}
